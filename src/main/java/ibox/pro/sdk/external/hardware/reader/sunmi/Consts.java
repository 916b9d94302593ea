package ibox.pro.sdk.external.hardware.reader.sunmi;

/**
 * The EMV tags that SunmiHandler and SmartPeakHandler read from the kernel for the online request: the contact and
 * contactless data, then the tags that only contactless kernels set.
 */
public class Consts {
    public static final String[] EMV_TAGS = {"4F", "50", "57", "5A", "5F24", "5F2A", "5F34", "82", "84", "95", "9A", "9B",
            "9C", "9F02", "9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36",
            "9F37", "9F41"};

    static final String[] NFC_TAGS = {"9F6E", "9F7C", "DF8129"};
}

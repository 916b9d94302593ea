package ru.obvonex.drivers10.fptr.settings;

/**
 * The device row: the address of the device on the chosen port, set by that port's screen.
 */
public class OptionItemDevice extends OptionItem {
    private String deviceAddr = "";

    public OptionItemDevice(String Name, String sText, String sTextHint) {
        super(Name, sText, sTextHint);
        type = itemType.itDevice;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    @Override
    public String getValueAsString() {
        return deviceAddr;
    }

    @Override
    public void setValueAsString(String value) {
        deviceAddr = value;
    }
}

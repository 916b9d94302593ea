/*
 * Converts terminal, application (AID) and public-key (CAPK) settings from the PosEmv SDK objects
 * into kernel entity objects, saves them through an ILoadParam store, and derives per-scheme
 * contactless parameters from them. Byte fields are mostly turned into hex text by HexUtil and
 * packed again with BCDHelper.StrToBCD. PiccEmvParamHandle saves the terminal configuration and
 * info, then calls PiccConfigUpdate, which copies this object's boolean switches into six scheme
 * parameter objects and saves each of them. PiccAidList and PiccAddAid build AidKernel entries and
 * pass a list to PiccAidHandle, which sends each entry to one scheme by its first five AID bytes
 * and writes that scheme's limits. PiccCapkList and PiccAddCapk build CapkKernel entries and save
 * a CAPK list. The switches only reach stored parameters when PiccConfigUpdate or PiccAidHandle
 * runs, so a setter call needs one of those calls afterwards.
 */
package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvParam;

import java.util.List;

public class PiccParam{
    /**
     * Ten hex digits (five bytes) each, compared by PiccAidHandle against the first five bytes of
     * every AID. The string switch there is case-sensitive, so a constant must match HexUtil's hex
     * text exactly, and a prefix not listed here is ignored.
     */
    private final static String MASTER_AID_0 = "A000000004";
    private final static String MASTER_AID_1 = "B012345678";
    private final static String VISA_AID_0 = "A000000003";
    private final static String VISA_AID_1 = "A000000099";
    private final static String VISA_AID_2 = "A000009999";
    private final static String VISA_AID_3 = "A000000399";
    private final static String QUICS_AID_0 = "A000000333";
    private final static String EXPRESS_AID_0 = "A000000025";
    private final static String DISCOVER_AID_0 = "A000000324";
    private final static String DISCOVER_AID_1 = "B000000324";
    private final static String DISCOVER_AID_2 = "A000000152";
    private final static String DISCOVER_AID_3 = "B000000123";
    private final static String DISCOVER_AID_4 = "B000000152";
    private final static String MIR_AID_0 = "A000000658";

    /**
     * Every read and save in this class goes through this one store, which each PiccParam instance
     * creates for itself.
     */
    private ILoadParam mLoadParam = new LoadParam();

    /**
     * Scheme switches with their defaults; PiccConfigUpdate copies them into the scheme
     * parameters, and PiccAidHandle also reads the online PIN and signature switches for the
     * MASTER prefixes.
     */
    private boolean m_Support_Contactless = true;
    private boolean m_Offline_Only = false;
    private boolean m_Online_Only = false;
    private boolean m_Force_Online = false;
    private boolean m_Support_Magstripe_Mode = true;
    private boolean m_Support_Emv_Mode = true;
    private boolean m_Support_Online_PIN = true;
    private boolean m_Support_Signature = true;
    private boolean m_Support_CDCVM = true;
    private boolean m_Support_DRL = false;
    private boolean m_Support_IssuerScriptUpdate = false;
    private boolean m_Support_ExceptionFile = false;
    private boolean m_Support_AMEX_Online_ODA = false;
    private boolean m_Support_VISA_Online_ODA = false;
    private boolean m_Support_QUICS_Online_ODA = false;
    private boolean m_Support_QUICS_PBOC = false;
    private boolean m_Support_QUICS_SM = false;

    /**
     * 转换EMV参数
     */
    public void PiccEmvParamHandle(PosEmvParam mParam) {
        // Starts from the stored configuration, so fields not set below keep their saved values.
        ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();

        // The single terminal-type byte is wrapped in a one-byte array so it can go through the
        // same hex-text and StrToBCD conversion as the capability arrays, e.g. 0x22 becomes "22"
        // before packing.
        mConfigKernel.setM_TerminalType(BCDHelper.StrToBCD(HexUtil.toHexString(new byte[] {mParam.TerminalType})));
        mConfigKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.Capability)));
        mConfigKernel.setM_AddtionalTerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.ExCapability)));

        TerminalInfoKernel mInfoKernel = mLoadParam.getTerminalInfo();
        mInfoKernel.setM_TerminalID(mParam.TermId);
        // Stores the ASCII bytes of the hex text rather than the raw bytes, e.g. {0x09, 0x78}
        // becomes "0978" and then four character bytes; the currency and category fields below
        // follow the same pattern.
        mInfoKernel.setM_TerminalCountryCode(HexUtil.toHexString(mParam.CountryCode).getBytes());
        // Entry mode is fixed text here and does not come from mParam.
        mInfoKernel.setM_TerminalEntryMode("07".getBytes());
        mInfoKernel.setM_Merchant_ID(mParam.MerchId);
        mInfoKernel.setM_Merchant_Category_Code(HexUtil.toHexString(mParam.MerchCateCode).getBytes());
        // MerchName is read as a zero-terminated buffer: the location becomes the bytes before the
        // first zero, an empty string when the first byte is zero, and is not set at all when the
        // array has no zero byte.
        for(int i = 0; i < mParam.MerchName.length; i++) {
            if(mParam.MerchName[i] == 0) {
                mInfoKernel.setM_Merchant_Location(new String(mParam.MerchName, 0, i).getBytes());
                break;
            }
        }
        mInfoKernel.setM_Trans_Currency_Code(HexUtil.toHexString(mParam.TransCurrCode).getBytes());
        mInfoKernel.setM_Trans_Currency_Exp(HexUtil.toHexString(new byte[] {mParam.TransCurrExp}).getBytes());
        // Built by string concatenation, so this field holds the value's Java string form rather
        // than the hex text used by the neighbouring fields.
        mInfoKernel.setM_Trans_Ref_Currency_Code((mParam.ReferCurrCon + "").getBytes());
        mInfoKernel.setM_Trans_Ref_Currency_Exp(HexUtil.toHexString(new byte[] {mParam.ReferCurrExp}).getBytes());

        // Both objects are saved before PiccConfigUpdate runs, and that method then reads its own
        // scheme parameters from the same store.
        mLoadParam.SaveConfigKernel(mConfigKernel);
        mLoadParam.SaveTerminalInfo(mInfoKernel);

        // Re-applies the current switches to all six scheme parameter objects after each terminal
        // parameter load.
        PiccConfigUpdate();
    }

    /**
     * 转换AID参数
     */
    public void PiccAidList(List<PosEmvAppList> mList) {
        // Built fresh from the input and not merged with the stored AID list; it only feeds
        // PiccAidHandle, which writes scheme limits and not the AID list itself.
        AidListKernel mAidListKernel = new AidListKernel();
        for(PosEmvAppList mAid : mList) {
            // Null elements are skipped, but the list itself must be non-null for the loop to
            // start.
            if(mAid == null) {
                continue;
            }
            AidKernel mAidKernel = new AidKernel();
            // Only the first AidLen bytes of the AID array are used, so trailing buffer bytes
            // never reach the kernel AID.
            mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
            mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version)));
            mAidKernel.setM_PartMach(mAid.SelFlag == 1);
            // The first DOL byte is taken as the data length and the data starts at index 1, e.g.
            // {3, a, b, c} yields the three bytes a, b and c; no default is used here, unlike
            // PiccAddAid.
            mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
            mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
            mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault)));
            mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial)));
            mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline)));
            // Threshold, percentages and amounts are copied unchanged, with no scaling or range
            // checks.
            mAidKernel.setM_TresholdValue(mAid.Threshold);
            mAidKernel.setM_TargetPercentage(mAid.TargetPer);
            mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
            mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
            mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
            mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
            mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
            mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);
            mAidListKernel.add(mAidKernel);
        }

        // Each entry's contactless limits are pushed into the scheme parameter chosen by its AID
        // prefix.
        PiccAidHandle(mAidListKernel);
    }

    /**
     * 转换CAPK参数
     */
    public void PiccCapkList(List<PosEmvCapk> mList) {
        CapkListKernel mCapkListKernel = new CapkListKernel();
        // Each entry's RID, key index, modulus (trimmed to ModulLen), exponent (trimmed to
        // ExponentLen) and checksum are passed to CapkKernel as hex text.
        for(PosEmvCapk mCapk : mList) {
            mCapkListKernel.add(new CapkKernel(HexUtil.toHexString(mCapk.RID),
                                               HexUtil.toHexString(new byte[] {mCapk.KeyID}),
                                               HexUtil.toHexString(mCapk.Modul, mCapk.ModulLen),
                                               HexUtil.toHexString(mCapk.Exponent, mCapk.ExponentLen),
                                               HexUtil.toHexString(mCapk.CheckSum)));
        }
        // An empty input list writes nothing, so the stored CAPK list stays as it was; otherwise
        // the new list is saved without reading the stored one.
        if(mCapkListKernel.all().size() != 0) {
            mLoadParam.SaveCapkLoadParam(mCapkListKernel);
        }
    }

    /**
     * 按当前开关更新各非接内核的配置参数
     */
    public void PiccConfigUpdate() {
        // All six scheme objects are loaded from the store, changed, and saved together at the
        // end, so limits written earlier by PiccAidHandle are loaded with them and written back
        // unchanged.
        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
        MirParameter mMirParameter = mLoadParam.getMirParameter();

        mAmexParameter.setM_Offline_Only(m_Offline_Only);
        mAmexParameter.setM_Online_Only(m_Online_Only);
        mAmexParameter.setM_Support_Contactless(m_Support_Contactless);
        mAmexParameter.setM_Support_DRL(m_Support_DRL);
        mAmexParameter.setM_Support_Emv_Mode(m_Support_Emv_Mode);
        mAmexParameter.setM_Support_Magstripe_Mode(m_Support_Magstripe_Mode);
        mAmexParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mAmexParameter.setM_Support_Mobile_Cvm(m_Support_CDCVM);
        mAmexParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mAmexParameter.setM_Support_Signature(m_Support_Signature);
        // These four values are fixed on every call and do not depend on any switch.
        mAmexParameter.setM_Support_Express(true);
        mAmexParameter.setM_Support_Delayed_Authorisations(false);
        mAmexParameter.setM_Support_Alternative_Interface(false);
        mAmexParameter.setM_Support_Status_Check(false);

        mDiscoverParameter.setM_Offline_Only(m_Offline_Only);
        mDiscoverParameter.setM_Support_Contact(m_Support_Contactless);
        mDiscoverParameter.setM_Support_Emv_Mode(m_Support_Emv_Mode);
        mDiscoverParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mDiscoverParameter.setM_Support_IssuerScriptUpdate(m_Support_IssuerScriptUpdate);
        mDiscoverParameter.setM_Support_Magstripe_Mode(m_Support_Magstripe_Mode);
        mDiscoverParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mDiscoverParameter.setM_Support_Signature(m_Support_Signature);
        mDiscoverParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mDiscoverParameter.setM_Support_Status_Check(false);
        mDiscoverParameter.setM_Support_Alternative_Interface(false);
        mDiscoverParameter.setM_Supported_DCVV(true);

        mQuicsParameter.setM_Offline_Only(m_Offline_Only);
        // Only the QUICS object takes the QUICS-specific PBOC, online ODA and SM switches; the
        // QPBOC and status-check values are fixed.
        mQuicsParameter.setM_Support_PBOC(m_Support_QUICS_PBOC);
        mQuicsParameter.setM_Support_Contactless(m_Support_Contactless);
        mQuicsParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mQuicsParameter.setM_Support_Online_ODA(m_Support_QUICS_Online_ODA);
        mQuicsParameter.setM_Support_SM(m_Support_QUICS_SM);
        mQuicsParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mQuicsParameter.setM_Support_Signature(m_Support_Signature);
        mQuicsParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mQuicsParameter.setM_Support_QPBOC(true);
        mQuicsParameter.setM_Support_Status_Check(false);

        mQvsdcParameter.setM_Offline_Only(m_Offline_Only);
        mQvsdcParameter.setM_Online_Only(m_Online_Only);
        mQvsdcParameter.setM_Support_Contact(m_Support_Contactless);
        mQvsdcParameter.setM_Support_DRL(m_Support_DRL);
        mQvsdcParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mQvsdcParameter.setM_Support_IssuerScriptUpdate(m_Support_IssuerScriptUpdate);
        // The qVSDC online ODA flag comes from the VISA switch; the QVSDC through FDDA values
        // below are fixed on every call.
        mQvsdcParameter.setM_Support_Online_ODA(m_Support_VISA_Online_ODA);
        mQvsdcParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mQvsdcParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mQvsdcParameter.setM_Support_Signature(m_Support_Signature);
        mQvsdcParameter.setM_Support_QVSDC(true);
        mQvsdcParameter.setM_Support_CASH(false);
        mQvsdcParameter.setM_Support_CASHBACK(false);
        mQvsdcParameter.setM_Support_REFUND(false);
        mQvsdcParameter.setM_Support_MSD(false);
        mQvsdcParameter.setM_Support_SDA(false);
        mQvsdcParameter.setM_Support_FDDA(false);

        // These fixed capability bytes are also written in the MASTER branch of PiccAidHandle, so
        // a change here needs the same change there to keep both paths consistent.
        mMastrtParameter.setM_CardDataInputCap(BCDHelper.StrToBCD("20"));
        mMastrtParameter.setM_SecurityCap(BCDHelper.StrToBCD("08"));
        {
            // The byte starts at zero and gets 0x40 for online PIN and 0x20 for signature, e.g.
            // both switches on gives 0x60, signature only gives 0x20, and neither gives 0x00.
            byte[] mCvmCap = new byte[1];
            if(m_Support_Online_PIN) {
                mCvmCap[0] |= 0x40;
            }
            if(m_Support_Signature) {
                mCvmCap[0] |= 0x20;
            }
            mMastrtParameter.setM_CvmCapCvmReq(mCvmCap);
        }
        mMastrtParameter.setM_CvmCapNoCvmReq(BCDHelper.StrToBCD("08"));
        {
            // Same scheme with different bits: 0x20 for online PIN and 0x10 for signature, so both
            // on gives 0x30 and neither gives 0x00.
            byte[] mMsCvmCap = new byte[1];
            if(m_Support_Online_PIN) {
                mMsCvmCap[0] |= 0x20;
            }
            if(m_Support_Signature) {
                mMsCvmCap[0] |= 0x10;
            }
            mMastrtParameter.setM_MS_CvmCapCvmReq(mMsCvmCap);
        }
        mMastrtParameter.setM_MS_CvmCapNoCvmReq(BCDHelper.StrToBCD("00"));

        // The force-online switch turns the CFL check off on the default risk sets of the AMEX,
        // Discover, QUICS and qVSDC objects and on the Mir object; otherwise the check is turned
        // on for all five.
        if(m_Force_Online) {
            QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();
            mAmexRiskParam.setM_ActiveCFLCheck(false);
            QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();
            mDiscoverRiskParam.setM_ActiveCFLCheck(false);
            QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();
            mQuicsRiskParam.setM_ActiveCFLCheck(false);
            QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();
            mQvsdcRiskParam.setM_ActiveCFLCheck(false);
            mMirParameter.setM_ActiveCFLCheck(false);
        } else {
            QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();
            mAmexRiskParam.setM_ActiveCFLCheck(true);
            QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();
            mDiscoverRiskParam.setM_ActiveCFLCheck(true);
            QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();
            mQuicsRiskParam.setM_ActiveCFLCheck(true);
            QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();
            mQvsdcRiskParam.setM_ActiveCFLCheck(true);
            mMirParameter.setM_ActiveCFLCheck(true);
        }

        // Each call resets the Mir data exchange to null and writes fixed recovery-limit,
        // unable-online and delayed-authorisation values before the switch-driven flags.
        mMirParameter.setM_DataExchange(null);
        mMirParameter.setM_Offline_Only(m_Offline_Only);
        mMirParameter.setM_Support_CDCVM(m_Support_CDCVM);
        mMirParameter.setM_Support_Contactless(m_Support_Contactless);
        mMirParameter.setM_Support_ExceptionFile(m_Support_ExceptionFile);
        mMirParameter.setM_Support_Online_PIN(m_Support_Online_PIN);
        mMirParameter.setM_Support_Signature(m_Support_Signature);
        mMirParameter.setM_TransactionRecoveryLimit(0);
        mMirParameter.setM_Unable_Online(false);
        mMirParameter.setM_Delayed_Authorization(false);

        // All six objects are saved even when a switch has not changed.
        mLoadParam.SaveMirParam(mMirParameter);
        mLoadParam.SaveMastrtParam(mMastrtParameter);
        mLoadParam.SaveAmexParam(mAmexParameter);
        mLoadParam.SaveDiscoverParam(mDiscoverParameter);
        mLoadParam.SaveQuicsParam(mQuicsParameter);
        mLoadParam.SaveQvsdcParam(mQvsdcParameter);
    }

    /**
     * 添加AID
     */
    public void PiccAddAid(PosEmvAppList mAid) {
        // Unlike PiccAidList, this starts from the stored AID list, so the new entry is merged
        // with the entries already saved.
        AidListKernel mListKernel = mLoadParam.getAidLoadParam();
        AidKernel mAidKernel = new AidKernel();
        mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
        // Only the first two version bytes and, below, the first five bytes of each TAC are used,
        // whatever the array sizes.
        mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version, 0, 2)));
        mAidKernel.setM_PartMach(mAid.SelFlag == 1);
        // The DOL length byte is a signed Java byte, so zero, or any value of 0x80 and above
        // (which reads as negative), selects the built-in default DOL instead of the supplied
        // data.
        if(mAid.dDOL[0] <= 0) {
            mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
        } else {
            mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
        }
        if(mAid.tDOL[0] <= 0) {
            mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD("9F02065F2A029A039C0195059F3704"));
        } else {
            mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
        }
        mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault, 0, 5)));
        mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial, 0, 5)));
        mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline, 0, 5)));
        mAidKernel.setM_TresholdValue(mAid.Threshold);
        mAidKernel.setM_TargetPercentage(mAid.TargetPer);
        mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
        mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
        mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
        mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
        mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
        mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);

        // updata returns -1 when it has no entry to replace; only then is the entry appended, so
        // adding an existing AID replaces it rather than creating a duplicate.
        if(mListKernel.updata(mAidKernel) == -1) {
            mListKernel.add(mAidKernel);
        }
        mLoadParam.SaveAidLoadParam(mListKernel);

        // The whole stored list is passed on, not just the new entry, so every saved AID is
        // re-applied to the scheme limits.
        PiccAidHandle(mListKernel);
    }

    /**
     * 添加CAPK
     */
    public void PiccAddCapk(PosEmvCapk mCapk) {
        // Reads the stored list and then inserts or replaces this key using the same updata/add
        // pattern as PiccAddAid, so repeated calls with the same key do not add duplicates.
        CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
        CapkKernel mCapkKernel = new CapkKernel(HexUtil.toHexString(mCapk.RID),
                                                HexUtil.toHexString(new byte[] {mCapk.KeyID}),
                                                HexUtil.toHexString(mCapk.Modul, mCapk.ModulLen),
                                                HexUtil.toHexString(mCapk.Exponent, mCapk.ExponentLen),
                                                HexUtil.toHexString(mCapk.CheckSum));
        if(mCapkListKernel.updata(mCapkKernel) == -1) {
            mCapkListKernel.add(mCapkKernel);
        }
        mLoadParam.SaveCapkLoadParam(mCapkListKernel);
    }

    /**
     * 按AID列表更新各内核的限额参数
     */
    private void PiccAidHandle(AidListKernel mAidListKernel) {
        // Each scheme object is loaded once before the loop; a branch changes it and saves it
        // after every matching entry, so later entries of the same scheme see earlier changes.
        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
        MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        MirParameter mMirParameter = mLoadParam.getMirParameter();

        for(AidKernel mAidKernel : mAidListKernel.all()) {
            // The switch key is the hex text of the first five AID bytes; entries whose prefix
            // matches no constant fall through without any effect.
            switch(HexUtil.toHexString(mAidKernel.getM_pAID(), 0, 5)) {
                case DISCOVER_AID_0:
                case DISCOVER_AID_1:
                case DISCOVER_AID_2:
                case DISCOVER_AID_3:
                case DISCOVER_AID_4: {
                    QvsdcRiskParam mQvsdcRiskParam = mDiscoverParameter.getM_RiskParam_Default();
                    // The three contactless limits only ever rise: with a stored CVM limit of
                    // 5000, an entry with 3000 leaves 5000 and a later entry with 8000 raises it
                    // to 8000. Lower values in new AID data never reduce a stored limit.
                    if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    // The terminal floor limit is overwritten, unlike the contactless limits
                    // above, so the last matching entry in list order wins.
                    mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mDiscoverParameter.setM_RiskParam_Default(mQvsdcRiskParam);

                    mLoadParam.SaveDiscoverParam(mDiscoverParameter);
                }
                break;
                case MASTER_AID_0:
                case MASTER_AID_1: {
                    // The MASTER branch overwrites all four limits instead of keeping the largest,
                    // so the last matching entry wins, and both transaction limits take the same
                    // maximum amount.
                    mMastrtParameter.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    mMastrtParameter.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    mMastrtParameter.setM_ContactlessTransLimitNoODCvm(mAidKernel.getM_ContactlessMaxTransAmount());
                    mMastrtParameter.setM_ContactlessTransLimitOdCvm(mAidKernel.getM_ContactlessMaxTransAmount());

                    // Repeats the capability bytes from PiccConfigUpdate using the current online
                    // PIN and signature switches.
                    mMastrtParameter.setM_CardDataInputCap(BCDHelper.StrToBCD("20"));
                    mMastrtParameter.setM_SecurityCap(BCDHelper.StrToBCD("08"));
                    {
                        byte[] mCvmCap = new byte[1];
                        if(m_Support_Online_PIN) {
                            mCvmCap[0] |= 0x40;
                        }
                        if(m_Support_Signature) {
                            mCvmCap[0] |= 0x20;
                        }
                        mMastrtParameter.setM_CvmCapCvmReq(mCvmCap);
                    }
                    mMastrtParameter.setM_CvmCapNoCvmReq(BCDHelper.StrToBCD("08"));
                    {
                        byte[] mMsCvmCap = new byte[1];
                        if(m_Support_Online_PIN) {
                            mMsCvmCap[0] |= 0x20;
                        }
                        if(m_Support_Signature) {
                            mMsCvmCap[0] |= 0x10;
                        }
                        mMastrtParameter.setM_MS_CvmCapCvmReq(mMsCvmCap);
                    }
                    mMastrtParameter.setM_MS_CvmCapNoCvmReq(BCDHelper.StrToBCD("00"));

                    mLoadParam.SaveMastrtParam(mMastrtParameter);
                }
                break;
                case VISA_AID_0:
                case VISA_AID_1:
                case VISA_AID_2:
                case VISA_AID_3: {
                    // VISA limits are written into the purchase risk set of the qVSDC object,
                    // using the same raise-only rule for contactless limits and an overwrite for
                    // the floor limit.
                    QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Purchase();
                    if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mQvsdcParameter.setM_RiskParam_Purchase(mQvsdcRiskParam);

                    mLoadParam.SaveQvsdcParam(mQvsdcParameter);
                }
                break;
                case QUICS_AID_0: {
                    // Same raise-only and overwrite rules as the Discover branch, applied to the
                    // QUICS default risk set.
                    QvsdcRiskParam mQvsdcRiskParam = mQuicsParameter.getM_RiskParam_Default();
                    if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mQuicsParameter.setM_RiskParam_Default(mQvsdcRiskParam);

                    mLoadParam.SaveQuicsParam(mQuicsParameter);
                }
                break;
                case EXPRESS_AID_0: {
                    // Same rules again, applied to the default risk set of the AMEX object for the
                    // EXPRESS prefix.
                    QvsdcRiskParam mQvsdcRiskParam = mAmexParameter.getM_RiskParam_Default();
                    if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
                    mAmexParameter.setM_RiskParam_Default(mQvsdcRiskParam);

                    mLoadParam.SaveAmexParam(mAmexParameter);
                }
                break;
                case MIR_AID_0: {
                    // The Mir limits sit directly on MirParameter rather than in a risk set; the
                    // CVM and floor limits follow the same raise-only comparison.
                    if(mMirParameter.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount()) {
                        mMirParameter.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
                    }
                    if(mMirParameter.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit()) {
                        mMirParameter.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
                    }
                    // The no-CVM transaction limit is compared with the entry's maximum
                    // transaction amount and raised only when that amount is larger.
                    if(mMirParameter.getM_ContactlessTransLimit_NoCvm() < mAidKernel.getM_ContactlessMaxTransAmount()) {
                        mMirParameter.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());
                        mMirParameter.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());
                    }
                    // As in the other branches, the terminal floor limit is overwritten, so the
                    // last Mir entry wins.
                    mMirParameter.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());

                    mLoadParam.SaveMirParam(mMirParameter);
                }
                break;
            }
        }
    }


    /**
     * The getters and setters only read or write the fields; nothing is saved until
     * PiccConfigUpdate runs.
     */
    public boolean isM_Support_Contactless() {
        return m_Support_Contactless;
    }

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public boolean isM_Offline_Only() {
        return m_Offline_Only;
    }

    /**
     * Copied into the AMEX, Discover, QUICS, qVSDC and Mir objects on the next PiccConfigUpdate.
     */
    public void setM_Offline_Only(boolean m_Offline_Only) {
        this.m_Offline_Only = m_Offline_Only;
    }

    public boolean isM_Online_Only() {
        return m_Online_Only;
    }

    /**
     * Read only for the AMEX and qVSDC objects in PiccConfigUpdate.
     */
    public void setM_Online_Only(boolean m_Online_Only) {
        this.m_Online_Only = m_Online_Only;
    }

    public boolean isM_Support_Magstripe_Mode() {
        return m_Support_Magstripe_Mode;
    }

    public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
        this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
    }

    public boolean isM_Support_Emv_Mode() {
        return m_Support_Emv_Mode;
    }

    public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
        this.m_Support_Emv_Mode = m_Support_Emv_Mode;
    }

    public boolean isM_Support_Online_PIN() {
        return m_Support_Online_PIN;
    }

    /**
     * Besides the scheme flags, this switch sets 0x40 in the CVM capability byte and 0x20 in the
     * MS CVM capability byte.
     */
    public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
        this.m_Support_Online_PIN = m_Support_Online_PIN;
    }

    public boolean isM_Support_Signature() {
        return m_Support_Signature;
    }

    /**
     * Besides the scheme flags, this switch sets 0x20 in the CVM capability byte and 0x10 in the
     * MS CVM capability byte.
     */
    public void setM_Support_Signature(boolean m_Support_Signature) {
        this.m_Support_Signature = m_Support_Signature;
    }

    public boolean isM_Support_CDCVM() {
        return m_Support_CDCVM;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public boolean isM_Support_DRL() {
        return m_Support_DRL;
    }

    public void setM_Support_DRL(boolean m_Support_DRL) {
        this.m_Support_DRL = m_Support_DRL;
    }

    public boolean isM_Support_IssuerScriptUpdate() {
        return m_Support_IssuerScriptUpdate;
    }

    public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
        this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
    }

    public boolean isM_Support_ExceptionFile() {
        return m_Support_ExceptionFile;
    }

    public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
        this.m_Support_ExceptionFile = m_Support_ExceptionFile;
    }

    public boolean isM_Support_AMEX_Online_ODA() {
        return m_Support_AMEX_Online_ODA;
    }

    public void setM_Support_AMEX_Online_ODA(boolean m_Support_AMEX_Online_ODA) {
        this.m_Support_AMEX_Online_ODA = m_Support_AMEX_Online_ODA;
    }

    public boolean isM_Support_VISA_Online_ODA() {
        return m_Support_VISA_Online_ODA;
    }

    /**
     * Becomes the qVSDC online ODA flag on the next PiccConfigUpdate.
     */
    public void setM_Support_VISA_Online_ODA(boolean m_Support_VISA_Online_ODA) {
        this.m_Support_VISA_Online_ODA = m_Support_VISA_Online_ODA;
    }

    public boolean isM_Support_QUICS_PBOC() {
        return m_Support_QUICS_PBOC;
    }

    /**
     * Read only for the QUICS object in PiccConfigUpdate.
     */
    public void setM_Support_QUICS_PBOC(boolean m_Support_QUICS_PBOC) {
        this.m_Support_QUICS_PBOC = m_Support_QUICS_PBOC;
    }

    public boolean isM_Support_QUICS_SM() {
        return m_Support_QUICS_SM;
    }

    /**
     * Read only for the QUICS object in PiccConfigUpdate.
     */
    public void setM_Support_QUICS_SM(boolean m_Support_QUICS_SM) {
        this.m_Support_QUICS_SM = m_Support_QUICS_SM;
    }
}

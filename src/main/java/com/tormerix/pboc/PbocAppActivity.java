/*
 * Runs one contact chip-card transaction through the PosEmvCoreManager kernel as a chain of
 * Handler messages on the main looper, where each step posts the what-code of the next. Message 1
 * prepares terminal data and builds the candidate list, 102 and 2 select an application, and 100
 * routes by transaction type to the balance read (2000), the card log (3000) or the purchase path.
 * The purchase path runs 3, 51, 5, then 6 and 11, then 12, and after an online reply 9000, ending
 * at 9999, which reports the result. Several steps hand control back through
 * PbocCallbackHandler.notifyResult instead of posting a message, so the flow pauses until the
 * caller posts the next code. State is kept in this singleton's fields and in the shared
 * GlobalTransData transaction, whose IcResult text 9999 compares against the "approval" text from
 * ProcErr; setF55_BILL and setReverseF55 pack kernel tags into TLV blocks for the online request
 * and the reversal.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used as a singleton obtained through getInstance; its handler fields and the transaction in
 * GlobalTransData carry all state between steps.
 */
public class PbocAppActivity {

    /**
     * Kernel handle used by every step; getInstance or setEmvInstance sets it, and every handler
     * branch assumes it is non-null.
     */
    public static PosEmvCoreManager mPosEmv = null;
    public static String TransCash;
    public static String BackCash;
    public static int transtypeselect;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PbocAppActivity instance = null;
    /**
     * Shared GlobalTransData reference; its mCurrTran is the transaction record that every step
     * reads and writes.
     */
    private static GlobalTransData mApp = null;
    /**
     * Names of the candidate applications, written by doAppSel from index 0; the first null ends
     * the list for getAppList and getAppList2, so it holds at most 32 names.
     */
    private String[] provinces = new String[32];
    /**
     * Read position in pCvmType; message 5 resets it to 0 and each visit to message 6 advances it
     * by one, so each visit tries the next CVM entry.
     */
    private int NowType = 0;
    /**
     * Buffer handed to EmvGetCvmList in message 5 and then consumed by message 6 one byte per
     * visit.
     */
    private byte[] pCvmType = new byte[32];
    byte[] Info1 = new byte[512];
    byte[] Info2 = new byte[512];
    byte[] Info3 = new byte[512];
    byte[] pmagbuf = new byte[100];
    /**
     * Application index passed to the kernel in message 2; setIUserSel stores it and never leaves
     * it negative.
     */
    private int iUseSel;
    /**
     * Reset to 0 on each visit to message 6 and raised to at most 1 by message 7.
     */
    private int TryFlag = 0;
    /**
     * Outcome passed to EmvOnlineTrans: message 9000 sets 0 for the response codes it accepts and
     * 3 for any other, and 3 later turns IcResultRsp into -99.
     */
    private int onlineResult = 0;
    /**
     * Set to 0 when ProcIcc starts a type 281 run; message 3000 only logs it.
     */
    private int iLogIndex = 0;
    /**
     * Fetched from the kernel the first time ProcIcc runs and kept afterwards, so each run
     * rewrites its flags on the same object instead of starting from fresh kernel values; message
     * 3 changes bTermEcSpt on it too.
     */
    PosTermInfo termInfo = null;
    /**
     * Marker set to 7 by message 7 and to 9000 when EmvTransProc returns 6 in message 12.
     */
    public int pintype = 0;
    /**
     * 1 for a type 281 run, otherwise 0; passed to EmvCreateAppList and chooses EmvSelectAppForLog
     * over EmvSelectApp in both selection paths.
     */
    private int readlog = 0;
    /**
     * TLV block built by setF55_BILL; message 12 reads its content and contentLen on the -31 path
     * right after calling that method.
     */
    FieldInfo field55 = null;
    /**
     * Online reply Intent stored by setRespData and read by message 9000, so it must be set before
     * that message is posted.
     */
    private Intent respData = null;
    /**
     * True only right after ProcIcc builds the list; while it is true and exactly one application
     * exists, doAppSel selects it without asking. A failed selection in message 2 clears it, so
     * the next doAppSel always offers the list.
     */
    private boolean firstSel = false;
    /**
     * Runs every transaction step on the main looper of the shared context, so steps execute one
     * at a time in posting order and each kernel call blocks that thread. Building it needs
     * GlobalTransData's context to exist when the singleton is first created. Any exception that
     * escapes a branch is caught at the end and reported as code 170.
     */
    private Handler handler1 = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.si(this.getClass(), "msg.what = " + msg.what);
            try {
                // Entry point: ProcIcc configures the kernel and then posts 9998, 9999 or 102.
                if (msg.what == 1) {
                    LogUtil.se(getClass(), "Begin Icc");
                    LogUtil.si(this.getClass(), " >>22mApp.mCurrTran.setAmt: " + mApp.mCurrTran.getAmt());
                    ProcIcc();
                } else if (msg.what == 102) {
                    doAppSel();
                } else if (msg.what == 2) {
                    int ret;
                    LogUtil.si(this.getClass(), "选择的应用为 = " + iUseSel);
                    LogUtil.si(this.getClass(), "Select the application is = " + iUseSel);
                    try {
                        if (readlog == 0) {
                            ret = mPosEmv.EmvSelectApp(iUseSel, 0);
                        } else {
                            ret = mPosEmv.EmvSelectAppForLog(iUseSel, 1, 0);
                        }
                    } catch (Exception e) {
                        // A thrown selection is treated as a hard failure with IcResultRsp -5 and
                        // goes straight to the final report without recording a last error code.
                        mApp.mCurrTran.setIcResult("IC card interaction exception");
                        mApp.mCurrTran.setIcResultRsp(-5);
                        handler1.sendEmptyMessage(9999);
                        return;
                    }
                    try {
                        // setLastErrCode is wrapped so a failing service lookup cannot abort the
                        // step; the same wrapping follows most kernel calls, and message 9999
                        // reads this code back when it reports a decline.
                        ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On failure the list is offered again with firstSel false, so even a card
                    // with a single application goes to the chooser instead of being re-selected
                    // automatically.
                    if (ret != 0) {
                        firstSel = false;
                        handler1.sendEmptyMessage(102);
                    } else {
                        handler1.sendEmptyMessage(100);
                    }
                } else if (msg.what == 100) {
                    // Routing after selection: type 281 reads the card log (3000), type 280 reads
                    // the EC balance (2000), and other types continue to 3 only with a positive
                    // amount, so an amount of "0" or null sends notifyResult(9) and the flow
                    // stops. This check must run before 3, which clears the amount; a non-numeric
                    // amount makes parseLong throw and ends as code 170.
                    LogUtil.se(this.getClass(), "mApp.mCurrTran.isbNeedAmt(): " + mApp.mCurrTran.isbNeedAmt());
                    if (mApp.mCurrTran.getType() == 281) {
                        handler1.sendEmptyMessage(3000);
                    } else if (mApp.mCurrTran.getType() == 280) {
                        handler1.sendEmptyMessage(2000);
                    } else if (mApp.mCurrTran.getAmt() != null && Long.parseLong(mApp.mCurrTran.getAmt()) > 0) {
                        handler1.sendEmptyMessage(3);
                    } else {
                        PbocCallbackHandler.getInstence().notifyResult(9);
                    }
                } else if (msg.what == 3) {
                    // Sets the EC-support flag, screens the selected AID, hands the amounts to the
                    // kernel and runs EmvGetProcOpt; only a zero result goes on to 51.
                    String curSelAID = "";
                    int ret;
                    // The flag is cleared first so that a value left on the cached termInfo by an
                    // earlier run never carries over.
                    termInfo.bTermEcSpt = 0;
                    // When the transaction supports EC the AID is never read, so curSelAID stays
                    // empty and both the AID rejection and the credit-code mapping below are
                    // skipped.
                    if (mApp.mCurrTran.isbSupportEc()) {
                        LogUtil.si(this.getClass(), "设置支持电子现金为1");
                        LogUtil.si(this.getClass(), "Set the support for electronic cash as 1");
                        termInfo.bTermEcSpt = 1;
                    } else {
                        byte[] DataOut;
                        // 0x4F: AID
                        DataOut = mPosEmv.EmvGetTlvData(79);
                        if (DataOut != null) {
                            curSelAID = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                            if (curSelAID.startsWith("A000000333010106")) {
                                // 仅仅支持电子现金交易，设置电子现金标志为1
                                LogUtil.se(this.getClass(), "Only Ec Business");
                                termInfo.bTermEcSpt = 1;
                            }
                        }
                    }
                    // The changed termInfo reaches the kernel only when the SDK owns the
                    // parameters; otherwise the flag stays on the local object.
                    if (ServiceManager.getInstence().ifEmvParamSetBySdk) {
                        mPosEmv.EmvSetTermInfo(termInfo);
                    }
                    LogUtil.si(this.getClass(), "终端参数:" + mPosEmv.EmvGetTermInfo().toString());
                    LogUtil.si(this.getClass(), "The terminal parameters:" + mPosEmv.EmvGetTermInfo().toString());
                    // The EC-only AID is allowed only for types 258, 279 and 278 or for a
                    // transfer; any other type ends with IcResultRsp -5.
                    if ("A000000333010106".equals(curSelAID)) {
                        if ((mApp.mCurrTran.getType() != 258 && mApp.mCurrTran.getType() != 279 && mApp.mCurrTran.getType() != 278 && !mApp.mCurrTran.isbTransfer())) {
                            mApp.mCurrTran.setIcResult("The application is not supported");
                            mApp.mCurrTran.setIcResultRsp(-5);
                            handler1.sendEmptyMessage(9999);
                            return;
                        }
                    }
                    // The credit code follows the AID prefix; the prefixes are distinct, so at
                    // most one of these sets it, and an AID matching none leaves the code
                    // unchanged.
                    if (curSelAID.startsWith("A000000003")) {
                        mApp.mCurrTran.setCreditCode("VIS");
                    }
                    if (curSelAID.startsWith("A000000004")) {
                        mApp.mCurrTran.setCreditCode("MCC");
                    }
                    if (curSelAID.startsWith("A000000005")) {
                        mApp.mCurrTran.setCreditCode("MAE");
                    }
                    if (curSelAID.startsWith("A000000065")) {
                        mApp.mCurrTran.setCreditCode("JCB");
                    }
                    if (curSelAID.startsWith("A000000333")) {
                        mApp.mCurrTran.setCreditCode("CUP");
                    }

                    LogUtil.si(this.getClass(), "设置到EMV内核的金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
                    LogUtil.si(this.getClass(), "设置到EMV内核的其他金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));
                    LogUtil.si(this.getClass(), "Set the amount to EMV kernel:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
                    // Amounts are formatted by transAmtFormat2 before they go to the kernel; they
                    // are then cleared on the transaction, so later steps cannot read them back
                    // from mCurrTran.
                    mPosEmv.EmvInputAmt(AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()), AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));
                    mApp.mCurrTran.setAmt(null);
                    mApp.mCurrTran.setOtherAmt(null);
                    LogUtil.si(this.getClass(), "终端参数3:" + mPosEmv.EmvGetTermInfo().toString());
                    LogUtil.si(this.getClass(), "The terminal parameters3:" + mPosEmv.EmvGetTermInfo().toString());
                    ret = mPosEmv.EmvGetProcOpt();
                    LogUtil.si(this.getClass(), "EmvGetProcOpt() >>>>   ret : " + ret);
                    // Zero continues to record reading; -5 and every other code take the same
                    // path, storing ProcErr's text (for -5, "Application locked") and ending at
                    // 9999.
                    if (ret == 0) {
                        LogUtil.si(this.getClass(), "终端参数4:" + mPosEmv.EmvGetTermInfo().toString());
                        LogUtil.si(this.getClass(), "The terminal parameters4:" + mPosEmv.EmvGetTermInfo().toString());
                        handler1.sendEmptyMessage(51);
                    } else if (ret == -5) {
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);
                    } else {
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);
                    }
                } else if (msg.what == 51) {
                    int ret;
                    LogUtil.se(this.getClass(), "goto PbocIccReadAppData ");
                    // 读取应用数据
                    ret = mPosEmv.EmvReadRecordData();
                    LogUtil.si(this.getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + ret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only negative codes fail here; a positive return is treated as success.
                    if (ret < 0) {
                        LogUtil.se(this.getClass(), "readRecordAppData error:" + ret);
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);
                    } else {
                        byte[] DataOut;

                        OutputCardInfoData out = new OutputCardInfoData(new Intent());
                        // 0x5A: PAN
                        DataOut = mPosEmv.EmvGetTlvData(90);
                        // removeTailF trims padding from the PAN, which is also kept on the
                        // transaction and in vData.cardNo for the verifyData calls in message 12.
                        String cardNum = AppUtil.removeTailF(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        mApp.mCurrTran.setCardNumber(cardNum);
                        out.setPAN(cardNum);

                        GlobalTransData.getInstance().vData.cardNo = cardNum;

                        out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));

                        // 0x9F74: EC issuer authorization code
                        if (mPosEmv.EmvGetTlvData(40820) != null) {
                            LogUtil.si(this.getClass(), "有电子现金发卡行授权码");
                            LogUtil.si(this.getClass(), "Electronic cash issuing bank authorization code");
                            // Presence of this tag alone decides EC business, and types 258 and
                            // 279 are swapped to match it; for example a type 258 sale on a card
                            // carrying the tag becomes 279, and message 12 turns it back into 258
                            // before going online.
                            mApp.mCurrTran.setbEcBusiness(true);
                            if (mApp.mCurrTran.getType() == 258) {
                                mApp.mCurrTran.setType(279);
                            }
                        } else {
                            LogUtil.si(this.getClass(), "没有电子现金发卡行授权码");
                            LogUtil.si(this.getClass(), "No electronic cash issuing bank authorization code");
                            mApp.mCurrTran.setbEcBusiness(false);
                            if (mApp.mCurrTran.getType() == 279) {
                                mApp.mCurrTran.setType(258);
                            }
                        }

                        if (mApp.mCurrTran.isbEcBusiness()) {
                            LogUtil.si(this.getClass(), "电子现金检查异常文件");
                            LogUtil.si(this.getClass(), "Electronic cash check exception file");
                            // A local variable shadows the termInfo field; bExceptionFile is set
                            // on the object EmvGetTermInfo returned before the exception-file
                            // check, and any nonzero result of that check ends the transaction.
                            PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
                            termInfo.bExceptionFile = 1;
                            LogUtil.si(this.getClass(), "Set to termInfo3 of the EMV kernel:" + termInfo.toString());
                            ret = mPosEmv.EmvCheckException();
                            LogUtil.si(this.getClass(), "电子现金检查异常文件ret = " + ret);
                            LogUtil.si(this.getClass(), "Electronic cash check exception file ret = " + ret);
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (ret != 0) {
                                LogUtil.se(this.getClass(), "readRecordAppData error:" + ret);
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);
                                handler1.sendEmptyMessage(9999);
                                return;
                            }
                        }

                        // 0x5F24: expiry date
                        DataOut = mPosEmv.EmvGetTlvData(24356);
                        // The expiry tag is logged only when it is present.
                        if (DataOut != null) {
                            LogUtil.se(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                            // The first two bytes are swapped before formatting, so bytes 25 12
                            // give "1225"; with fewer than two bytes the date is set to null.
                            if (DataOut.length >= 2) {
                                byte[] tmp = new byte[2];
                                tmp[0] = DataOut[1];
                                tmp[1] = DataOut[0];

                                out.setExpiredDate(BCDHelper.bcdToString(tmp, 0, tmp.length));
                            } else {
                                out.setExpiredDate(null);
                            }
                        } else {
                            out.setExpiredDate(null);
                        }

                        // 0x5F34: card sequence number
                        DataOut = mPosEmv.EmvGetTlvData(24372);
                        if (DataOut != null) {
                            LogUtil.se(this.getClass(), "  " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                            // The sequence number goes both to the transaction and to the card
                            // output, and both become null when the tag is absent.
                            mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));

                            out.setCardSN(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        } else {
                            mApp.mCurrTran.setCardSeqNo(null);

                            out.setCardSN(null);
                        }

                        // 0x57: track 2 equivalent data
                        DataOut = mPosEmv.EmvGetTlvData(87);
                        if (DataOut != null) {
                            String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                            int i = tr2.length();
                            // Trailing 'F' padding is stripped: "1234D5678F" has length 10, the
                            // loop stops at 9, leaving "1234D5678". When the tag is absent both
                            // track fields stay unset.
                            while (i > 0 && tr2.charAt(i - 1) == 'F') {
                                i--;
                            }
                            String tr2_ = tr2.substring(0, i);
                            LogUtil.se(this.getClass(),
                                    "磁道数据长度为:" + tr2_.length());
                            LogUtil.se(this.getClass(),
                                    "Magnetic track data length is:" + tr2_.length());
                            out.setTrack(tr2_);
                            out.setTrackHexString(tr2_);
                        }
                        PbocCallbackHandler.getInstence().notifyResult(5, out.getIntent());
                    }
                } else if (msg.what == 5) {
                    // Runs offline data authentication and then processing restrictions, stopping
                    // at the first failure; success loads the CVM list and starts message 6 at its
                    // first entry.
                    LogUtil.se(this.getClass(), "goto PbocIccCardAuth ");
                    int ret;
                    //卡认证(离线数据认证)
                    ret = mPosEmv.EmvCardAuth();
                    LogUtil.si(this.getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + ret);

                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Card authentication fails on any nonzero code, while processing restrictions
                    // below fail only on negative codes; -11 only adds a rejection log before the
                    // shared failure path.
                    if (ret != 0) {
                        if (ret == -11) {
                            LogUtil.se(this.getClass(), "交易拒绝:" + ProcErr(ret));
                            LogUtil.se(this.getClass(), "Transaction rejection:" + ProcErr(ret));
                        }
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);
                    } else {
                        //处理限制
                        ret = mPosEmv.EmvProcRestric();
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret < 0) {
                            if (ret == -11) {
                                LogUtil.se(this.getClass(), "交易拒绝:" + ProcErr(ret));
                                LogUtil.se(this.getClass(), "Transaction rejection:" + ProcErr(ret));
                            }
                            mApp.mCurrTran.setIcResult(ProcErr(ret));
                            mApp.mCurrTran.setIcResultRsp(ret);
                            handler1.sendEmptyMessage(9999);
                        } else {
                            // NowType must be reset before message 6 runs, because 6 reads and
                            // advances it.
                            NowType = 0;
                            mPosEmv.EmvGetCvmList(pCvmType);
                            handler1.sendEmptyMessage(6);
                        }
                    }
                } else if (msg.what == 6) {
                    // 持卡人验证初始化
                    LogUtil.se(this.getClass(), "bigin to PbocHolderVerifyInitial");
                    // Handles one CVM entry per visit: codes 0, 31 and 4 go straight to holder
                    // verification (11), 1 and 2 request a PIN unless the type skips it, 30
                    // requests a signature, 32 requests a document check, and any other code posts
                    // 6 again for the next entry.
                    LogUtil.se(this.getClass(), "NowType:" + NowType);
                    LogUtil.se(this.getClass(), "pCvmType[NowType]:" + pCvmType[NowType]);
                    // Type 288 skips cardholder verification and goes on to risk management (12).
                    if (mApp.mCurrTran.getType() == 288) {
                        handler1.sendEmptyMessage(12);
                    } else {
                        TryFlag = 0;
                        byte[] outdata;
                        // TVR and TSI are dumped only when LOG_PBOC is on; the flow is the same
                        // either way.
                        if (LogUtil.LOG_PBOC) {
                            outdata = mPosEmv.EmvGetTlvData(149);
                            if (outdata != null) {
                                LogUtil.se(this.getClass(), "CVM时tvr值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
                                LogUtil.se(this.getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
                            }
                            outdata = mPosEmv.EmvGetTlvData(155);
                            if (outdata != null) {
                                LogUtil.se(this.getClass(), "CVM时tsi值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
                                LogUtil.se(this.getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
                            }
                        }
                        LogUtil.addIcData("cvmlist:" + BCDHelper.bcdToString(pCvmType, 0, pCvmType.length));
                        // The post-increment consumes the entry, so a later post of 6, from the
                        // default case or from message 11 returning -99, continues with the next
                        // one.
                        switch (pCvmType[NowType++]) {
                            case 0: {
                                handler1.sendEmptyMessage(11);
                                break;
                            }
                            case 31:
                                handler1.sendEmptyMessage(11);
                                break;
                            case 1:// 明文离线验证PIN
                                // Types 287 and 290, and type 289 on its first read
                                // (getReadcount() == 1), report the PIN as passed without
                                // prompting and go to 11.
                                if (mApp.mCurrTran.getType() == 287) {
                                    mPosEmv.EmvSetPlainVerifyResult(0);
                                    handler1.sendEmptyMessage(11);
                                } else if (mApp.mCurrTran.getType() == 290) {
                                    mPosEmv.EmvSetPlainVerifyResult(0);
                                    handler1.sendEmptyMessage(11);
                                } else if (mApp.mCurrTran.getType() == 289 && mApp.mCurrTran.getReadcount() == 1) {
                                    mPosEmv.EmvSetPlainVerifyResult(0);
                                    handler1.sendEmptyMessage(11);
                                } else {
                                    LogUtil.se(getClass(), "need plainverify!");
                                    // The kernel is first given -4 and, with one try left, -22
                                    // instead; the callback gets false for an offline PIN and the
                                    // remaining count minus one, so a count of 3 passes 2, and the
                                    // flow then waits for the caller.
                                    mPosEmv.EmvSetPlainVerifyResult(-4);
                                    //检查离线PIN验证次数
                                    if (mPosEmv.EmvCheckPinCnt() - 1 == 0)//只剩一次
                                    {
                                        mPosEmv.EmvSetPlainVerifyResult(-22);
                                    }
                                    PbocCallbackHandler.getInstence().notifyResult(6, false, mPosEmv.EmvCheckPinCnt() - 1);
                                }
                                break;
                            case 2: // 联机PIN认证
                                // The same three type rules as the offline case skip the online
                                // PIN and report it as passed.
                                if (mApp.mCurrTran.getType() == 287) {
                                    mPosEmv.EmvSetOnlinePinResult(0);
                                    handler1.sendEmptyMessage(11);
                                } else if (mApp.mCurrTran.getType() == 290) {
                                    mPosEmv.EmvSetOnlinePinResult(0);
                                    handler1.sendEmptyMessage(11);
                                } else if (mApp.mCurrTran.getType() == 289 && mApp.mCurrTran.getReadcount() == 1) {
                                    mPosEmv.EmvSetOnlinePinResult(0);
                                    handler1.sendEmptyMessage(11);
                                } else {
                                    // The online PIN is requested with a beep and notifyResult(6,
                                    // true, 3); nothing is posted, so the flow waits for the
                                    // caller.
                                    LogUtil.se(getClass(), "need online pin verify!");
                                    PosAccessoryManager.getDefault().setBeep(true,3000,100);
                                    PbocCallbackHandler.getInstence().notifyResult(6, true, 3);
                                }
                                break;
                            case 4: {
                                // An offline enciphered PIN is not prompted here; the step goes
                                // straight to holder verification.
                                LogUtil.se(this.getClass(), "需要脱机密文PIN!");
                                LogUtil.se(this.getClass(), "Need to offline cipher PIN!");
                                handler1.sendEmptyMessage(11);
                                break;
                            }
                            case 30: {
                                // Signature: a beep and notifyResult(12), then the flow waits for
                                // the caller.
                                LogUtil.se(getClass(), "need sinature verify!");
                                PosAccessoryManager.getDefault().setBeep(true,3000,100);
                                PbocCallbackHandler.getInstence().notifyResult(12);
                                break;
                            }
                            case 32: {
                                // 身份证验证
                                byte[] CertType = mPosEmv.EmvGetTlvData(40802);
                                // A missing document type, or below a missing document, reports -1
                                // to the kernel and continues with holder verification.
                                if (CertType == null) {
                                    mPosEmv.EmvSetCertVerifyResult(-1);
                                    handler1.sendEmptyMessage(11);
                                    return;
                                }
                                // The type is parsed from the tag's digit string, so a non-numeric
                                // value throws and ends as code 170; a type outside 0 to 5 leaves
                                // only the generic prefix in the prompt.
                                int type = Integer.parseInt(BCDHelper.bcdToString(CertType, 0, CertType.length));
                                byte[] cert = mPosEmv.EmvGetTlvData(40801);
                                if (cert == null) {
                                    mPosEmv.EmvSetCertVerifyResult(-1);
                                    handler1.sendEmptyMessage(11);
                                    return;
                                }
                                // The document bytes are decoded with the platform default
                                // charset.
                                String sCert = new String(cert, 0, cert.length);
                                String confirm = "Please check the documents, ";
                                switch (type) {
                                    case 0:
                                        confirm += "Identification card:";
                                        break;
                                    case 1:
                                        confirm += "Certificate of officers:";
                                        break;
                                    case 2:
                                        confirm += "Passport:";
                                        break;
                                    case 3:
                                        confirm += "The entry card:";
                                        break;
                                    case 4:
                                        confirm += "Temporary identity card:";
                                        break;
                                    case 5:
                                        confirm += "Other documents:";
                                        break;
                                }
                                // notifyResult(4, prompt, document) hands the check to the caller;
                                // no message is posted.
                                PbocCallbackHandler.getInstence().notifyResult(4, confirm, sCert);
                                break;
                            }
                            default:
                                handler1.sendEmptyMessage(6);
                                break;
                        }
                    }
                } else if (msg.what == 7) {
                    // Checks the remaining PIN tries: with exactly one left the kernel gets -22
                    // and holder verification continues; otherwise nothing is posted and the flow
                    // waits.
                    pintype = 7;
                    int cn = mPosEmv.EmvCheckPinCnt();
                    LogUtil.se(this.getClass(), "pin cnt:" + cn);
                    if (cn == 1) {
                        mPosEmv.EmvSetPlainVerifyResult(-22);
                        handler1.sendEmptyMessage(11);
                    } else {
                        if (TryFlag == 0) {
                            TryFlag++;
                        }
                        LogUtil.se(this.getClass(),
                                "go pboc.PbocVerifyPlainPin");
                    }
                } else if (msg.what == 8 || msg.what == 9) {

                } else if (msg.what == 11) {
                    // Runs holder verification for the current CVM: -99 returns to 6 for the next
                    // entry, other negative codes end the transaction, and zero or positive codes
                    // continue to 12.
                    LogUtil.se(this.getClass(), "begin to PbocHolderVerify");
                    int ret;
                    ret = mPosEmv.EmvDoHolderVerify();
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ret == -99) {
                        handler1.sendEmptyMessage(6);
                    } else if (ret < 0) {
                        if (ret == -11) {
                            LogUtil.se(this.getClass(), "交易拒绝:" + ProcErr(ret));
                        }
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);
                    } else {
                        byte[] outdata;
                        if (LogUtil.LOG_PBOC) {
                            outdata = mPosEmv.EmvGetTlvData(149);
                            if (outdata != null) {
                                LogUtil.se(this.getClass(), "持卡人认证后tvr值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
                                LogUtil.se(this.getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
                            }
                            outdata = mPosEmv.EmvGetTlvData(155);
                            if (outdata != null) {
                                LogUtil.se(this.getClass(), "持卡人认证后tsi值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
                                LogUtil.se(this.getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
                            }
                        }
                        LogUtil.se(this.getClass(), " PbocHolderVerify ok");
                        handler1.sendEmptyMessage(12);
                    }
                } else if (msg.what == 12) {
                    // Runs terminal risk management and then the transaction decision: 6 only sets
                    // pintype, 0 is an offline approval, -31 asks the caller to go online through
                    // notifyResult(7), and -11 or any other code ends at 9999 with ProcErr's text.
                    int ret;
                    mPosEmv.EmvRiskManagement();
                    LogUtil.se(getClass(), "Emv Trans Proc");
                    ret = mPosEmv.EmvTransProc();
                    LogUtil.se(getClass(), "Emv Trans Proc:ret = " + ret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ret == 6) {
                        pintype = 9000;
                    } else if (ret == 0) {
                        LogUtil.se(this.getClass(), "交易结束:" + ProcErr(ret));
                        LogUtil.se(this.getClass(), "End of trade:" + ProcErr(ret));

                        // verifyData gets vData, whose cardNo was set in message 51.
                        ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
                        ServiceManager.getInstence().getBeeper().beep(500,1500,1);

                        // ProcErr(0) returns "approval", so message 9999 reports this path as
                        // approved with response code "00".
                        mApp.mCurrTran.setF39RetCode("00");

                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);

                    } else if (ret == -31) {
                        // Online request: setF55_BILL must run before field55 is read below,
                        // because each call creates a new FieldInfo from the current kernel tags.
                        OutputPBOCAAData out = new OutputPBOCAAData(new Intent());
                        byte[] bAid;
                        byte[] outdata;
                        LogUtil.se(getClass(), "Get ready for online!");
                        bAid = mPosEmv.EmvGetTlvData(79);
                        setF55_BILL();
                        outdata = mPosEmv.EmvGetTlvData(40742);
                        if (outdata != null) {
                            out.setTCData(BCDHelper.bcdToString(outdata, 0, outdata.length));
                        }
                        outdata = mPosEmv.EmvGetTlvData(57137);
                        if (outdata != null) {
                            LogUtil.se(getClass(), "[0xDF31]: " + BCDHelper.bcdToString(outdata, 0, outdata.length));
                            // Only the first byte of the 0xDF31 value is passed on as the AA
                            // result.
                            out.setAAResult(outdata[0]);
                        }
                        outdata = mPosEmv.EmvGetTlvData(24372);
                        if (outdata != null) {
                            out.setCardSeqNum(BCDHelper.bcdToString(outdata, 0, outdata.length));
                        }
                        out.setICData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
                        outdata = mPosEmv.EmvGetTlvData(95);
                        if (outdata != null) {
                            out.setMaskedPAN(BCDHelper.bcdToString(outdata, 0, outdata.length));
                        }
                        outdata = mPosEmv.EmvGetScriptResult();
                        if (outdata != null) {
                            // Reversal data is the field 55 hex followed by the script result hex,
                            // and is set only when a script result exists.
                            out.setReversalData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen) + BCDHelper.bcdToString(outdata, 0, outdata.length));
                        }

                        // Only the first 8 AID bytes are compared, so a longer AID with this
                        // prefix is also rejected unless the transaction is a transfer. The length
                        // check is at least 8, so an AID of exactly 8 bytes is matched too.
                        if (bAid != null && bAid.length >= 8 && "A000000333010106".equals(BCDHelper.bcdToString(bAid, 0, 8)) && !mApp.mCurrTran.isbTransfer()) {
                            mApp.mCurrTran.setIcResult("Transaction rejection");
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler1.sendEmptyMessage(9999);
                            return;
                        }
                        // An EC transaction that goes online becomes type 258 with the EC flag
                        // cleared, so later steps and setF55_BILL calls treat it as a normal sale.
                        if (mApp.mCurrTran.isbEcBusiness()) {
                            mApp.mCurrTran.setType(258);
                            mApp.mCurrTran.setbEcBusiness(false);
                        }
                        if (LogUtil.LOG_PBOC) {
                            outdata = mPosEmv.EmvGetTlvData(149);
                            if (outdata != null) {
                                LogUtil.se(this.getClass(), "联机前tvr值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
                                LogUtil.se(this.getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
                            }
                            outdata = mPosEmv.EmvGetTlvData(155);
                            if (outdata != null) {
                                LogUtil.se(this.getClass(), "联机前tsi值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
                                LogUtil.se(this.getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
                            }
                        }
                        ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
                        PbocCallbackHandler.getInstence().notifyResult(7, out.getIntent());
                    } else if (ret == -11) {
                        //交易拒绝(IC卡返回)
                        LogUtil.se(this.getClass(), "交易拒绝:" + ProcErr(ret));
                        LogUtil.se(this.getClass(), "Transaction rejection:" + ProcErr(ret));
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);
                    } else {
                        //交易异常
                        LogUtil.se(this.getClass(), "交易异常:" + ProcErr(ret));
                        LogUtil.se(this.getClass(), "Trade exception:" + ProcErr(ret));
                        mApp.mCurrTran.setIcResult(ProcErr(ret));
                        mApp.mCurrTran.setIcResultRsp(ret);
                        handler1.sendEmptyMessage(9999);

                    }
                } else if (msg.what == 9000) {
                    // Applies the issuer reply from respData: maps the response code to
                    // onlineResult, converts the ARPC and script hex to bytes, passes them to
                    // EmvOnlineTrans, stores the script result and settles the final result.
                    InputPBOCOnlineData in = new InputPBOCOnlineData(respData);
                    LogUtil.si(this.getClass(), "mApp.mCurrTran.getF39RetCode(): " + mApp.mCurrTran.getF39RetCode());
                    byte[] rspCode;
                    byte[] authCode;
                    byte[] script;
                    byte[] outdata;
                    String RspCode = in.getResponseCode();
                    LogUtil.se(this.getClass(), "RspCode = " + RspCode);
                    //联机后处理函数
                    LogUtil.se(this.getClass(), "联机后处理---1");
                    LogUtil.se(this.getClass(), "Online post-processing---1");
                    // Codes 00, 10, 11, A2, A4, A5 and A6 are accepted and sent as "00", while
                    // "01" is accepted but kept as "01"; any other code, e.g. "05", gives
                    // onlineResult 3 and later IcResultRsp -99.
                    if ("01".equals(RspCode)) {
                        outdata = mPosEmv.EmvGetTlvData(90);
                        onlineResult = 0;
                    } else if ("00".equals(RspCode) || "10".equals(RspCode) || "11".equals(RspCode)) {
                        onlineResult = 0;
                        RspCode = "00";
                    } else if ("A2".equals(RspCode) || "A4".equals(RspCode) || "A5".equals(RspCode) || "A6".equals(RspCode)) {
                        onlineResult = 0;
                        RspCode = "00";
                    } else {
                        onlineResult = 3;
                    }
                    LogUtil.se(this.getClass(), "联机后处理---2");
                    authCode = null;
                    if (in.getAuthCode() != null) {
                        LogUtil.se(this.getClass(), "压缩ARPC " + in.getAuthCode());
                        LogUtil.se(this.getClass(), "Compression ARPC " + in.getAuthCode());
                        // Hex strings are converted with stringToBcd using the string's character
                        // length; an absent field leaves the array null and its length 0 in the
                        // call below.
                        authCode = BCDHelper.stringToBcd(in.getAuthCode(), in.getAuthCode().length());
                    }
                    script = null;
                    if (in.getICData() != null) {
                        LogUtil.se(this.getClass(), "压缩脚本数据 " + in.getICData());
                        LogUtil.se(this.getClass(), "Compressed script data  " + in.getICData());
                        script = BCDHelper.stringToBcd(in.getICData(), in.getICData().length());
                    }
                    LogUtil.se(this.getClass(), "联机后处理---3");
                    LogUtil.se(this.getClass(), "Online post-processing---3");
                    int authCodelen, scriptlen;
                    authCodelen = 0;
                    scriptlen = 0;
                    if (authCode != null) {
                        LogUtil.se(this.getClass(), "ARPC:" + BCDHelper.bcdToString(authCode, 0, authCode.length));
                        authCodelen = authCode.length;
                    }
                    if (script != null) {
                        LogUtil.se(this.getClass(), "Script:" + BCDHelper.hex2DebugHexString(script, script.length));
                        scriptlen = script.length;
                        // 检查是否包含71或72脚本
                        if (!BCDHelper.ifContain(script, (byte) 0x71) && !BCDHelper.ifContain(script, (byte) 0x72)) {
                            LogUtil.se(this.getClass(), "Script数据不包含脚本数据，请核实！");
                            LogUtil.se(this.getClass(), "Script data does not contain Script data, please check!");
                        }
                        LogUtil.se(this.getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
                        LogUtil.se(this.getClass(), "Script contains Script data，After the onTransactionResult callback，Please call ServiceManager.getInstence().getPboc().getScriptResult() gets the script execution result！");
                    }
                    rspCode = null;
                    // If the response code is null, rspCode stays null, and the debug dumps just
                    // below print null for it.
                    if (RspCode != null) {
                        rspCode = RspCode.getBytes();
                    }
                    LogUtil.se(this.getClass(), "联机后处理---4");
                    LogUtil.se(this.getClass(), "Online post-processing---4");
                    LogUtil.se(this.getClass(), "onlineResult = " + onlineResult);
                    LogUtil.se(this.getClass(), "rspCode = " + (rspCode == null ? "null" : BCDHelper.hex2DebugHexString(rspCode, rspCode.length)));
                    if (authCode != null) {
                        LogUtil.se(this.getClass(), "authCode = " + BCDHelper.bcdToString(authCode, 0, authCode.length));
                    } else {
                        LogUtil.se(this.getClass(), "authCode = null");
                    }
                    LogUtil.se(this.getClass(), "authCodelen = " + authCodelen);
                    if (script != null) {
                        LogUtil.se(this.getClass(), "script = " + BCDHelper.bcdToString(script, 0, script.length));
                    } else {
                        LogUtil.se(this.getClass(), "script = null");
                    }
                    LogUtil.se(this.getClass(), "scriptlen = " + scriptlen);
                    LogUtil.se(this.getClass(), "rspCode2 = " + (rspCode == null ? "null" : BCDHelper.hex2DebugHexString(rspCode, rspCode.length)));

                    int ret;
                    // The response code is passed as its raw string bytes; the third and fourth
                    // arguments are an empty array and 0.
                    ret = mPosEmv.EmvOnlineTrans(onlineResult, rspCode, "".getBytes(), 0, authCode, authCodelen, script, scriptlen);
                    LogUtil.si(this.getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    outdata = mPosEmv.EmvGetTlvData(149);
                    outdata = mPosEmv.EmvGetScriptResult();
                    if (outdata != null) {
                        LogUtil.se(this.getClass(), "scriptresult: " + BCDHelper.bcdToString(outdata, 0, outdata.length));
                    } else {
                        LogUtil.se(this.getClass(), "criptresult  is null... ");
                    }
                    // The script result is wrapped as tag 0xDF31 into a fixed 256-byte buffer, and
                    // only the bytes of the TLV are stored as the issuer script.
                    byte[] tlvResult = new byte[256];
                    int tlvLen = 0;
                    if (outdata != null) {
                        // 0xDF31: issuer script result
                        tlvLen = AppUtil.TLVAppend((short) -8399, outdata, 0, tlvResult, 0, outdata.length);
                    }
                    if (outdata != null) {
                        // The stored TLV is what message 9999 later puts into the approval result
                        // as script data.
                        mApp.mCurrTran.setIssuerScript(Arrays.copyOf(tlvResult, tlvLen));
                    }

                    // For a transfer, bit 0x20 or 0x10 of the fifth TVR byte, which EMV uses to
                    // flag failed script processing before or after the final GENERATE AC, fails
                    // the transaction even when the kernel returned 0.
                    if (mApp.mCurrTran.isbTransfer()) {
                        outdata = mPosEmv.EmvGetTlvData(149);
                        if (outdata != null && ((outdata[4] & 0x20) == 0x20 || (outdata[4] & 0x10) == 0x10)) {
                            outdata = mPosEmv.EmvGetTlvData(40758);
                            mApp.mCurrTran.setIcResult("Transaction failure");
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler1.sendEmptyMessage(9999);
                            return;
                        }
                    }
                    LogUtil.si(this.getClass(), "  ret :" + ret);
                    // On 0 the cryptogram and CID are read and control falls through to the common
                    // result below, where ProcErr maps 0 to "approval".
                    if (ret == 0) {
                        String TcVal;
                        TcVal = "";

                        outdata = mPosEmv.EmvGetTlvData(40742);
                        if (outdata != null) {
                            TcVal =
                                    TcVal + "9F2608" + BCDHelper.bcdToString(outdata, 0, outdata.length);
                        }

                        outdata = mPosEmv.EmvGetTlvData(40743);
                        if (outdata != null) {
                            TcVal = TcVal + "9F2701" + BCDHelper.bcdToString(outdata, 0, outdata.length);
                        }

                        outdata = mPosEmv.EmvGetTlvData(149);
                        if (outdata != null) {
                            byte TVR_byte;
                            TVR_byte = outdata[4];
                        }


                    } else if ((ret == -11) && (onlineResult == 0)) {
                        //交易拒绝(IC卡返回)
                        if (authCode == null) {
                            mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler1.sendEmptyMessage(9999);
                            return;
                        }
                        outdata = mPosEmv.EmvGetTlvData(149);
                        if (outdata != null) {
                            if ((outdata[4] & 0x40) == 0x40) {
                                mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
                                mApp.mCurrTran.setIcResultRsp(-1);
                                handler1.sendEmptyMessage(9999);
                                return;
                            }

                        }
                    }
                    // Example: reply "05" and kernel -11 give onlineResult 3, so IcResult is
                    // "Transaction rejection" and IcResultRsp is -99 rather than -11.
                    mApp.mCurrTran.setIcResult(ProcErr(ret));
                    if (onlineResult == 3) {
                        mApp.mCurrTran.setIcResultRsp(-99);
                    } else {
                        mApp.mCurrTran.setIcResultRsp(ret);
                    }
                    handler1.sendEmptyMessage(9999);
                } else if (msg.what == 9998) {
                    // Reached when EmvCreateAppList fails with -1, -2, -4 or -6; it always sends
                    // code -70001, whatever the kernel returned.
                    Intent error = new Intent();
                    error.putExtra("state", "PBOC");
                    error.putExtra("code", -70001);
                    PbocCallbackHandler.getInstence().notifyResult(0, error);
                } else if (msg.what == 2000) {
                    // Reads the EC balance; a negative value is itself sent as the error code,
                    // otherwise the balance goes out with notifyResult(10).
                    int balance = mPosEmv.EmvReadEcBalance();
                    LogUtil.si(this.getClass(), "balance:" + balance);
                    if (balance < 0) {
                        Intent error = new Intent();
                        error.putExtra("state", "PBOC");
                        error.putExtra("code", balance);
                        PbocCallbackHandler.getInstence().notifyResult(0, error);
                    } else {
                        LogUtil.si(this.getClass(), "获取电子现金货币代码及第二货币信息");
                        LogUtil.si(this.getClass(), "Obtain electronic cash currency code and second currency information");

                        OutputECBalance balanceout = new OutputECBalance(new Intent());
                        byte[] dataout;
                        // 0x9F51: application currency code
                        if (ServiceManager.getInstence().isCardReaderExist()) {
                            dataout = comService.getInstance().cardReader.EmvGetDataIcc(40785);
                        } else {
                            dataout = ServiceManager.getInstence().getCard().EmvGetData(40785);
                        }
                        if (dataout != null) {
                            LogUtil.si(this.getClass(), "9F51tagbytes:" + BCDHelper.hex2DebugHexString(dataout, dataout.length));
                            balanceout.setECBalance(BCDHelper.bcdToString(dataout, 0, dataout.length), balance);
                        } else {
                            LogUtil.si(this.getClass(), "9F51获取为null");
                            LogUtil.si(this.getClass(), "9F51 gets null");
                            balanceout.setECBalance("0156", balance);
                        }
                        PbocCallbackHandler.getInstence().notifyResult(10, balanceout.getIntent());
                    }
                } else if (msg.what == 3000) {
                    // Records are numbered from 0 in the order they were read, followed by the
                    // total count, and sent with notifyResult(11).
                    OutputOfflineRecord records = new OutputOfflineRecord(new Intent());
                    LogUtil.si(this.getClass(), "开始读取交易明细数据");
                    LogUtil.si(this.getClass(), "Start reading the trading details");
                    LogUtil.si(this.getClass(), "iLogIndex :" + iLogIndex);
                    List<String> record = getLastTenDetailInquiryInfo();
                    for (int j = 0; j < record.size(); j++) {
                        records.addRecord(j, record.get(j));
                    }
                    records.setRecordSize(record.size());
                    PbocCallbackHandler.getInstence().notifyResult(11, records.getIntent());
                    return;
                } else if (msg.what == 9999) {
                    // Final report for every path: each tag becomes a hex string, or null when
                    // absent, except APP_LABEL and APN, which are decoded as GBK text.
                    byte[] DataOut;

                    DataOut = mPosEmv.EmvGetTlvData(149);
                    String tvr = null;
                    if (DataOut != null) {
                        tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(155);
                    String tsi = null;
                    if (DataOut != null) {
                        tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(40742);
                    String tc = null;
                    if (DataOut != null) {
                        tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(132);
                    String aid = null;
                    if (DataOut != null) {
                        aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(40758);
                    String atc = null;
                    if (DataOut != null) {
                        atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);

                    }

                    DataOut = mPosEmv.EmvGetTlvData(80);
                    String applabel = null;
                    if (DataOut != null) {
                        try {
                            applabel = new String(DataOut, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    DataOut = mPosEmv.EmvGetTlvData(65313);
                    String apn = null;
                    if (DataOut != null) {
                        try {
                            apn = new String(DataOut, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    DataOut = mPosEmv.EmvGetTlvData(40720);
                    String iad = null;
                    if (DataOut != null) {
                        iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(130);
                    String aip = null;
                    if (DataOut != null) {
                        aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(24372);
                    String csn = null;
                    if (DataOut != null) {
                        csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(40759);
                    String unprnum = null;
                    if (DataOut != null) {
                        unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(40756);
                    String cvmr = null;
                    if (DataOut != null) {
                        cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(40755);
                    String termcap = null;
                    if (DataOut != null) {
                        termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.si(this.getClass(), "  ### PENG ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());
                    // Only an IcResult equal to "approval" (ProcErr of 0 or 5) sends result 513
                    // with the transaction data; any other result sends 516 with the last code
                    // stored by setLastErrCode. Every path that posts 9999 sets IcResult first, so
                    // it is non-null here.
                    if (mApp.mCurrTran.getIcResult().equals("approval")) {
                        Intent indata = new Intent();
                        indata.putExtra("TC", tc);
                        indata.putExtra("TVR", tvr);
                        indata.putExtra("AID", aid);
                        indata.putExtra("ATC", atc);
                        indata.putExtra("TSI", tsi);

                        LogUtil.si(this.getClass(), "APP_LABEL = " + applabel);
                        indata.putExtra("APP_LABEL", applabel);
                        indata.putExtra("APN", apn);
                        indata.putExtra("IAD", iad);
                        indata.putExtra("AIP", aip);
                        indata.putExtra("CSN", csn);
                        indata.putExtra("Unpr Num", unprnum);
                        indata.putExtra("CVMR", cvmr);
                        indata.putExtra("Term Cap", termcap);

                        OutputPBOCResult out = new OutputPBOCResult(indata);
                        out.setResult(0);
                        byte[] outdata;
                        outdata = mPosEmv.EmvGetTlvData(40742);
                        if (outdata != null) {
                            LogUtil.si(this.getClass(), "0x9F26[outdata]:" + outdata);
                            // Only the first 8 bytes of the cryptogram are formatted as TC data.
                            out.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
                        }
                        LogUtil.si(this.getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
                        if (mApp.mCurrTran.getIssuerScript() != null) {
                            out.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
                        }
                        LogUtil.si(this.getClass(), "onTransactionResult----11");
                        // The reversal block is rebuilt from the current TVR, 0x9F1E and 0x9F10 by
                        // setReverseF55.
                        byte[] resevreF55 = setReverseF55();
                        out.setReversalData(BCDHelper.bcdToString(resevreF55, 0, resevreF55.length));

                        PbocCallbackHandler.getInstence().notifyResult(8, 513, out.getIntent());
                    } else {
                        PbocCallbackHandler.getInstence().notifyResult(8, 516,
                                new Intent().putExtra("code",ServiceManager.getInstence().getPboc().getLastErrorCode()));
                    }
                }
            } catch (Exception e) {
                // Any exception in a step, such as a parse failure or an absent tag read without a
                // check, ends the flow with code 170 and no further messages.
                LogUtil.se(this.getClass(), "PBOC流程出错" + e.getMessage());
                LogUtil.se(this.getClass(), "PBOC process error" + e.getMessage());
                Intent error = new Intent();
                error.putExtra("state", "PBOC");
                error.putExtra("code", 170);
                PbocCallbackHandler.getInstence().notifyResult(0, error);
            }
        }
    };

    /**
     * Lazily sets the GlobalTransData reference, the singleton and the kernel; EmvEnvInit runs
     * only when the kernel is first obtained here. mApp is set before the instance is created,
     * since every step reads mApp.mCurrTran.
     */
    public static PbocAppActivity getInstance() {
        if (mApp == null) {
            LogUtil.si(PbocAppActivity.class, "获取posapplication");
            LogUtil.si(PbocAppActivity.class, "Get the posapplication");
            mApp = GlobalTransData.getInstance();
        }

        if (instance == null) {
            LogUtil.si(PbocAppActivity.class, "实例化PbocAppActivity");
            LogUtil.si(PbocAppActivity.class, "Instantiation PbocAppActivity");
            instance = new PbocAppActivity();
        }

        if (mPosEmv == null) {
            LogUtil.si(PbocAppActivity.class, "初始化emv内核");
            LogUtil.si(PbocAppActivity.class, "Initialize the emv kernel");
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
        return instance;
    }

    /**
     * Keeps an existing kernel when a non-null one is passed, and adopts the argument only if none
     * was set; a null argument always replaces the kernel with the default one and initializes it.
     */
    public void setEmvInstance(PosEmvCoreManager posEmv) {
        if (this.mPosEmv == null) {
            this.mPosEmv = posEmv;
        }
        if (posEmv == null) {
            this.mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
    }

    /**
     * Must be called with the issuer reply before message 9000 is posted.
     */
    public void setRespData(Intent resp) {
        respData = resp;
    }

    /**
     * Negative indexes are clamped to 0, so -1 selects the first application.
     */
    public void setIUserSel(int iUseSel) {
        if (iUseSel >= 0) {
            this.iUseSel = iUseSel;
        } else {
            this.iUseSel = 0;
        }
    }

    /**
     * Prepares the kernel for a new transaction: sets the channel, rewrites termInfo flags and
     * transaction type, adjusts terminal capabilities and merchant name, runs EmvPreProc with the
     * amount and builds the candidate list. Success posts 102 with firstSel true, failure posts
     * 9998 or 9999.
     */
    public void ProcIcc() {
        int ret;
        int iiret;
        PosEmvParam termParam;
        mPosEmv.EmvSetTransChannel(1);
        if (termInfo == null) {
            termInfo = mPosEmv.EmvGetTermInfo();
        }

        // Forced-online and EC-support flags are rewritten from the transaction on every run,
        // since termInfo is cached between runs.
        if (mApp.mCurrTran.isbForceOnline()) {
            termInfo.bForcedOnline = 1;
        } else {
            termInfo.bForcedOnline = 0;
        }

        if (mApp.mCurrTran.isbSupportEc()) {
            termInfo.bTermEcSpt = 1;
        } else {
            termInfo.bTermEcSpt = 0;
        }

        // PSE selection and PIN bypass are always enabled.
        termInfo.bSurportPSESel = 1;
        termInfo.bBypassPIN = 1;

        // 根据返现金额设置交易类型

        if (Long.parseLong(mApp.mCurrTran.getOtherAmt()) <= 0) {
            LogUtil.si(this.getClass(), "交易类型 EMV_GOODS");
            termInfo.bTransType = 2;
        } else {
            LogUtil.si(this.getClass(), "交易类型 EMV_CASHBACK");
            termInfo.bTransType = 8;
        }

        // The load flags and the type switch below override the goods or cash-back type set
        // above.
        if (GlobalTransData.getInstance().ifEMV_LOAD_SPEC) {
            termInfo.bTransType = -109;
        } else if (GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC) {
            termInfo.bTransType = -108;
        }

        termInfo.bHolderConfirm = 1;

        // Types without a case keep the value chosen above.
        switch (mApp.mCurrTran.getType()) {
            case 261:
                termInfo.bTransType = -110;
                break;
            case 283:
                termInfo.bTransType = 16;
                break;
            case 287:
            case 290:
                termInfo.bTransType = -111;
                break;
            case 288:
                termInfo.bTransType = -109;
                break;
            case 289:
                termInfo.bTransType = -108;
                break;
            default:
                break;
        }

        LogUtil.si(this.getClass(), "设置到EMV内核的termInfo1:" + termInfo.toString());
        LogUtil.si(this.getClass(), "Set to termInfo1 in the EMV kernel:" + termInfo.toString());

        // termInfo reaches the kernel only when the SDK owns the parameters.
        if (ServiceManager.getInstence().ifEmvParamSetBySdk) {
            mPosEmv.EmvSetTermInfo(termInfo);
        }
        LogUtil.si(this.getClass(), "终端参数1:" + mPosEmv.EmvGetTermInfo().toString());
        LogUtil.si(this.getClass(), "The terminal parameters1:" + mPosEmv.EmvGetTermInfo().toString());

        // The capability and merchant changes are pushed by EmvSetTermPara below, which runs only
        // when ifEmvParamSetBySdk is true and the name encodes without error.
        termParam = mPosEmv.EmvGetTermPara();
        //终端能力
        termParam.ExCapability[3] |= 0x40;
        termParam.Capability[0] = (byte) 0xe0;
        termParam.Capability[1] = (byte) 0xe9;
        termParam.Capability[2] = (byte) 0xc8;

        //商户名
        String merchantName = mApp.mTerm.getMerchantName();
        try {
            byte[] nameStr = merchantName.getBytes("gb2312");
            // The field is zero-filled first so a shorter name leaves no bytes of an earlier one;
            // the encoded name must fit MerchName or arraycopy throws, and a null name throws at
            // getBytes.
            Arrays.fill(termParam.MerchName, (byte) 0);
            System.arraycopy(nameStr, 0, termParam.MerchName, 0, nameStr.length);

            if (ServiceManager.getInstence().ifEmvParamSetBySdk) {
                mPosEmv.EmvSetTermPara(termParam);
            }
            LogUtil.si(this.getClass(), "emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
            LogUtil.si(this.getClass(), "Emv kernel parameters:" + mPosEmv.EmvGetTermPara().toString());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogUtil.si(this.getClass(), " 111 交易金额 mApp.mCurrTran.getAmt() : " + mApp.mCurrTran.getAmt());
        LogUtil.si(this.getClass(), " 111 transaction amount  mApp.mCurrTran.getAmt()  : " + mApp.mCurrTran.getAmt());
        String amtAfterProc = AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt());
        LogUtil.si(this.getClass(), "amtAfterProc : " + amtAfterProc);
        // EmvPreProc's result is only recorded as the last error code; the flow continues whatever
        // it returns.
        iiret = mPosEmv.EmvPreProc(amtAfterProc);
        LogUtil.si(this.getClass(), "iiret  :" + iiret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // readlog is reset on every run so a previous log read does not carry into a sale.
        readlog = 0;
        if (mApp.mCurrTran.getType() == 281) {
            readlog = 1;
            iLogIndex = 0;
        }
        LogUtil.si(this.getClass(), "readlog = " + readlog);
        LogUtil.si(this.getClass(), "EmvGetAppListNum() = " + mPosEmv.EmvGetAppListNum());

        // 创建候选应用列表
        ret = mPosEmv.EmvCreateAppList(readlog);
        LogUtil.si(this.getClass(), "mPosEmv.EmvCreateAppList() >>>> ret :" + ret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Codes -1, -2, -6 and -4 go to 9998, the others to 9999; both store ProcErr's text first.
        if (ret < 0) {//没有可用应用
            if (ret == -1 || ret == -2 || ret == -6 || ret == -4) {
                LogUtil.se(this.getClass(), "pls use the magcard");
                mApp.mCurrTran.setIcResult(ProcErr(ret));
                mApp.mCurrTran.setIcResultRsp(ret);
                handler1.sendEmptyMessage(9998);
            } else {
                mApp.mCurrTran.setIcResult(ProcErr(ret));
                mApp.mCurrTran.setIcResultRsp(ret);
                handler1.sendEmptyMessage(9999);
            }
        } else {
            firstSel = true;
            handler1.sendEmptyMessage(102);
        }
    }

    /**
     * Decides how the application is chosen: none ends with code -6, a single one on the first
     * pass is selected directly and continues to 100, and otherwise the names are collected and
     * sent with notifyResult(3). Message 2 then selects the index stored by setIUserSel.
     */
    public void doAppSel() {
        int ret;
        int appNum;
        byte[] appname = new byte[100];
        String strname;
        try {
            appNum = mPosEmv.EmvGetAppListNum();
            LogUtil.si(this.getClass(), "appnum = " + appNum);
            if (appNum == 0) {
                LogUtil.se(this.getClass(), "no app in Applist");
                mApp.mCurrTran.setIcResult("The application list does not exist");
                Intent error = new Intent();
                error.putExtra("state", "PBOC");
                error.putExtra("code", -6);
                PbocCallbackHandler.getInstence().notifyResult(0, error, null);
            } else if (appNum == 1 && firstSel) {
                // Any nonzero selection result is reported to the caller as the error code, and
                // the flow stops.
                if (readlog == 0) {
                    ret = mPosEmv.EmvSelectApp(0, 0);
                } else {
                    ret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
                }
                try {
                    ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ret == -4) {
                    Intent error = new Intent();
                    error.putExtra("state", "PBOC");
                    error.putExtra("code", -4);
                    PbocCallbackHandler.getInstence().notifyResult(0, error, null);
                } else if (ret == -5) {
                    Intent error = new Intent();
                    error.putExtra("state", "PBOC");
                    error.putExtra("code", -5);
                    PbocCallbackHandler.getInstence().notifyResult(0, error, null);
                } else if (ret != 0) {
                    Intent error = new Intent();
                    error.putExtra("state", "PBOC");
                    error.putExtra("code", ret);
                    PbocCallbackHandler.getInstence().notifyResult(0, error, null);
                } else {
                    handler1.sendEmptyMessage(100);
                }
            } else {
                PosEmvAppList[] list = mPosEmv.EmvGetReadyAppList();
                String pbocApp = "A000000333";
                int pbocAppcnt = 0;
                String strAid;
                if (list != null) {
                    LogUtil.si(this.getClass(), "EMV_APPLIST-------1");
                    for (int i = 0; i < list.length; i++) {
                        strAid = BCDHelper.bcdToString(list[i].AID, 0, 5);
                        if (pbocApp.equals(strAid)) {
                            LogUtil.si(this.getClass(), "EMV_APPLIST(i = " + i + ")");
                            pbocAppcnt++;
                        }
                    }
                }
                // All slots are cleared first so names from an earlier list cannot remain after
                // the new list's end.
                for (int i = 0; i < 32; i++) {
                    provinces[i] = null;
                }
                for (int i = 0; i < appNum; i++) {
                    Arrays.fill(appname, (byte) 0);
                    strname = mPosEmv.EmvGetAppName(i);
                    LogUtil.si(this.getClass(), "EmvGetAppName(i = " + i + ") name:" + strname);
                    if (strname == null) {
                        // A missing name gets a placeholder with its index, e.g. index 2 becomes
                        // "Default setting:application 2".
                        provinces[i] = ("Default setting:application " + Integer.toString(i));
                    } else {
                        provinces[i] = strname;
                    }
                }
                PbocCallbackHandler.getInstence().notifyResult(3, getAppList2());
            }

        } catch (Exception e) {
            // Failures here are reported with code 170, like those in the handler.
            LogUtil.se(this.getClass(), "PBOC流程出错" + e.getMessage());
            Intent error = new Intent();
            error.putExtra("state", "PBOC");
            error.putExtra("code", 170);
            PbocCallbackHandler.getInstence().notifyResult(0, error);

        }
    }

    /**
     * Copies the leading non-null entries of provinces; for A, B, null the result has length 2,
     * and a full array gives 32.
     */
    public String[] getAppList() {
        int i, iCount;
        for (i = 0; i < provinces.length; i++) {
            if (provinces[i] == null) {
                break;
            }
        }
        iCount = i;
        String appList[] = new String[iCount];
        for (i = 0; i < iCount; i++) {
            appList[i] = provinces[i];
        }
        return appList;
    }

    /**
     * Same walk as getAppList but returns a List, which doAppSel passes to the caller.
     */
    public List<String> getAppList2() {
        LogUtil.si(this.getClass(), "准备传递Applist---21");
        LogUtil.si(this.getClass(), "Prepare to pass the Applist---21");

        List<String> ret = new ArrayList<String>();
        int i, iCount;
        for (i = 0; i < provinces.length; i++) {
            if (provinces[i] == null) {
                break;
            }
        }
        LogUtil.si(this.getClass(), "准备传递Applist---22 i = " + i);
        LogUtil.si(this.getClass(), "Prepare to pass the Applist---22  i = " + i);
        iCount = i;
        for (i = 0; i < iCount; i++) {
            LogUtil.si(this.getClass(), "provinces[i] = " + provinces[i]);
            ret.add(provinces[i]);
        }
        LogUtil.si(this.getClass(), "准备传递Applist---23");
        LogUtil.si(this.getClass(), "Prepare to pass the Applist---23");
        return ret;
    }


    /**
     * Reads at most 10 log records, using indices 1 to 10, and stops at the first null. If a read
     * throws, detailLog is cleared, so reading stops there.
     */
    private List<String> getLastTenDetailInquiryInfo() {
        LogUtil.si(this.getClass(), "getLastTenDetailInquiryInfo() >>>>>");
        List<String> listLog = new ArrayList<String>();

        String detailLog = null;
        for (int k = 1; k < 11; k++) {
            try {
                detailLog = mPosEmv.EmvReadCardLog(k);
            } catch (Exception e) {
                detailLog = null;
                LogUtil.si(this.getClass(), "读取日志出现异常 = " + e.getMessage());
                LogUtil.si(this.getClass(), "The read log appears an exception = " + e.getMessage());
            }
            LogUtil.si(this.getClass(), "%%%5pboc读取数据:" + detailLog);
            LogUtil.si(this.getClass(), "%%%5pboc Reading data:" + detailLog);
            if (detailLog == null) {
                LogUtil.si(this.getClass(), "log is null ....");
                break;
            }
            listLog.add(detailLog);
        }
        LogUtil.si(this.getClass(), "end getLastTenDetailInquiryInfo()");
        return listLog;
    }

    /**
     * Maps kernel codes to result text: 0 and 5 give "approval", the only text message 9999 treats
     * as success, so changing it changes which results count as approved; -29, -9 and -4 share one
     * message and any unlisted code gives "Trading terminates".
     */
    public String ProcErr(int ret) {
        LogUtil.se(this.getClass(), "in ProcErr,ret=" + ret);
        String sret;
        if ((ret == 0) || (ret == 5)) {
            sret = "approval";
        } else {
            switch (ret) {
                case -1:
                    sret = "Read card error, please use the magnetic stripe card to operate";
                    break;
                case -2:
                    sret = "IC card command error, transaction terminated";
                    break;
                case -3:
                    sret = "The IC card has been locked and the transaction terminated";
                    break;
                case -6:
                    sret = "No application is found, please use the magnetic stripe card for operation";
                    break;
                case -5:
                    sret = "Application locked";
                    break;
                case -7:
                    sret = "The transaction was cancelled and the transaction terminated";
                    break;
                case -8:
                    sret = "Timeout, trade terminates";
                    break;
                case -29:
                case -9:
                case -4:
                    LogUtil.si(this.getClass(), " %%%% 发生错误，交易终止");
                    LogUtil.si(this.getClass(), " %%%% An error occurred and the transaction terminated");
                    sret = "An error occurred and the transaction terminated";
                    break;
                case -10:
                    sret = "Trading is not acceptable";
                    break;
                case -20:
                    sret = "The record file does not exist";
                    break;
                case -19:
                    sret = "No transaction log";
                    break;
                case -11:
                    sret = "Transaction rejection";
                    break;
                case -70004:
                    sret = "The card was blacklisted";
                    break;
                case -70022:
                    sret = "The balance was insufficient and the transaction failed";
                    break;
                default:
                    sret = "Trading terminates";
                    break;
            }
        }
        return sret;
    }

    /**
     * Reads TVR and TSI (first 5 and 2 bytes) and, when the transaction is approved, wraps the
     * given Intent in OutputPBOCResult with result 0, the first 8 cryptogram bytes, the issuer
     * script and the reversal block; the issuer script must be set, since its length is read.
     */
    public void retResults(Intent ret) {

        byte[] outdata;
        outdata = mPosEmv.EmvGetTlvData(149);
        String tvr = BCDHelper.bcdToString(outdata, 0, 5);
        outdata = mPosEmv.EmvGetTlvData(155);
        String tsi = BCDHelper.bcdToString(outdata, 0, 2);
        LogUtil.si(this.getClass(), "  ### PENG ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());
        if (mApp.mCurrTran.getIcResult().equals("approval")) {
            OutputPBOCResult out = new OutputPBOCResult(ret);
            out.setResult(0);
            outdata = mPosEmv.EmvGetTlvData(40742);
            out.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
            out.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
            byte[] resevreF55 = setReverseF55();
            // The ASCII form needs two characters per byte, so a 12-byte reversal block becomes 24
            // characters.
            byte[] assciiReseF55 = new byte[resevreF55.length * 2];
            BCDASCII.fromBCDToASCII(resevreF55, 0, assciiReseF55, 0, assciiReseF55.length, true);
            out.setReversalData(new String(assciiReseF55, 0, assciiReseF55.length));
        }
    }

    /**
     * Exposes handler1 so callers can post the step codes, such as 1 to start a transaction.
     */
    public Handler getHandler() {
        return handler1;
    }

    /**
     * Pads with zeros and keeps the last two hex digits: 5 gives "05", 255 gives "ff", 256 gives
     * "00" and -1 gives "ff".
     */
    public String i2hexStr(int i) {
        String h_str = "00" + Integer.toHexString(i);
        h_str = h_str.substring(h_str.length() - 2);
        return h_str;
    }

    /**
     * Packs kernel tags into a TLV block for the listed transaction types, keeps it in field55 and
     * returns 0; any other type returns -1 and leaves field55 as it was. Common tags come first
     * with fixed value lengths, then an EC or a non-EC tail chosen by isbEcBusiness.
     */
    public int setF55_BILL() {
        LogUtil.si(this.getClass(), "setF55_BILL...");
        // Everything appended must fit in these 256 bytes; the block is trimmed to the final
        // offset below.
        byte[] buffer = new byte[256];
        int offset = 0;
        byte[] DataOut;
        int ret = 0;
        int funType = mApp.mCurrTran.getType();
        LogUtil.si(this.getClass(), "funType = " + funType);
        switch (mApp.mCurrTran.getType()) {
            case 258:
            case 259:
            case 260:
            case 261:
            case 270:
            case 274:
            case 275:
            case 276:
            case 278:
            case 279:
            case 283:
            case 287:
            case 288:
            case 289:
            case 290: {
                byte[] appCryp;
                byte[] authResCode;
                byte[] authERes;
                LogUtil.si(this.getClass(), " %%%%     mPosEmv : " + mPosEmv);
                appCryp = mPosEmv.EmvGetTlvData(40742);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x9F26[appCryp]:" + BCDHelper.hex2DebugHexString(appCryp, appCryp.length));
                    // Two-byte tags are passed as signed shorts, e.g. 0x9F26 is 40742 and 40742 -
                    // 65536 = -24794; the last argument is the count of value bytes written, 8
                    // here, and each return value becomes the next write offset.
                    offset = AppUtil.TLVAppend((short) -24794, appCryp, 0, buffer, offset, 8);
                }
                authERes = mPosEmv.EmvGetTlvData(40720);
                if (authERes != null) {
                    LogUtil.siicdata(this.getClass(), "0x9F10[IAD]:" + BCDHelper.bcdToString(authERes, 0, authERes.length));
                    offset = AppUtil.TLVAppend((short) -24816, authERes, 0, buffer, offset, authERes.length);
                }
                appCryp = mPosEmv.EmvGetTlvData(40743);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "1>>>>0x9F27[CID]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    // When the card gives no CID, one is derived from the fifth IAD byte by
                    // transCID; with neither tag the CID is left out.
                    offset = AppUtil.TLVAppend((short) -24793, appCryp, 0, buffer, offset, 1);
                } else if (authERes != null) {
                    appCryp = new byte[]{transCID(authERes[4])};
                    LogUtil.siicdata(this.getClass(), "2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) -24793, appCryp, 0, buffer, offset, 1);
                }

                appCryp = mPosEmv.EmvGetTlvData(40759);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x9F37[unpredNum]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) -24777, appCryp, 0, buffer, offset, 4);
                }

                appCryp = mPosEmv.EmvGetTlvData(40758);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x9F36[ATC]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) -24778, appCryp, 0, buffer, offset, 2);
                }

                appCryp = mPosEmv.EmvGetTlvData(149);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x95[TVR]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) 149, appCryp, 0, buffer, offset, 5);
                }
                appCryp = mPosEmv.EmvGetTlvData(154);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x9A[transDate]: " + BCDHelper.hex2DebugHexString(appCryp, appCryp.length));
                    offset = AppUtil.TLVAppend((short) 154, appCryp, 0, buffer, offset, 3);
                }

                authERes = mPosEmv.EmvGetTlvData(156);
                if (authERes != null) {
                    LogUtil.siicdata(this.getClass(), "0x9C[transType]:" + BCDHelper.bcdToString(authERes, 0, authERes.length));
                    offset = AppUtil.TLVAppend((short) 156, authERes, 0, buffer, offset, 1);
                }
                appCryp = mPosEmv.EmvGetTlvData(40706);
                // When 0x9F02 is absent that tag is left out of the block.
                if (appCryp == null) {
                    LogUtil.siicdata(this.getClass(), "0x9F02 is null");
                    DataOut = "000000".getBytes();
                } else {
                    LogUtil.siicdata(this.getClass(), "0x9F02[transAmount]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) -24830, appCryp, 0, buffer, offset, 6);
                }
                appCryp = mPosEmv.EmvGetTlvData(24362);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x5F2A[currencyCode]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) 24362, appCryp, 0, buffer, offset, 2);
                }
                appCryp = mPosEmv.EmvGetTlvData(130);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x82[appInter]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) 130, appCryp, 0, buffer, offset, 2);
                }
                appCryp = mPosEmv.EmvGetTlvData(40730);
                if (appCryp != null) {
                    LogUtil.siicdata(this.getClass(), "0x9F1A[terCounCode]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                    offset = AppUtil.TLVAppend((short) -24806, appCryp, 0, buffer, offset, 2);
                }
                appCryp = mPosEmv.EmvGetTlvData(40707);
                // A missing other amount is written as six zero bytes, so 0x9F03 is always
                // present.
                if (appCryp == null) {
                    appCryp = new byte[6];
                }
                LogUtil.siicdata(this.getClass(), "0x9F03[amountOther]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                offset = AppUtil.TLVAppend((short) -24829, appCryp, 0, buffer, offset, 6);

                appCryp = mPosEmv.EmvGetTlvData(40755);
                LogUtil.siicdata(this.getClass(), "0x9F33[terCapab]:" + BCDHelper.bcdToString(appCryp, 0, appCryp.length));
                offset = AppUtil.TLVAppend((short) -24781, appCryp, 0, buffer, offset, 3);

                // This block only logs tags when ifShowLog is on and never changes the buffer.
                if (LogUtil.ifShowLog) {
                    DataOut = mPosEmv.EmvGetTlvData(87);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x57 len:" + DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(138);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x8A:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                    }

                    DataOut = mPosEmv.EmvGetTlvData(155);
                    String tsi = null;
                    if (DataOut != null) {
                        tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "tsi:" + tsi);

                    DataOut = mPosEmv.EmvGetTlvData(40742);
                    String tc = null;
                    if (DataOut != null) {
                        tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "tc:" + tc);

                    DataOut = mPosEmv.EmvGetTlvData(132);
                    String aid = null;
                    if (DataOut != null) {
                        aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "aid:" + aid);

                    DataOut = mPosEmv.EmvGetTlvData(40758);
                    String atc = null;
                    if (DataOut != null) {
                        atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "atc:" + atc);

                    DataOut = mPosEmv.EmvGetTlvData(80);
                    String applabel = null;
                    if (DataOut != null) {
                        try {
                            applabel = new String(DataOut, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.siicdata(this.getClass(), "applabel:" + applabel);

                    DataOut = mPosEmv.EmvGetTlvData(65313);
                    String apn = null;
                    if (DataOut != null) {
                        try {
                            apn = new String(DataOut, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.siicdata(this.getClass(), "apn:" + apn);

                    DataOut = mPosEmv.EmvGetTlvData(40720);
                    String iad = null;
                    if (DataOut != null) {
                        iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "iad:" + iad);

                    DataOut = mPosEmv.EmvGetTlvData(130);
                    String aip = null;
                    if (DataOut != null) {
                        aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "aip:" + aip);

                    DataOut = mPosEmv.EmvGetTlvData(24372);
                    String csn = null;
                    if (DataOut != null) {
                        csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "csn:" + csn);

                    DataOut = mPosEmv.EmvGetTlvData(40759);
                    String unprnum = null;
                    if (DataOut != null) {
                        unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "unprnum:" + unprnum);

                    DataOut = mPosEmv.EmvGetTlvData(40756);
                    String cvmr = null;
                    if (DataOut != null) {
                        cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "cvmr:" + cvmr);

                    DataOut = mPosEmv.EmvGetTlvData(40755);
                    String termcap = null;
                    if (DataOut != null) {
                        termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                    }
                    LogUtil.siicdata(this.getClass(), "termcap:" + termcap);
                }
                // EC tail: terminal and application data follow in a fixed order, and 0x8A falls
                // back to the two ASCII bytes "Y1" when the kernel has none.
                if (mApp.mCurrTran.isbEcBusiness()) {
                    //电子现金
                    //0x9f1e
                    DataOut = mPosEmv.EmvGetTlvData(40734);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24802, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x84
                    DataOut = mPosEmv.EmvGetTlvData(132);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) 132, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x9f09
                    DataOut = mPosEmv.EmvGetTlvData(40713);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24823, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x9F41
                    DataOut = mPosEmv.EmvGetTlvData(40769);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24767, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x9F34
                    DataOut = mPosEmv.EmvGetTlvData(40756);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24780, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x9F35
                    DataOut = mPosEmv.EmvGetTlvData(40757);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24779, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x9F74
                    DataOut = mPosEmv.EmvGetTlvData(40820);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F74[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24716, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x9F63
                    DataOut = mPosEmv.EmvGetTlvData(40803);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24733, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    authResCode = mPosEmv.EmvGetTlvData(138);
                    if (authResCode != null) {
                        LogUtil.siicdata(this.getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(authResCode, 0, authResCode.length));
                        offset = AppUtil.TLVAppend((short) 138, authResCode, 0, buffer, offset, 2);
                    } else {
                        offset = AppUtil.TLVAppend((short) 138, "Y1".getBytes(), 0, buffer, offset, 2);
                    }
                } else {
                    //非电子现金
                    DataOut = mPosEmv.EmvGetTlvData(40756);
                    if(DataOut!=null) {
                        LogUtil.siicdata(this.getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24780, DataOut, 0, buffer, offset, DataOut.length);
                    }else{
                        offset = AppUtil.TLVAppend((short) -24780, new byte[3], 0, buffer, offset, 3);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(40757);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24779, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(40734);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24802, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(132);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) 132, DataOut, 0, buffer, offset, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(40713);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24823, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(40769);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24767, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    //0x91
                    DataOut = mPosEmv.EmvGetTlvData(145);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x91[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) 145, DataOut, 0, buffer, offset, DataOut.length);
                    }

                    //0x71
                    DataOut = mPosEmv.EmvGetTlvData(113);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x71[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) 113, DataOut, 0, buffer, offset, DataOut.length);
                    }

                    //0x72
                    DataOut = mPosEmv.EmvGetTlvData(114);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x72[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) 114, DataOut, 0, buffer, offset, DataOut.length);
                    }

                    DataOut = mPosEmv.EmvGetTlvData(57137);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0xDF31[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -8399, DataOut, 0, buffer, offset, DataOut.length);
                    }
                    DataOut = mPosEmv.EmvGetTlvData(40803);
                    if (DataOut != null) {
                        LogUtil.siicdata(this.getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                        offset = AppUtil.TLVAppend((short) -24733, DataOut, 0, buffer, offset, DataOut.length);
                    }
                }

                // parseF55 below only walks and logs the block; the stored field55 is this trimmed
                // copy.
                byte[] Field55 = new byte[offset];

                System.arraycopy(buffer, 0, Field55, 0, Field55.length);
                LogUtil.si(this.getClass(), "Field55: " + BCDHelper.hex2DebugHexString(Field55, Field55.length));

                parseF55(Field55);
                field55 = new FieldInfo();
                field55.isSet = true;
                field55.content = Field55;
                field55.contentLen = Field55.length;

                break;
            }
            default: {
                ret = -1;
                break;
            }
        }
        return ret;
    }

    /**
     * Each TLVParse result is used as tag, value start and value length; the walk stops on a null
     * or malformed result or when a value would run past the end, and the method always returns 0.
     */
    public int parseF55(byte[] F55_Field) {
        LogUtil.si(this.getClass(), "parseF55 ..");
        LogUtil.si(this.getClass(), "F55 len = " + F55_Field.length);
        int i = 0;
        while (i < F55_Field.length) {
            short[] tagInfo = AppUtil.TLVParse(F55_Field, i);
            if (tagInfo == null || tagInfo.length != 3) {
                break;
            }
            if (F55_Field.length < tagInfo[1] + tagInfo[2]) {
                break;
            }
            i = tagInfo[1];
            byte[] buffer = new byte[tagInfo[2]];
            System.arraycopy(F55_Field, i, buffer, 0, buffer.length);
            LogUtil.si(this.getClass(), "TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false) + "]["
                    + tagInfo[2] + "][" + StringUtil.toHexString(buffer) + "]");
            i = tagInfo[1] + tagInfo[2];
        }
        return 0;
    }

    /**
     * Bits 0x30 of the byte pick the CID: 0x90 masks to 0x10, shifts to 1 and gives 0x40; the mask
     * limits cid to 0 through 3, so only those cases are reachable.
     */
    public byte transCID(byte b9F10_5) {
        byte cid = 0;
        byte retcid = 0;
        cid = (byte) ((b9F10_5 & 0x30) >> 4);
        switch (cid) {
            case 0x00:
                retcid = 0x00;
                break;
            case 0x01:
                retcid = 0x40;
                break;
            case 0x02:
                retcid = (byte) 0x80;
                break;
            case 0x03:
                retcid = (byte) 0x20;
                break;
            default:
                break;
        }
        return retcid;
    }

    public int getOnlineResult() {
        return onlineResult;
    }

    /**
     * A value set here is overwritten when message 9000 next runs.
     */
    public void setOnlineResult(int onlineResult) {
        this.onlineResult = onlineResult;
    }

    /**
     * Builds the reversal block: the TVR is written first with 5 value bytes, then 0x9F1E and
     * 0x9F10 when present, and the result is trimmed from the 256-byte buffer to the final offset.
     */
    public byte[] setReverseF55() {
        LogUtil.si(this.getClass(), "setReverseF55 ....");
        byte[] buffer = new byte[256];
        int offset = 0;
        byte[] DataOut;

        DataOut = mPosEmv.EmvGetTlvData(149);

        offset = AppUtil.TLVAppend((short) 149, DataOut, 0, buffer, offset, 5);

        DataOut = mPosEmv.EmvGetTlvData(40734);
        if (DataOut != null) {
            offset = AppUtil.TLVAppend((short) -24802, DataOut, 0, buffer, offset, DataOut.length);
        }

        DataOut = mPosEmv.EmvGetTlvData(40720);
        if (DataOut != null) {
            offset = AppUtil.TLVAppend((short) -24816, DataOut, 0, buffer, offset, DataOut.length);
        }

        byte[] revers55 = new byte[offset];
        System.arraycopy(buffer, 0, revers55, 0, offset);
        LogUtil.si(this.getClass(), "revers55 = " + BCDHelper.hex2DebugHexString(revers55, offset));
        return revers55;
    }
}

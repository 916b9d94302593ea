/*
 * Exposes card reader control to a JavaScript bridge through one PosCardManager and one
 * PosAccessoryManager: it opens reader types and slots, starts card detection, switches between
 * opened readers and passes commands to the detected card. Most detect methods run close, open,
 * detect in that order: removeCard drops the earlier listener and closes the reader, open picks a
 * reader type with a Bundle of options, and detectCard starts the search. Overloads that take an
 * OnDetectListener register the shared one-shot listener and store the caller's listener in
 * callbacklistener, which the shared listener calls once before unregistering itself. The
 * no-argument overloads call detectCard with timeout 0 and return its code. The constructor reads
 * the RF register defaults that setRFRegister writes back after detection, and nowCardString
 * labels the last selection for the transmit logs.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.List;

/**
 * Holds one reader session at a time: there is a single shared event listener and a single
 * callbacklistener slot, so starting a new detection replaces the caller that the previous one
 * would have reported to.
 */
public class CardBinder extends BaseService {

    /**
     * Label written by the open and select methods, whether or not the call succeeded in most open
     * methods. It is read only in the log lines of the transmit methods, so it does not steer
     * which card a command goes to.
     */
    private String nowCardString = "";
    /**
     * Every method in this class acts on this one instance, so an open, detect or close in one
     * method changes the reader state seen by all the others.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();  //获取实例
    /**
     * Used only for RF register reads and writes: the constructor reads the defaults, and the
     * detect methods write tuning values and restore them.
     */
    private PosAccessoryManager security = PosAccessoryManager.getDefault();  //获取实例
    /**
     * Set by every listener-taking detect method before it calls detectCard, and read by the
     * shared listener when the reader reports. It stays null until the first such call.
     */
    private OnDetectListener callbacklistener = null;
    /**
     * Written only by isCardInster(), which also returns it; nothing else in this class reads the
     * stored value.
     */
    private boolean isCardInster = false;
    /**
     * Starts at 0xF8 and is kept if the register read fails or has no matching entry. The
     * constructor may replace it with the value paired with 0x27 under tag 0x3D, and setRFRegister
     * writes it back to group 0x3D after detection.
     */
    private int DefaultRfRegisterA = 0xF8;
    /**
     * Same as DefaultRfRegisterA, but for tag 0x3E and group 0x3E.
     */
    private int DefaultRfRegisterB = 0xF8;

    /**
     * Keeps androidContext, then runs two independent steps that each catch their own exceptions:
     * reading the RF defaults, then turning on the detect optimisation where the SDK has it. A
     * failure in either step is logged and the object is still built.
     */
    public CardBinder(Context context) {


        androidContext = context;

        // Any exception in the read or parse leaves both defaults at their last values, 0xF8
        // unless a match was already stored, and only writes the two log lines below.
        try{
            PosByteArray genRsp = new PosByteArray();
            // A null request asks for the register contents, which arrive in genRsp. A return of 0
            // is the only case that goes on to parsing.
            int ret = security.getRFRegister(null, genRsp);
            LogUtil.se(getClass(),"ret = " + ret);
            if (genRsp!=null){
                LogUtil.se(getClass(),"genRsp = " + BCDHelper.hex2DebugHexString(genRsp.buffer,genRsp.len));
            }

            // The reply is nested TLV: each outer object holds a list of inner TLV objects, and
            // only inner tags 0x3D and 0x3E are used. Their data is read as (register, value) byte
            // pairs. Example: inner tag 0x3D with data {0x26, 0x80, 0x27, 0x50} checks 0x26 at i=0
            // and skips it, then matches 0x27 at i=2, so DefaultRfRegisterA becomes 0x50.
            if (ret == 0&&genRsp.buffer!=null) {
                PosTlv posTlv = new PosTlv(genRsp.buffer);
                while (posTlv.isValidObject()) {
                    PosTlv addrTlv = new PosTlv(posTlv.getData());
                    while (addrTlv.isValidObject()) {
                        int type = addrTlv.getTag();
                        // The outer test keeps all other tags out of the switch, so unknown inner
                        // objects are skipped and the loop still advances past them.
                        if (type == 0x3D || type == 0x3E) {
                            byte[] data = addrTlv.getData();
                            switch (type) {
                                case 0x3D:
                                    for (int i = 0; i < data.length; i += 2) {
                                        // Masking with 0xFF compares the byte as unsigned, so
                                        // stored values run 0 to 255. If 0x27 occurs more than
                                        // once in one entry, the last pair wins. In an odd-length
                                        // entry whose final byte is 0x27, data[i + 1] goes past
                                        // the end; the exception is caught below and keeps any
                                        // value already stored.
                                        if ((data[i] & 0xFF) == 0x27) {
                                            DefaultRfRegisterA = (data[i + 1] & 0xFF);
                                            LogUtil.se(getClass(),"DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case 0x3E:
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == 0x27) {
                                            DefaultRfRegisterB = (data[i + 1] & 0xFF);
                                            LogUtil.se(getClass(),"DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                            }
                        }
                        // Both loops end only when isValidObject turns false, so each pass must
                        // call nextObject on its own parser.
                        addrTlv.nextObject();
                    }
                    posTlv.nextObject();
                }
            }
        }catch (Exception e){
            LogUtil.se(getClass(),"RF寄存器获取异常，使用默认值");
            LogUtil.se(getClass(),"The RF register takes exception and USES the default value");
        }
        try {
            // The reflection probe throws a checked exception when the nested class or method is
            // absent, so the catch below can handle it. Calling the method directly on such an SDK
            // would raise a NoSuchMethodError, which catch (Exception) does not catch.
            Class<?> clazz = Class.forName("com.pos.sdk.card.PosCardManager$Parameters");
                clazz.getMethod("PiccCardSetDetectOptimization", boolean.class);
                LogUtil.si(getClass(),"存在PiccCardSetDetectOptimization安全类接口");
                // Uses read, modify, write on the manager's parameters, so settings other than the
                // optimisation flag keep the values the manager already had.
                PosCardManager.Parameters mCardParams = cardManager.getParameters();
                mCardParams.PiccCardSetDetectOptimization(true);
                cardManager.setParameters(mCardParams);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(),"不存在PiccCardSetDetectOptimization接口");
        }

}

    /**
     * A one-shot bridge from PosCardManager events to callbacklistener. Success and error both
     * restore the RF defaults, unregister this listener, then call the caller. onInfo only logs
     * and keeps the registration, so the detection is still pending after an info event.
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager posCardManager, int cardType) {
            // Restores the defaults before anything else, because some detect methods (such as
            // openM1DesfireAndDetect) tune registers before detecting. setRFRegister writes only
            // register 0x27 of groups 0x3D and 0x3E.
            setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
            LogUtil.si(getClass(), "onCardDetected =  " + cardType);
            // Unregistering before the callback lets the caller start a new detection from inside
            // onSuccess, since that new call registers the listener again.
            cardManager.unregisterListener(listener);
            LogUtil.si(getClass(), "返回寻卡结果");
            LogUtil.si(getClass(), "Return find card results");
            // Goes to whichever listener the most recent listener-taking detect call stored. The
            // cardType from the SDK is passed on unchanged.
            callbacklistener.onSuccess(cardType);
        }

        @Override
        public void onError(PosCardManager posCardManager, int errorType, int errorCode) {
            setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
            LogUtil.si(getClass(), "onError =  " + errorType + " " + errorCode);
            cardManager.unregisterListener(listener);
            // errorType 1 gets the timeout message and every other value gets the general one.
            // errorType itself is passed on unchanged; errorCode appears only in the log.
            if (errorType == 1) {
                callbacklistener.onError(errorType, "Find card timeout");
            } else {
                callbacklistener.onError(errorType, "Find card error");
            }
        }

        @Override
        public void onInfo(PosCardManager posCardManager, int infoType, int infoCode) {
            LogUtil.si(getClass(), "onInfo =  " + infoType + " " + infoCode);
        }
    };

    /**
     * PSAM寻卡
     *
     * @param detectTimeout 寻卡超时
     * @param listener      寻卡监听器
     */
    @JavascriptInterface
    public void openPsamAndDetect(int detectTimeout, OnDetectListener listener) {
        // Asynchronous search on slot 1. removeCard closes the reader and unregisters the shared
        // listener first, so a detection still pending from an earlier call never reports to its
        // caller.
        LogUtil.si(getClass(), "openPsamAndDetect");
        //先关闭其他的卡
        removeCard();
        //注册回调函数
        cardManager.registerListener(this.listener);
        // The listener is registered and the callback stored before open and detectCard, so an
        // event raised while detection starts already has somewhere to go.
        this.callbacklistener = listener;
        //SAM1初始化
        Bundle param = new Bundle();
        // Open type 3 is shared by slot 0 (openCPUAndDetect), slot 1 (here) and slot 2
        // (openPsam2AndDetect). Only the icccard-slot value tells them apart.
        param.putInt("icccard-slot", 1);
        // The open result is only logged, and detection is attempted even if open failed. The
        // detectCard code below decides what happens.
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        // The result arrives later through the listener. A non-zero return is treated as a failed
        // start: the listener is removed at once and the caller's OnDetectListener is never
        // called.
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        // Set whether or not detection started.
        nowCardString = "psam1";

        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous variant: it does the same close, open and detect as the listener version, but
     * registers no listener and passes timeout 0. The RF defaults are restored straight away, and
     * the detectCard code is returned to the caller.
     */
    @JavascriptInterface
    public int openPsamAndDetect() {
        LogUtil.si(getClass(), "openPsamAndDetect");
        //先关闭其他的卡
        removeCard();
        //SAM1初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 1);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * PSAM2寻卡
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int detectTimeout, OnDetectListener listener) {
        // Same flow as openPsamAndDetect, with icccard-slot 2 and the label psam2.
        LogUtil.si(getClass(), "openPsam2AndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM2参数初始化
        Bundle param = new Bundle();
        // The slot number is the only change to the open bundle compared with the slot 1 method.
        param.putInt("icccard-slot", 2);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening  " + ok);
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam2";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous slot 2 variant. It closes, opens, detects with timeout 0, restores the RF
     * defaults and returns the detectCard code.
     */
    @JavascriptInterface
    public int openPsam2AndDetect() {
        LogUtil.si(getClass(), "openPsam2AndDetect");
        //先关闭其他的卡
        removeCard();

        //SAM2参数初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 2);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * Same as openPsamAndDetect except that the open bundle also carries icccard-baudrate 19, and
     * the label is psam138400.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400");
        //先关闭其他的卡
        removeCard();
        //注册回调函数
        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM1初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 1);
        // The value 19 goes only into the open bundle. The detect bundle below is identical to the
        // plain slot 1 method.
        param.putInt("icccard-baudrate", 19);

        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam138400";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form of openPsamAndDetectBy38400. It returns the detectCard code after restoring
     * the RF defaults.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400");
        //先关闭其他的卡
        removeCard();
        //SAM1初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 1);
        param.putInt("icccard-baudrate", 19);

        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * PSAM2寻卡
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int detectTimeout, OnDetectListener listener) {
        // Slot 2 with icccard-baudrate 19 in the open bundle. The listener handling and the
        // unregister on a failed start match the other listener-taking detect methods.
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM2参数初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 2);
        // This key is the only difference from openPsam2AndDetect's open bundle.
        param.putInt("icccard-baudrate", 19);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam238400";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous slot 2 variant with the baudrate key. It returns the detectCard code after
     * restoring the RF defaults.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400");
        //先关闭其他的卡
        removeCard();

        //SAM2参数初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 2);
        param.putInt("icccard-baudrate", 19);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * M1寻卡，
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openM1AndDetect(int detectTimeout, OnDetectListener listener) {
        // Opens reader type 11 and searches with picccard-mode 0x6d. One Bundle serves both calls.
        LogUtil.si(getClass(), "openM1AndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //M1参数初始化
        Bundle param = new Bundle();
        // The bundle is still empty here. picccard-mode is added only after open returns, so only
        // detectCard sees it.
        int ok = cardManager.open(11, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //M1寻卡
        param.putInt("picccard-mode", 0x6d);
        // The non-zero-start rule from the other listener methods applies: the listener is removed
        // and the caller is not notified.
        ok = cardManager.detectCard(param, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form. It passes null rather than an empty Bundle to open, and the detect bundle
     * carries only picccard-mode 0x6d.
     */
    @JavascriptInterface
    public int openM1AndDetect() {
        LogUtil.si(getClass(), "openM1AndDetect");
        //先关闭其他的卡
        removeCard();

        //M1参数初始化
        Bundle param = new Bundle();
        // The open result is overwritten by the detectCard result below. Only the log shows it.
        int ok = cardManager.open(11, null);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //M1寻卡
        param.putInt("picccard-mode", 0x6d);
        ok = cardManager.detectCard(param, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * M1_DESFIRE寻卡
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openM1DesfireAndDetect(int detectTimeout, OnDetectListener listener) {
        // Opens type 3 without a slot key, writes one RF register, then detects with picccard-mode
        // given as the string "m" rather than an int. The label is the same M1 as openM1AndDetect.
        LogUtil.si(getClass(), "openM1AndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //M1参数初始化
        Bundle param = new Bundle();
        int ok = cardManager.open(3, param);
        // This group 0x3F write happens after open and before detection. setRFRegister touches
        // only groups 0x3D and 0x3E, so the restore in the shared listener leaves this value in
        // place.
        security.setRFRegister(0x3f,0,8);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //M1_DESFIRE寻卡
        param.putString("picccard-mode", "m");
        // The same Bundle given to open is reused here, with the mode key added after open
        // returned.
        ok = cardManager.detectCard(param, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form: open(3, null), the same group 0x3F write, detect with mode "m" and timeout
     * 0, then restore of the 0x3D and 0x3E defaults. It returns the detectCard code.
     */
    @JavascriptInterface
    public int openM1DesfireAndDetect() {
        LogUtil.si(getClass(), "openM1AndDetect");
        //先关闭其他的卡
        removeCard();

        //M1参数初始化
        Bundle param = new Bundle();
        int ok = cardManager.open(3, null);
        security.setRFRegister(0x3f,0,8);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //M1_DESFIRE寻卡
        param.putString("picccard-mode", "m");
        ok = cardManager.detectCard(param, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * Slot 0 of open type 3, searched with the string mode "a,b,m" and reset-after-detect 0. The
     * result goes to the listener; a non-zero start unregisters it.
     */
    @JavascriptInterface
    public void openCPUAndDetect(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openCPUAndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //CPU参数初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 0);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        // Here picccard-mode is a comma-separated string, while the PSAM methods put the int 0
        // under the same key. The two value types are not interchangeable in the Bundle.
        param2.putString("picccard-mode", "a,b,m");
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Opens reader type 7 with an empty bundle and searches with mode "a,b,m". Unlike
     * openCPUAndDetect it sets no slot and no reset-after-detect key, but it uses the same cpu
     * label.
     */
    @JavascriptInterface
    public void openAllAndDetect(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openCPUAndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        Bundle param = new Bundle();
        // Type 7 appears only here. Its result is logged and then replaced by the detectCard code.
        int ok = cardManager.open(7, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putString("picccard-mode", "a,b,m");
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous slot 0 search with timeout 0. Unlike the other no-argument detect methods it
     * leaves nowCardString as it was, so transmit logs keep the previous label.
     */
    @JavascriptInterface
    public int openCPUAndDetect() {
        LogUtil.si(getClass(), "openCPUAndDetect2");
        //先关闭其他的卡
        removeCard();

        //CPU参数初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 0);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putString("picccard-mode", "a,b,m");
        ok = cardManager.detectCard(param2, 0);
        // Restores the RF defaults before returning the detectCard code.
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;

    }

    /**
     * Runs on the calling thread and does not use the shared listener. After open, it retunes the
     * RF registers and sends the first command once, then repeats the second command until it
     * succeeds or detectTimeout runs out. The loop has no pause between attempts, so the caller is
     * blocked for up to detectTimeout. The saved RF defaults are set again before it reports.
     */
    @JavascriptInterface
    public void openIDCardAndDetect(int detectTimeout, OnDetectListener listener) {
        // The earlier card is closed here, which also unregisters the shared listener, since this
        // method reports straight to its own listener argument.
        LogUtil.si(getClass(), "openIDCardAndDetect");
        //先关闭其他的卡
        removeCard();

        Bundle param = new Bundle();
        Bundle param2 = new Bundle();
        param2.putInt("picccard-mode", 0x1); // 单找身份证模式
        // Open type 2 is also used by openVicc. When it fails, onError gets -1 with the open code
        // appended, and no RF register has been touched yet.
        int ok = cardManager.open(2, param);
        if (ok != 0) {
            listener.onError(-1, "The read card module opens failure！" + ok);
        } else {
            // Three register writes come before the first command. Only register 0x27 of groups
            // 0x3D and 0x3E is restored later, so the writes to register 0x26 and to group 0x3F
            // remain after this method returns.
            security.setRFRegister(0x3e,0x26,0x80);
            security.setRFRegister(0x3e,0x27,0x00);
            security.setRFRegister(0x3f,0x00,0x100);
            PosByteArray req = new PosByteArray();
            byte[] sendcmd = BCDHelper.stringToBcd("610400019E10620400019E106301026601096704000002006801356901206A0101",
                    "610400019E10620400019E106301026601096704000002006801356901206A0101".length());

           LogUtil.si(getClass(), "第一条指令为 " + BCDHelper.hex2DebugHexString(sendcmd, sendcmd.length));
            LogUtil.si(getClass(), "The first instruction is " + BCDHelper.hex2DebugHexString(sendcmd, sendcmd.length));
            // req is shared by all three commands, and each transmit overwrites it. The logs right
            // after each call therefore show only that command's reply.
            ok = cardManager.PiccCardTransmitCmd(sendcmd, req);
            LogUtil.si(getClass(), "第一条指令值" + ok);
            LogUtil.si(getClass(), "The first instruction value " + ok);
            LogUtil.si(getClass(), "第一条指令返回长度 " + req.len);
            LogUtil.si(getClass(), "The first instruction returns the length " + req.len);
            LogUtil.si(getClass(), "第一条指令返回 " + BCDHelper.bcdToString(req.buffer, 0, req.len));
            LogUtil.si(getClass(), "The first directive returns " + BCDHelper.bcdToString(req.buffer, 0, req.len));
            if (ok == 0) {
                // The clock starts only after the first command succeeds, so detectTimeout bounds
                // the polling loop and not the open or the first command.
                long startTime = System.currentTimeMillis();
                while (true) {
                    // The same command bytes are rebuilt on every pass. Each iteration is exactly
                    // one attempt with no delay.
                    byte[] sendcmd2 = BCDHelper.stringToBcd("6403050000", "6403050000".length());
                    ok = cardManager.PiccCardTransmitCmd(sendcmd2, req);
                    LogUtil.si(getClass(), "第二条指令值" + ok);
                    LogUtil.si(getClass(), "The second instruction value " + ok);
                    LogUtil.si(getClass(), "The second instruction returns " + BCDHelper.bcdToString(req.buffer, 0, req.len));
                    // After the second command succeeds, the third is sent exactly once. If that
                    // third command fails, the error is reported to the listener.
                    if (ok == 0) {
                        byte[] sendcmd3 = BCDHelper.stringToBcd("64091D0000000000080108",
                                "64091D0000000000080108".length());
                        ok = cardManager.PiccCardTransmitCmd(sendcmd3, req);
                        LogUtil.si(getClass(), "第三条指令值" + ok);
                        LogUtil.si(getClass(), "The third instruction value " + ok);
                        LogUtil.si(getClass(), "第三条指令返回 " + BCDHelper.bcdToString(req.buffer, 0, req.len));
                        LogUtil.si(getClass(), "The third instruction returns " + BCDHelper.bcdToString(req.buffer, 0, req.len));
                        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
                        if (ok == 0) {
                            listener.onSuccess(2);
                        } else {
                            listener.onError(-1, "Identity card search failed!" + ok);
                        }
                        return;
                    }
                    // Checked only after a failed second command, so a success on the last attempt
                    // before the deadline is still reported as success.
                    if (AppTools.isTimeout(startTime, detectTimeout)) {
                        LogUtil.si(getClass(), "searchCard brgin timeout:");
                        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
                        listener.onError(-4, "Identity card finder time out!");
                        return;
                    }
                }

            } else {
                // The first command failed, so the loop never runs. The defaults are restored and
                // onError gets -1 with the failing code.
                setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
                listener.onError(-1, "Identity card search failed!" + ok);
            }
        }
    }

    /**
     * First half of the ID card sequence for callers that poll themselves. It closes, opens type
     * 2, writes the same three registers and sends the first command once. It returns -1 if open
     * fails, otherwise the first command's code, and leaves polling to DetectIdCard.
     */
    @JavascriptInterface
    public int openIDCardAndDetect() {
        LogUtil.si(getClass(), "openIDCardAndDetect");
        int result = 0;
        //先关闭其他的卡
        removeCard();

        Bundle param = new Bundle();
        Bundle param2 = new Bundle();
        param2.putInt("picccard-mode", 0x1); // 单找身份证模式
        int ok = cardManager.open(2, param);
        if (ok != 0) {
            result = -1;
        } else {
            // Unlike the other no-argument detect methods, this one does not call setRFRegister,
            // so all three tuning writes are still in effect when it returns.
            security.setRFRegister(0x3e,0x26,0x80);
            security.setRFRegister(0x3e,0x27,0x00);
            security.setRFRegister(0x3f,0x00,0x100);
            PosByteArray req = new PosByteArray();
            byte[] sendcmd = BCDHelper.stringToBcd("610400019E10620400019E106301026601096704000002006801356901206A0101",
                    "610400019E10620400019E106301026601096704000002006801356901206A0101".length());

            LogUtil.si(getClass(), "第一条指令为 " + BCDHelper.hex2DebugHexString(sendcmd, sendcmd.length));
            LogUtil.si(getClass(), "The first instruction is  " + BCDHelper.hex2DebugHexString(sendcmd, sendcmd.length));
            ok = cardManager.PiccCardTransmitCmd(sendcmd, req);
            LogUtil.si(getClass(), "第一条指令值" + ok);
            LogUtil.si(getClass(), "The first instruction value is " + ok);
            LogUtil.si(getClass(), "第一条指令返回长度 " + req.len);
            LogUtil.si(getClass(), "The first instruction returns the length " + req.len);
            LogUtil.si(getClass(), "第一条指令返回 " + BCDHelper.bcdToString(req.buffer, 0, req.len));
            LogUtil.si(getClass(), "The first instruction to return " + BCDHelper.bcdToString(req.buffer, 0, req.len));
            // 0 means the first command succeeded and DetectIdCard may be polled next.
            result = ok;
        }
        return result;
    }

    /**
     * One polling attempt after openIDCardAndDetect(). It sends the second command, and only if
     * that returns 0, the third. It returns 2 on full success, the same value the listener variant
     * passes to onSuccess, and -1 for any failure; the caller owns the retry loop and any timeout.
     */
    @JavascriptInterface
    public int DetectIdCard() {
        LogUtil.si(getClass(), "DetectIdCard");
        int ok;
        PosByteArray req = new PosByteArray();
        byte[] sendcmd2 = BCDHelper.stringToBcd("6403050000", "6403050000".length());
        ok = cardManager.PiccCardTransmitCmd(sendcmd2, req);
        LogUtil.si(getClass(), "第二条指令值" + ok);
        LogUtil.si(getClass(), "The second instruction value " + ok);
        LogUtil.si(getClass(), "The second instruction returns " + BCDHelper.bcdToString(req.buffer, 0, req.len));
        // Any non-zero code from either command is folded into -1, so callers cannot tell which
        // step failed.
        if (ok == 0) {
            byte[] sendcmd3 = BCDHelper.stringToBcd("64091D0000000000080108", "64091D0000000000080108".length());
            ok = cardManager.PiccCardTransmitCmd(sendcmd3, req);
            LogUtil.si(getClass(), "第三条指令值" + ok);
            LogUtil.si(getClass(), "The third instruction value " + ok);
            LogUtil.si(getClass(), "第三条指令返回 " + BCDHelper.bcdToString(req.buffer, 0, req.len));
            LogUtil.si(getClass(), "The third instruction returns " + BCDHelper.bcdToString(req.buffer, 0, req.len));
            if (ok == 0) {
                return 2;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }




    /**
     * Sends one fixed command and returns the response buffer on code 0, or null otherwise. It has
     * no JavascriptInterface annotation, so it is callable only from Java.
     */
    public byte[] getIdCardUid() {
        PosByteArray req = new PosByteArray();
        int ok;
        byte[] sendcmd2 = BCDHelper.stringToBcd("64050036000008", "64050036000008".length());
        ok = cardManager.PiccCardTransmitCmd(sendcmd2, req);
        if(ok == 0){
            return req.buffer;
        }else {
            return null;
        }
    }

    /**
     * M1寻卡，
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openM1_MagAndDetect(int detectTimeout, OnDetectListener listener) {
        // Opens type 6 with magcard-fetch-data-type 1 and then searches with picccard-mode 0x6d,
        // so the magnetic and contactless options are set by different calls. The label is M1mag.
        LogUtil.si(getClass(), "openM1_MagAndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //M1参数初始化
        Bundle param = new Bundle();
        // This key is in the open bundle only. The detect bundle below is a separate object that
        // carries just the mode.
        param.putInt("magcard-fetch-data-type", 1);
        int ok = cardManager.open(6, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //M1寻卡
        Bundle param1 = new Bundle();
        param1.putInt("picccard-mode", 0x6d);
        ok = cardManager.detectCard(param1, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1mag";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }

    }

    /**
     * Synchronous form: same open and detect bundles, timeout 0, RF restore, and the detectCard
     * code returned.
     */
    @JavascriptInterface
    public int openM1_MagAndDetect() {
        LogUtil.si(getClass(), "openM1_MagAndDetect");
        //先关闭其他的卡
        removeCard();

        //M1参数初始化
        Bundle param = new Bundle();
        param.putInt("magcard-fetch-data-type", 1);
        int ok = cardManager.open(6, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //M1寻卡
        Bundle param1 = new Bundle();
        param1.putInt("picccard-mode", 0x6d);
        ok = cardManager.detectCard(param1, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * PSAM寻卡
     *
     * @param detectTimeout 寻卡超时
     * @param listener      寻卡监听器
     */
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        // Detects without removeCard or open, so it relies on a reader already opened or switched
        // by an earlier call. The earlier listener is not unregistered first, but registerListener
        // is called with the same shared object and callbacklistener is replaced.
        LogUtil.si(getClass(), "openPsamAndDetectNotCloseOtherCard");
        //注册回调函数
        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam1";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous detect on whatever reader is currently open. Timeout 0, RF restore, and the
     * detectCard code returned.
     */
    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsamAndDetectNotCloseOtherCard");
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * PSAM2寻卡
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        // The detect bundle is identical to openPsamAndDetectNotCloseOtherCard's and only the
        // label differs, so the slot searched comes from the earlier open or select call.
        LogUtil.si(getClass(), "openPsam2AndDetectNotCloseOtherCard");

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam2";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Same request as openPsamAndDetectNotCloseOtherCard(), labelled psam2.
     */
    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsam2AndDetectNotCloseOtherCard");
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * Despite the name, no baudrate key is sent: the bundle matches the plain slot 1 variant. Any
     * baudrate has to come from an earlier open or selectPsamBy38400.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        //注册回调函数
        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam138400";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Same request as the non-baudrate NotCloseOtherCard method; only the psam138400 label
     * differs.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");

        //SAM1寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * PSAM2寻卡
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        // The bundle has no slot or baudrate key, so this behaves like the other NotCloseOtherCard
        // PSAM detects, with the label psam238400.
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam238400";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form with the same request as the other PSAM NotCloseOtherCard methods. It
     * returns the detectCard code after the RF restore.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");

        //SAM2寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        int ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * M1寻卡，
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        // Does call open, with type 3 and an empty bundle, but skips removeCard, so the reader is
        // reopened without being closed first.
        LogUtil.si(getClass(), "openM1AndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //M1参数初始化
        Bundle param = new Bundle();
        // The open code is neither logged nor checked. It is overwritten by the detectCard result
        // on the next call.
        int ok = cardManager.open(3, param);
        //M1寻卡
        Bundle param1 = new Bundle();
        param1.putInt("picccard-mode", 0x6d);
        ok = cardManager.detectCard(param1, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Neither closes nor opens. Unlike the listener form, it adds reset-after-detect 0 to the mode
     * 0x6d bundle.
     */
    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openM1AndDetectNotCloseOtherCard");
        //M1寻卡
        Bundle param1 = new Bundle();
        param1.putInt("picccard-mode", 0x6d);
        param1.putInt("icccard-reset-after-detect", 0);
        int ok = cardManager.detectCard(param1, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * Detects on the current reader with only reset-after-detect 0. Leaving out picccard-mode
     * means the search options are whatever the reader uses when that key is absent.
     */
    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openIccAndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        int ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form with the same single-key bundle, timeout 0 and an RF restore.
     */
    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openIccAndDetectNotCloseOtherCard");
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        int ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;

    }

    /**
     * Detects on the current reader with picccard-mode 0 and no reset key, the reverse of
     * openIccAndDetectNotCloseOtherCard.
     */
    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPiccAndDetectNotCloseOtherCard");
        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("picccard-mode", 0x0);
        int ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form with the same bundle, returning the detectCard code after the RF restore.
     */
    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPiccAndDetectNotCloseOtherCard");
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("picccard-mode", 0x0);
        int ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    /**
     * M1寻卡，
     * @param detectTimeout 寻卡超时
     * @param listener 寻卡监听器
     */
    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int detectTimeout, OnDetectListener listener) {
        // Only detectCard runs, so the magcard-fetch-data-type setting applied by
        // openM1_MagAndDetect's open is not sent again here.
        LogUtil.si(getClass(), "openM1_MagAndDetectNotCloseOtherCard");

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;

        //M1寻卡
        Bundle param1 = new Bundle();
        param1.putInt("picccard-mode", 0x6d);
        int ok = cardManager.detectCard(param1, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1mag";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Synchronous form of the same mode 0x6d detect on the current reader.
     */
    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openM1_MagAndDetectNotCloseOtherCard");

        //M1寻卡
        Bundle param1 = new Bundle();
        param1.putInt("picccard-mode", 0x6d);
        int ok = cardManager.detectCard(param1, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ok;
    }

    //选中磁条
    @JavascriptInterface
    public boolean selectMag() {
        LogUtil.si(getClass(), "selectMag");
        boolean isOk = false;
        Bundle param = new Bundle();
        // Switches to reader 4 without closing others. nowCardString changes only when switchCard
        // returns 0.
        int ok = cardManager.switchCard(4, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "mag";
        } else {
            isOk = false;
        }
        return isOk;
    }

    //选中picc
    @JavascriptInterface
    public boolean selectPicc() {
        LogUtil.si(getClass(), "selectPicc");
        boolean isOk = false;
        Bundle param = new Bundle();
        // Reader number 3, the type that open also uses for slots 0 to 2 in the detect methods.
        int ok = cardManager.switchCard(3, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "cpupicc";
        } else {
            isOk = false;
        }
        return isOk;
    }

    //选中CPU
    @JavascriptInterface
    public boolean selectCpu() {
        // Switches to reader 0. There is no else branch because isOk already starts false, so a
        // non-zero code returns false and leaves the label unchanged.
        LogUtil.si(getClass(), "selectCpu");
        boolean isOk = false;
        Bundle param = new Bundle();
        int ok = cardManager.switchCard(0, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "cpu";
        }
        return isOk;
    }

    //选中PSAM
    @JavascriptInterface
    public boolean selectPsam() {
        // Reader 1 with an empty bundle, so no baudrate key is sent.
        LogUtil.si(getClass(), "selectPsam");
        boolean isOk;
        Bundle param = new Bundle();
        int ok = cardManager.switchCard(1, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "psam1";
        } else {
            isOk = false;
        }
        return isOk;
    }

    /**
     * Like selectPsam, but the switch bundle carries icccard-baudrate 19, matching the open bundle
     * of openPsamAndDetectBy38400.
     */
    @JavascriptInterface
    public boolean selectPsamBy38400() {
        LogUtil.si(getClass(), "selectPsamBy38400");
        boolean isOk;
        Bundle param = new Bundle();
        param.putInt("icccard-baudrate", 19);
        int ok = cardManager.switchCard(1, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "psam138400";
        } else {
            isOk = false;
        }
        return isOk;
    }

    //选中PSAM2
    @JavascriptInterface
    public boolean selectPsam2() {
        // Reader 2 with an empty bundle. The label is updated only on success.
        LogUtil.si(getClass(), "selectPsam2");
        boolean isOk=false;
        Bundle param = new Bundle();
        int ok = cardManager.switchCard(2, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "psam2";
        } else {
            isOk = false;
        }
        return isOk;
    }

    /**
     * Reader 2 with icccard-baudrate 19, the switch counterpart of openPsam2AndDetectBy38400.
     */
    @JavascriptInterface
    public boolean selectPsam2By38400() {
        LogUtil.si(getClass(), "selectPsam2By38400");
        boolean isOk = false;

        Bundle param = new Bundle();
        param.putInt("icccard-baudrate", 19);
        int ok = cardManager.switchCard(2, param);
        if (ok == 0) {
            isOk = true;
            nowCardString = "psam238400";
        } else {
            isOk = false;
        }
        return isOk;
    }

    /**
     * Sends to whichever card the reader currently has selected; nowCardString only shows up in
     * the log. The callback runs on the calling thread before this method returns. On success it
     * gets the whole response object and only the buffer of the status word.
     */
    @JavascriptInterface
    public void transmitApduToCard(byte[] sendcmd, OnApduCmdListener callback) {
        PosByteArray rsp = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        // The length comes from the array itself, so a null sendcmd throws NullPointerException
        // here, after the log line.
        int ok = cardManager.transmitApduToCard(sendcmd, sendcmd.length, rsp, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ok);
        if (ok == 0) {
            callback.onSuccess(rsp, sw.buffer);
        } else {
            callback.onError();
        }
    }

    /**
     * Returns response and status word wrapped in ApduResult, or null for any non-zero code.
     * EmvGetData relies on that null.
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] sendcmd) {
        PosByteArray rsp = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ok = cardManager.transmitApduToCard(sendcmd, sendcmd.length, rsp, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ok);
        if (ok == 0) {
            return new ApduResult(rsp, sw);
        } else {
            return null;
        }
    }



    /**
     * Reads one data object by tag from the selected card. It returns null when the transmit
     * fails, otherwise the value bytes taken from the response.
     */
    public byte[] EmvGetData(int Tag) {
        byte[] ret = null;
        // Class byte 0x80 and instruction 0xCA, then the tag's two low bytes high first. Example:
        // Tag 0x1234 gives {0x80, 0xCA, 0x12, 0x34}. Bits above 16 are dropped by the casts, so
        // 0x12345 sends 0x23, 0x45.
        byte[] cmdApdu = new byte[] {(byte) 0x80, (byte) 0xca,
                (byte) (Tag >> 8), (byte) Tag};
        LogUtil.se(getClass(),"[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdApdu,cmdApdu.length));
        ApduResult apduResult = transmitApduToCard(cmdApdu);
        if(apduResult != null){
            LogUtil.se(getClass(),"[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer,apduResult.getRep().len));
            // The response is read as a two-byte tag, one length byte at index 2, then the value.
            // Example: response 12 34 02 AB CD gives length 2, and bytes 3 to 4 are copied,
            // returning {0xAB, 0xCD}.
            ret = new byte[apduResult.getRep().buffer[2]];
            System.arraycopy(apduResult.getRep().buffer,3,ret,0,apduResult.getRep().buffer[2]);
        }
        return ret;
    }



    /**
     * Passes through to the manager, which fills the caller's list. The return is the SDK code.
     */
    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardinfo) {
        return cardManager.getCardInfoList(cardinfo);
    }

    /**
     * Fills key with the info for the given cardType and returns the SDK code.
     */
    @JavascriptInterface
    public int getCardInfo(int cardType, PosCardInfo key) {
        return cardManager.getCardInfo(cardType, key);
    }

    /**
     * Fills sidInfo through SidCardGetSidInfo and returns its code unchanged.
     */
    @JavascriptInterface
    public int getIdCardInfo(PosByteArray sidInfo) {
        return cardManager.SidCardGetSidInfo(sidInfo);
    }

    /**
     * Uses the SidCard command path, which has no separate status word, so onSuccess always gets
     * null as its second argument.
     */
    @JavascriptInterface
    public void transmitApduToIdCard(byte[] sendcmd, OnApduCmdListener callback) {
        PosByteArray rsp = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ok = cardManager.SidCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "transmitApduToIdCard = " + ok);
        if (ok == 0) {
            callback.onSuccess(rsp, null);
        } else {
            callback.onError();
        }
    }

    /**
     * Returns the response object on code 0, otherwise null.
     */
    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] sendcmd) {
        PosByteArray rsp = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ok = cardManager.SidCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "transmitApduToIdCard = " + ok);
        if (ok == 0) {
            return rsp;
        }
        return null;
    }

    /**
     * Direct pass-through. The key and uid arrays go to the SDK as given, and the result code is
     * returned unchanged.
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int keyType, int blkNo, byte[] pwd, byte[] uid) {
        return cardManager.M1CardKeyAuth(keyType, blkNo, pwd, uid);
    }

    /**
     * blkData is filled by the SDK. The return value is its code.
     */
    @JavascriptInterface
    public int M1CardReadBlock(int blkNo, PosByteArray blkData) {
        int ret = cardManager.M1CardReadBlock(blkNo, blkData);
        return ret;
    }

    /**
     * Writes blkData to block blkNo and returns the SDK code.
     */
    @JavascriptInterface
    public int M1CardWriteBlock(int blkNo, byte[] blkData) {
        return cardManager.M1CardWriteBlock(blkNo, blkData);
    }

    /**
     * All four values go straight to M1CardOperateBlock. This class gives cmd no meaning of its
     * own.
     */
    @JavascriptInterface
    public int M1CardOperateBlock(int cmd, int blkno, int value, int updateBlkno) {
        int ok = cardManager.M1CardOperateBlock(cmd, blkno, value, updateBlkno);
        return ok;
    }

    /**
     * Closes the current reader, registers the shared listener, stores the callback and opens type
     * 2. No detectCard call follows, and the open code is only logged.
     */
    @JavascriptInterface
    public void openVicc(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openVicc");
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //初始化
        Bundle param = new Bundle();
        int ok = cardManager.open(2, param);
        LogUtil.si(getClass(), "open VICC " + ok);
        nowCardString = "Iso15693";

    }

    /**
     * One exchange: slot, command and response go straight through ViccCardTransmitCmd. The
     * callback runs before return, with the response on code 0 and onError otherwise.
     */
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int slot, byte[] sendcmd, OnViccTransmitListener callback) {
        PosByteArray rsp = new PosByteArray();
        int ok = cardManager.ViccCardTransmitCmd(slot, sendcmd, rsp);
        LogUtil.si(getClass(), "DetectISO15963CardAndTransmit = " + ok);
        if (ok == 0) {
            callback.onSuccess(rsp);
        } else {
            callback.onError();
        }
    }

    /**
     * Opens type 8 and detects with an empty bundle, so the reader's own defaults apply to the
     * search. A non-zero start unregisters the listener, as in the other detect methods.
     */
    @JavascriptInterface
    public void openMemoryAndDetect(int detectTimeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openMemoryAndDetect");
        //先关闭其他的卡
        removeCard();

        cardManager.registerListener(this.listener);
        this.callbacklistener = listener;
        //Memory参数初始化
        Bundle param = new Bundle();
        // The open code is logged only; detection runs either way.
        int ok = cardManager.open(8, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //Memory寻卡
        Bundle param2 = new Bundle();
        ok = cardManager.detectCard(param2, detectTimeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "Memory";
        if (ok != 0) {
            cardManager.unregisterListener(this.listener);
        }
    }

    /**
     * Uses MemoryCardTransmitCmd. Like the ID card path there is no status word, so onSuccess gets
     * null as its second argument.
     */
    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] sendcmd, OnApduCmdListener callback) {
        PosByteArray rsp = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "transmitApduToMemoryCard = " + ok);
        if (ok == 0) {
            callback.onSuccess(rsp, null);
        } else {
            callback.onError();
        }
    }

    /**
     * Returns the response on code 0, otherwise null.
     */
    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] sendcmd) {
        PosByteArray rsp = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "transmitApduToMemoryCard = " + ok);
        if (ok == 0) {
            return rsp;
        }
        return null;
    }

    /**
     * Builds a TLV command in a 1024-byte scratch buffer: tag 0x10 with 0x07, tag 0x11 with 0x04,
     * then tag 0x17 with the pwd bytes. It trims the buffer to the written length and sends it. It
     * returns true only on code 0; the response contents are not examined.
     */
    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] pwd) throws Exception {
        LogUtil.si(getClass(), "VerifyMemory4442 :" + BCDHelper.hex2DebugHexString(pwd,pwd.length));
        PosByteArray rsp = new PosByteArray();
        byte[] cmd = new byte[1024];
        int tlvlen = 0;

        byte[] temp = new byte[] {0x07};//卡片类型
        // TLVAppend writes at offset tlvlen and its return value is reassigned to tlvlen, so each
        // call appends after the previous one. The order of the three calls is the order of tags
        // on the wire.
        tlvlen = AppUtil.TLVAppend((short) 0x10, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {0x04};//命令类型
        tlvlen = AppUtil.TLVAppend((short) 0x11, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[pwd.length];
        System.arraycopy(pwd, 0, temp, 0, pwd.length);//命令数据
        tlvlen = AppUtil.TLVAppend((short) 0x17, temp, 0, cmd, tlvlen, temp.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd,tlvlen));
        // Only the first tlvlen bytes are sent. The rest of the 1024-byte buffer never reaches the
        // card.
        byte[] sendcmd = new byte[tlvlen];
        System.arraycopy(cmd, 0, sendcmd, 0, tlvlen);

        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ok);
        // Returns true for code 0 and false for any other code.
        if (ok == 0) {
            return true;
        }
        return false;
    }
    /**
     * Same TLV layout as VerifyMemory4442 but with command byte 0x05 under tag 0x11, and pwd as
     * the tag 0x17 data.
     */
    @JavascriptInterface
    public boolean updateMemory4442(byte[] pwd) {
        LogUtil.si(getClass(), "updateMemory4442 :" + BCDHelper.hex2DebugHexString(pwd,pwd.length));
        PosByteArray rsp = new PosByteArray();
        byte[] cmd = new byte[1024];
        int tlvlen = 0;

        byte[] temp = new byte[] {0x07};//卡片类型
        tlvlen = AppUtil.TLVAppend((short) 0x10, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {0x05};//命令类型
        tlvlen = AppUtil.TLVAppend((short) 0x11, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[pwd.length];
        System.arraycopy(pwd, 0, temp, 0, pwd.length);//命令数据
        tlvlen = AppUtil.TLVAppend((short) 0x17, temp, 0, cmd, tlvlen, temp.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd,tlvlen));
        byte[] sendcmd = new byte[tlvlen];
        System.arraycopy(cmd, 0, sendcmd, 0, tlvlen);

        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ok);
        if (ok == 0) {
            return true;
        }
        return false;
    }
    /**
     * Read command with tags 0x10, 0x11 (0x02), 0x12 area, 0x15 start offset and 0x16 length, each
     * a single byte. It returns the response buffer on code 0 and null otherwise.
     */
    @JavascriptInterface
    public byte[] readMemory4442(int readoffset, int len, int area) {
        LogUtil.si(getClass(), "readMemory4442  readoffset:" + readoffset + " len:" + len + " area:" + area);
        // Rejects 256 and above, so accepted lengths fit in one byte. A negative len passes this
        // check and is cast below: -1 is sent as 0xFF.
        if (len >= 0x100) {
            LogUtil.si(getClass(), "ReadMemory4442 error，Read the data length can't more than 256 bytes");
            return null;
        }
        PosByteArray rsp = new PosByteArray();
        byte[] cmd = new byte[1024];
        int tlvlen = 0;
        byte[] temp = new byte[] {0x07};//卡片类型
        tlvlen = AppUtil.TLVAppend((short) 0x10, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {0x02};//命令类型
        tlvlen = AppUtil.TLVAppend((short) 0x11, temp, 0, cmd, tlvlen, temp.length);

        // area and readoffset are cast to byte, so values above 255 wrap. Example: readoffset
        // 0x120 is sent as 0x20.
        temp = new byte[] {(byte) area};//操作区域
        tlvlen = AppUtil.TLVAppend((short) 0x12, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {(byte) readoffset};//开始地址
        tlvlen = AppUtil.TLVAppend((short) 0x15, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {(byte) len};//读取长度
        tlvlen = AppUtil.TLVAppend((short) 0x16, temp, 0, cmd, tlvlen, temp.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd,tlvlen));
        byte[] sendcmd = new byte[tlvlen];
        System.arraycopy(cmd, 0, sendcmd, 0, tlvlen);

        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ok);
        if (ok == 0) {
            // The whole response buffer is returned as is.
            return rsp.buffer;
        }
        return null;
    }
    /**
     * Write command: tags 0x10, 0x11 (0x03), 0x12 area, 0x15 offset, then the data under 0x17. It
     * returns true only for code 0.
     */
    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset, byte[] data, int area) {
        LogUtil.si(getClass(), "writeMemory4442  writeoffset:"+writeoffset+" area:"+area+" writedata:"+BCDHelper.hex2DebugHexString(data,data.length));
        // Data of 256 bytes or more is refused before anything is sent. A null data array has
        // already thrown NullPointerException in the log line above.
        if (data.length  >= 0x100) {
            LogUtil.si(getClass(), "readMemory4442出错，写数据长度不能超过256字节");
            LogUtil.si(getClass(), "readMemory4442 error，Write data length can't more than 256 bytes");
            return false;
        }
        PosByteArray rsp = new PosByteArray();
        byte[] cmd = new byte[1024];
        int tlvlen = 0;
        byte[] temp = new byte[] {0x07};//卡片类型
        tlvlen = AppUtil.TLVAppend((short) 0x10, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {0x03};//命令类型
        tlvlen = AppUtil.TLVAppend((short) 0x11, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {(byte) area};//操作区域
        tlvlen = AppUtil.TLVAppend((short) 0x12, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {(byte) writeoffset};//开始地址
        tlvlen = AppUtil.TLVAppend((short) 0x15, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[data.length];
        System.arraycopy(data, 0, temp, 0, data.length);//写数据
        tlvlen = AppUtil.TLVAppend((short) 0x17, temp, 0, cmd, tlvlen, temp.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd,tlvlen));
        byte[] sendcmd = new byte[tlvlen];
        System.arraycopy(cmd, 0, sendcmd, 0, tlvlen);

        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ok);
        if (ok == 0) {
            return true;
        }
        return false;
    }
    /**
     * Sends only the card type and command byte 0x06. On success it returns the first response
     * byte as a signed int: 0x03 gives 3, and 0xFF gives -1, the same value returned for a failed
     * transmit.
     */
    @JavascriptInterface
    public int pacMemory4442() {
        LogUtil.si(getClass(), "pacMemory4442:");
        PosByteArray rsp = new PosByteArray();
        byte[] cmd = new byte[1024];
        int tlvlen = 0;
        byte[] temp = new byte[] {0x07};//卡片类型
        tlvlen = AppUtil.TLVAppend((short) 0x10, temp, 0, cmd, tlvlen, temp.length);

        temp = new byte[] {0x06};//命令类型
        tlvlen = AppUtil.TLVAppend((short) 0x11, temp, 0, cmd, tlvlen, temp.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd,tlvlen));
        byte[] sendcmd = new byte[tlvlen];
        System.arraycopy(cmd, 0, sendcmd, 0, tlvlen);

        int ok = cardManager.MemoryCardTransmitCmd(sendcmd, rsp);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ok);
        if (ok == 0) {
            // The cast keeps Java's signed byte, so only response bytes 0x00 to 0x7F come back as
            // non-negative.
            return (int)rsp.buffer[0];
        }
        return -1;
    }

    /**
     * Private, so only code in this class can call it. It sends a fixed command through the
     * SidCard path and returns the response, or null for a non-zero code.
     */
    @JavascriptInterface
    private PosByteArray setApduTime(){
        LogUtil.si(getClass(), "setApduTime:");
        PosByteArray rsp = new PosByteArray();
        // Only four of the five bytes are assigned, so cmd[4] stays 0 from array initialisation.
        byte[] cmd = new byte[5];
        cmd[0] = (byte)0x67;
        cmd[1] = (byte)0x03;
        cmd[2] = (byte)0x1F;
        cmd[3] = (byte)0xFE;
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd,cmd.length));
        int ok = cardManager.SidCardTransmitCmd(cmd, rsp);
        LogUtil.si(getClass(), "SidCardTransmitCmd = " + ok);
        if (ok == 0) {
            return rsp;
        }
        return null;
    }


    /**
     * Passes straight through and returns the SDK code.
     */
    @JavascriptInterface
    public int resetCard() {
        return cardManager.resetCard();
    }

    /**
     * Called at the start of every detect method whose name lacks NotCloseOtherCard, and by
     * openIDCardAndDetect, openVicc and isCardInster. The callback of any pending detection is
     * lost when this runs.
     */
    @JavascriptInterface
    public int removeCard() {
        // Unregisters before close, so the shared listener cannot deliver a result or error from
        // the reader being closed.
        cardManager.unregisterListener(this.listener);
        int ok = cardManager.close();
        return ok;
    }


    /**
     * Closes the current reader, opens slot 0 with type 3, and runs a detect with timeout 0. It
     * stores and returns true only when detectCard returns 1 or more; 0 and negative codes give
     * false. The reader stays open afterwards and the RF registers are not restored.
     */
    @JavascriptInterface
    public boolean isCardInster() {
        LogUtil.si(getClass(), "isCardInster");
        //先关闭其他的卡
        removeCard();
        //CPU参数初始化
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 0);
        int ok = cardManager.open(3, param);
        LogUtil.si(getClass(), "open卡片监听 " + ok);
        LogUtil.si(getClass(), "Open card listening " + ok);
        //CPU寻卡
        Bundle param2 = new Bundle();
        param2.putInt("icccard-reset-after-detect", 0);//不复位
        param2.putInt("picccard-mode", 0);
        ok = cardManager.detectCard(param2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ok);
        LogUtil.si(getClass(), "DetectCard card listening " + ok);
        nowCardString = "cpu";
        // The cutoff is at 1, so a detectCard return of 0, which the other methods treat as a
        // successful start, counts as no card here.
        if (ok >= 1) {
            isCardInster = true;
        } else {
            isCardInster = false;
        }
        return isCardInster;
    }

    /**
     * A goes to register 0x27 of group 0x3D and B to register 0x27 of group 0x3E, the same pairs
     * the constructor read the defaults from. Registers outside these two are left as they are.
     */
    @JavascriptInterface
    public void setRFRegister(int A,int B){
        security.setRFRegister(0x3D,0x27,A);
        security.setRFRegister(0x3E,0x27,B);
    }

    /**
     * Replaces the manager's parameters with the given object. To change one setting, read it with
     * getParams, modify it and pass it back, as the constructor does for the detect optimisation.
     */
    @JavascriptInterface
    public void setParams(PosCardManager.Parameters parameters){
        cardManager.setParameters(parameters);
    }

    /**
     * Returns what the manager reports. Changes to it take effect only after they are passed to
     * setParams.
     */
    @JavascriptInterface
    public PosCardManager.Parameters getParams(){
        return cardManager.getParameters();
    }
}

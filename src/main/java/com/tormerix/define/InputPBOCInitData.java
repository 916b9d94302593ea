package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

/**
 * InputPBOCInitData is a data structure for PBOC initialising. only can
 * be member of inputEmvInitData
 * <p>
 * the data field including -
 * <blockquote>
 * <pre>
 *  isSupportEC     : is support electronic cash.
 *  amount          : authorized amount.
 *  otherAmount     : other amount.
 * </pre>
 * </blockquote>
 *
 */
public class InputPBOCInitData extends BaseDecoration {
    public static final String IS_SUPPERT_EC_FLAG = "isSupportEC";
    public static final String AMOUNT_FLAG = "amount";
    public static final String OTHERAMOUNT_FLAG = "otheramount";
    public static final String TRANSACTION_TIME_FLAG = "transactionTime";
    public static final String IS_QPBOC_SUPPORT_FLAG = "isSupportQ";
    /**
     * These key strings contain spaces; a reader must use the constants rather than retyping the
     * keys.
     */
    public static final String IS_PBOC_FORCE_ONLINE = "is PBOC force online";
    public static final String IS_QPBOC_FORCE_ONLINE = "is QPBOC force online";
    public static final String IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst";
    public static final String TIMEOUT = "timeout";
    public static final String USE_IC_DEVICE_FLAG = "use_IC_device";
    public static final String OTHER_IC_DEVICE = "MASTERCARD";
    public static final String NORMAL_IC_DEVICE = "USERCARD";
    public static final String USE_DEVICE_FLAG = "use_device";
    public static final String IS_DEBUG_FLAG = "IsDebug";
    /**
     * Bit flags for selectDevice; combine them with OR, for example USE_MAG_CARD | USE_IC_CARD
     * gives 0x03.
     */
    public static final int USE_MAG_CARD = 0x01;
    public static final int USE_IC_CARD = 0x02;
    public static final int USE_RF_CARD = 0x04;
    public static final int USE_M1_CARD = 0x08;
    public static final String ifEMV_LOAD_UNSPEC = "ifEMV_LOAD_UNSPEC";
    public static final String ifEMV_LOAD_SPEC = "ifEMV_LOAD_SPEC";

    public InputPBOCInitData() {
        super(new Intent());
    }

    public InputPBOCInitData(Intent intent) {
        super(intent);

    }

    public boolean isECSupport() {
        return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
    }

    /**
     * set whether support electronic cash.
     *
     * @param b - true:support ;false:not support(default).
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setSuppertEC(boolean b) {
        intent.putExtra(IS_SUPPERT_EC_FLAG, b);
        return this;
    }

    /**
     * set authorized amount.
     *
     * @param amount - the value need if require.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setAmount(long amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }

    /**
     * Stores an int extra under the same key as the long overload; getAmount reads back either
     * form.
     */
    public InputPBOCInitData setAmount(int amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }

    /**
     * set other amount.
     *
     * @param amount - the value need if require.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setOtherAmount(long amount) {
        intent.putExtra(OTHERAMOUNT_FLAG, amount);
        return this;
    }

    public InputPBOCInitData setOtherAmount(int amount) {
        intent.putExtra(OTHERAMOUNT_FLAG, amount);
        return this;
    }

    /**
     * return the authorized amount.
     *
     * @return authorized amoutn, or 0 if not set.
     */
    public long getAmount() {
        // An int stored amount is read first; a result of 0 falls back to the long extra, so an
        // amount of 5000L set through the long overload still reads back as 5000.
        long l;
        try {
            int amt = intent.getIntExtra(AMOUNT_FLAG, 0);
            l = amt == 0 ? intent.getLongExtra(AMOUNT_FLAG, 0) : amt;
        } catch (Exception e) {
            // Reached only if reading the int form throws; otherwise a mismatched type just yields
            // 0 and the long path above handles it.
            l = intent.getLongExtra(AMOUNT_FLAG, 0);
        }
        return l;
    }

    /**
     * return other amount.
     *
     * @return other amount, or 0 if not set.
     */
    public long getOtherAmount() {
        // Same int-then-long lookup as getAmount, so both setter overloads read back correctly.
        long l;
        try {
            int amt = intent.getIntExtra(OTHERAMOUNT_FLAG, 0);
            l = amt == 0 ? intent.getLongExtra(OTHERAMOUNT_FLAG, 0) : amt;
        } catch (Exception e) {
            l = intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
        }
        return l;
    }

    /**
     * set Transaction Time (yyyyMMddHHmmss).
     *
     * @param transactionTime - the value need if require.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setTransactionTime(String transactionTime) {
        intent.putExtra(TRANSACTION_TIME_FLAG, transactionTime);
        return this;
    }

    public int getTimeout() {
        // The default is 60 seconds when no timeout was set.
        return intent.getIntExtra(TIMEOUT, 60);
    }

    /**
     * set Timeout (seconds).
     *
     * @param time - the value need if require.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setTimeout(int time) {
        intent.putExtra(TIMEOUT, time);
        return this;
    }

    /**
     * get transaction Time (yyyyMMddHHmmss).
     *
     * @return transaction Time
     */
    public String getTransactionTime() {
        return intent.getStringExtra(TRANSACTION_TIME_FLAG);
    }

    /**
     * is QPBOC support
     *
     * @return boolean <br>
     * true: support <br>
     * false: not support.
     */
    public boolean isQPBOCSupport() {
        // Defaults to true, unlike isECSupport and isDebug, which default to false.
        return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
    }

    /**
     * is PBOC force online
     *
     * @return boolean
     */
    public boolean isPBOCForceOnline() {
        // Defaults to true, and this class offers no setter for it.
        return intent.getBooleanExtra(IS_PBOC_FORCE_ONLINE, true);
    }

    /**
     * set QPBOC Support
     *
     * @param b - boolean <br>
     *          true: support <br>
     *          false: not support
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setSuppertQPBOC(boolean b) {
        intent.putExtra(IS_QPBOC_SUPPORT_FLAG, b);
        return this;
    }

    /**
     * is PBOC Support First
     *
     * @return boolean
     */
    public boolean isPBOCSupportFirst() {
        return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
    }

    /**
     * set PBOC Support First
     *
     * @param b - boolean <br>
     *          true: support <br>
     *          false: not support
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setSuppertPBOCFirst(boolean b) {
        intent.putExtra(IS_SUPPERT_PBOC_FIRST, b);
        return this;
    }

    /**
     * set ICDevice Type
     *
     * @param ICDeviceName - the IC device name, e.g. {@link #NORMAL_IC_DEVICE}
     *                     or {@link #OTHER_IC_DEVICE}.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setICDevice(String ICDeviceName) {
        intent.putExtra(USE_IC_DEVICE_FLAG, ICDeviceName);
        return this;
    }

    /**
     * Get ICDevice.
     *
     * @return the ICDevice
     */
    public String getICDevice() {
        return intent.getStringExtra(USE_IC_DEVICE_FLAG);
    }

    /**
     * Set debug mode.
     *
     * @param ifdebug - true: enter debug mode.
     *                false: not enter the debug mode, this is default setting.
     *                in debug mode,it is easy to view the EMV process.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setDebug(boolean ifdebug) {
        intent.putExtra(IS_DEBUG_FLAG, ifdebug);
        return this;
    }

    /**
     * @return the debug mode.
     */
    public boolean isDebug() {
        return intent.getBooleanExtra(IS_DEBUG_FLAG, false);
    }

    /**
     * select device for transaction.
     *
     * @param flag - if you want to select multiple device , please add value, eg.<br>
     *             {@code InputPBOCInitData.USE_MAG_CARD | InputPBOCInitData.USE_IC_CARD}
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData selectDevice(int flag) {
        intent.putExtra(USE_DEVICE_FLAG, flag);
        return this;
    }

    /**
     * check whether to use Mag card.
     *
     * @return true : possible to use<br>
     * false: not use this card type
     */
    public boolean isMagCardUsed() {
        // With no flag set, mag, IC and RF are enabled by default (0x07), and M1 is not.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
        LogUtil.se(InputPBOCInitData.class, "flag = " + flag);
        return (flag & USE_MAG_CARD) > 0;
    }

    /**
     * check whether to use IC card.
     *
     * @return true : possible to use<br>
     * false: not use this card type
     */
    public boolean isICCardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
        LogUtil.se(InputPBOCInitData.class, "flag = " + flag);
        return (flag & USE_IC_CARD) > 0;
    }

    /**
     * check whether to use RFcard (without including M1 card).
     *
     * @return true : possible to use<br>
     * false: not use this card type
     */
    public boolean isRFCardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
        LogUtil.se(InputPBOCInitData.class, "flag = " + flag);
        return (flag & USE_RF_CARD) > 0;
    }

    /**
     * check whether to use M1card.
     *
     * @return true : possible to use<br>
     * false : not use this card type<br>
     */
    public boolean isM1CardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
        LogUtil.se(InputPBOCInitData.class, "flag = " + flag);
        // Because the default 0x07 leaves out 0x08, M1 is used only when it is selected
        // explicitly.
        return (flag & USE_M1_CARD) > 0;
    }

    /**
     * Set QPBOC trading Force Online.
     *
     * @param isForce - true: Force the QPBOC online transaction.
     *                false: no force the QPBOC online transaction.
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setQPBOCForceOnline(boolean isForce) {
        intent.putExtra(IS_QPBOC_FORCE_ONLINE, isForce);
        return this;
    }

    /**
     * If set to true, then Force the QPBOC online transaction
     *
     * @return true: support <br>
     * false: not support
     */
    public boolean isQPBOCForceOnline() {
        // Defaults to true when setQPBOCForceOnline was never called.
        return intent.getBooleanExtra(IS_QPBOC_FORCE_ONLINE, true);
    }

    /**
     * set EMV Load Spec. if supper EMV Load(QPBOC), this is required.
     *
     * @param supper - boolean <br>
     *               true: support <br>
     *               false: not support
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setEMV_LOAD_SPEC(boolean supper) {
        intent.putExtra(ifEMV_LOAD_SPEC, supper);
        return this;
    }


    /**
     * If set to true, then EMV Load Spec
     *
     * @return true: support <br>
     * false: not support
     */
    public boolean isEMV_LOAD_SPEC() {
        return intent.getBooleanExtra(ifEMV_LOAD_SPEC, false);
    }


    /**
     * set EMV Load unSpec. if supper EMV Load(Non-QPBOC), this is required.
     *
     * @param supper - boolean <br>
     *               true: support <br>
     *               false: not support
     * @return {@link InputPBOCInitData}
     */
    public InputPBOCInitData setEMV_LOAD_UNSPEC(boolean supper) {
        intent.putExtra(ifEMV_LOAD_UNSPEC, supper);
        return this;
    }


    /**
     * If set to true, then EMV Load unSpec
     *
     * @return true: support <br>
     * false: not support
     */
    public boolean isEMV_LOAD_UNSPEC() {
        return intent.getBooleanExtra(ifEMV_LOAD_UNSPEC, false);
    }
}

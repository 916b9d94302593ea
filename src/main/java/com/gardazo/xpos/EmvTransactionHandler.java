/*
 * Runs an EMV chip-card payment for a QPOSService along one of two paths. In console mode or
 * kernel mode 1 or 2, startEmvTransaction sets up the A01Kernel singleton and runs it while an
 * EmvStatusPoller thread serves the kernel's numbered status requests (card power, APDU transmit,
 * PIN, app choice, online request and result) by calling the helper methods here. Otherwise it
 * sends a start packet to the POS device and steps through the replies. Each user wait polls the
 * shared volatile tradeState until other code calls setTradeState with SET or CANCEL, then resets
 * it to WAITING; card results go through parseEmvResult, whose transResult and packType choose the
 * callback, while the ForResult and continueWith methods and goOnlineSync return steps in a
 * Hashtable instead.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.QPOSService.Display;
import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.EmvOption;
import com.gardazo.xpos.QPOSService.Error;
import com.gardazo.xpos.QPOSService.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the state of one transaction at a time: a second transaction started while one runs would
 * share tradeState, emvRunning, transMode and issScriptResult with it.
 */
public class EmvTransactionHandler {

    // ============================================
    // Result type codes
    // ============================================
    private static final String RESULT_CODE_01 = "01";
    /**
     * The 01, 02 and 03 codes are compared with the transResult hex from parseEmvResult: 03 sends
     * the flow online, while 01 and 02 combined with a pack type select the final callback.
     */
    private static final String RESULT_CODE_02 = "02";
    private static final String RESULT_CODE_03 = "03";
    private static final String RESULT_CODE_04 = "04";
    private static final String RESULT_CODE_05 = "05";
    private static final String RESULT_CODE_06 = "06";
    private static final String RESULT_CODE_07 = "07";
    private static final String RESULT_CODE_08 = "08";

    // ============================================
    // Callback status codes (A01Kernel → service)
    // ============================================
    private static final byte ICC_STATUS_0 = 0;   // Idle
    private static final byte ICC_STATUS_1 = 1;   // ICC power on
    private static final byte ICC_STATUS_2 = 2;   // ICC power off
    private static final byte ICC_STATUS_3 = 3;  // ICC transmit
    private static final byte ICC_STATUS_4 = 4;  // Get EMV PIN
    private static final byte ICC_STATUS_5 = 5;  // Select EMV app
    private static final byte ICC_STATUS_6 = 6;  // Get card number
    private static final byte ICC_STATUS_7 = 7;  // Save EMV water
    private static final byte ICC_STATUS_8 = 8;  // Online request
    private static final byte ICC_STATUS_9 = 9;  // Online result
    private static final byte ICC_STATUS_10 = 10; // ICC exception
    private static final byte ICC_STATUS_11 = 11; // Host make no-data packet
    private static final byte ICC_STATUS_12 = 12; // EMV online data encrypt
    /**
     * The poller writes ICC_STATUS_0 before handling a request and this value after its reply is
     * in the kernel temp buffer, so each request is served once and the kernel can see the reply
     * is ready.
     */
    private static final byte ICC_STATUS_13 = 13; // Complete

    // ============================================
    // Command/pack types
    // ============================================
    private static final String COMMAND_CODE_22 = "22";
    private static final String COMMAND_CODE_21 = "21";
    /**
     * With result 01, pack types 03 and 04 lead to APPROVED and batch data; with result 02, types
     * 05 and 06 lead to DECLINED; type 07 is compared as a literal and leads to reversal data and
     * DECLINED under either result.
     */
    private static final String PACK_TYPE_01 = "01";
    private static final String PACK_TYPE_02 = "02";
    private static final String PACK_TYPE_03 = "03";
    private static final String PACK_TYPE_04 = "04";
    private static final String PACK_TYPE_05 = "05";
    private static final String PACK_TYPE_06 = "06";

    // ============================================
    // Timing constants
    // ============================================
    protected static int pollIntervalMs = 30;

    // ============================================
    // State
    // ============================================
    private QPOSService service;
    /**
     * Volatile because the wait loops only read it: a loop ends only when another thread calls
     * setTradeState, and volatile makes that write visible to the polling thread.
     */
    private volatile EmvTradeState tradeState = EmvTradeState.WAITING;
    /**
     * Hex host reply stored through setGoOnLineData; goOnlineRequest hands its bytes to the
     * kernel, and the device paths send it with sendOnlineData.
     */
    private String goOnLineData = "";
    /**
     * Overwritten by every readEmvResult and by the result handlers, cleared at the start of each
     * transaction, and reported by isIssScriptRes as present when it is non-empty.
     */
    private String issScriptResult = "";
    /**
     * Loop flag of the EmvStatusPoller thread; it is set true before each poller starts and false
     * after the kernel is released. It is volatile so the poller sees the change and exits.
     */
    private volatile boolean emvRunning = true;
    /**
     * Byte 1 of the last result parsed by readEmvResult, read as a signed byte, so 0x90 becomes
     * -112. readTlvRecord picks its layout from it, so a card result must be parsed before the TLV
     * data.
     */
    private int transMode = 0;
    /**
     * Set only by the record readers when called with isOnline true, from the trailing data that
     * parseModeData decodes; goOnlineWithIccData empties it before parsing.
     */
    private String posId = "";

    protected EmvTransactionHandler(QPOSService posService) {
        this.service = posService;
    }

    protected String getGoOnLineData() {
        return goOnLineData;
    }

    protected void setGoOnLineData(String emvGoOnLineData) {
        this.goOnLineData = emvGoOnLineData;
    }

    protected EmvTradeState getTradeState() {
        return tradeState;
    }

    protected void setTradeState(EmvTradeState emvTradeState) {
        this.tradeState = emvTradeState;
    }

    private QPOSService getService() {
        return service;
    }

    /**
     * Answer to a pending user request. Every wait loop spins while WAITING. PIN handling treats
     * SET as entered and CANCEL as cancelled, while the app-selection waits accept either value
     * and then read the selected index.
     */
    protected enum EmvTradeState {
        CANCEL,
        SET,
        WAITING
    }

    // ============================================
    // A01Kernel callback helper methods
    // ============================================

    private byte[] emvOnlineDataEncrypt(byte[] inBuf, int inBufSize) {
        byte[] iD = new byte[inBufSize];
        System.arraycopy(inBuf, 0, iD, 0, inBufSize);
        String res = encryptOnlineDataCommand(ByteUtils.byteArray2Hex(iD));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return ByteUtils.hexToBytes(res);
    }

    /**
     * Serves ICC_STATUS_1 by resetting the card through resetCardAtr with empty parameters; the
     * ATR hex comes back as bytes, or an empty array when the reset fails.
     */
    private byte[] powerOnIcc(byte[] outBuf, int outBufSize) {
        Logger.info("[DoEmvApp]__icc_card_power_on");
        String res = resetCardAtr("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return ByteUtils.hexToBytes(res);
    }

    /**
     * Serves ICC_STATUS_2 through powerOffCard, which returns a fixed two-byte hex value on
     * success, so the kernel gets those two bytes or an empty array.
     */
    public byte[] powerOffIcc(byte[] outBuf, int outBufSize) {
        Logger.info("[DoEmvApp] __icc_card_power_off");
        String res = powerOffCard("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return ByteUtils.hexToBytes(res);
    }

    private byte[] iccTransmit(byte[] pinData, int inDataSize) {
        // the APDU may carry PIN data, so only its length is logged
        Logger.info("[DoEmvApp] __icc_data_transmit: " + (pinData == null ? 0 : pinData.length) + " bytes");
        // The answer of transmitIccApdu is turned back into bytes for the kernel; a failed or
        // empty answer becomes an empty array rather than null, so the poller can always read its
        // length.
        String res = transmitIccApdu(ByteUtils.byteArray2Hex(pinData));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return ByteUtils.hexToBytes(res);
    }

    /**
     * Serves ICC_STATUS_4 with three paths. Kernel mode 1 lets the device ask for the PIN through
     * getEmvPinCommand. Kernel mode 2, or console mode with a card ready, asks the user through
     * inputEmvPin and hands the kernel a length-prefixed PIN block. Any other mode returns 6
     * without asking. A negative result makes the poller write an empty temp buffer whose length
     * is that result.
     */
    private int getEmvPin(int inputPinType, int pinMaxLen, int inputPinLastErr) {
        A01Kernel kernel = A01Kernel.getInstance();
        QPOSService service = getService();
        int r;
        if (service.getKernelMode() == 1) {
            // The three kernel parameters are packed into three bytes and sent as hex; values
            // above 255 would lose their high bits in the casts.
            byte[] temp = new byte[]{(byte) inputPinType, (byte) pinMaxLen, (byte) inputPinLastErr};
            r = getEmvPinCommand(ByteUtils.byteArray2Hex(temp));
        } else if (service.getKernelMode() == 2 || (service.isConsoleMode() && service.console.cardReader.isCardReady())) {
            // Holds a length byte plus up to 15 PIN bytes. A longer PIN makes the arraycopy below
            // throw, and the poller's catch then gives the kernel an empty reply.
            byte[] pin = new byte[16];
            for (int i = 0; i < pin.length; i++) {
                pin[i] = 0x00;
            }
            r = inputEmvPin();
            if (r < 0) {
                // A cancelled entry (-3) gives the kernel the two-byte block EE EE, the same block
                // getEmvPinCommand sends when the device reports 238. For -2 the kernel gets no
                // PIN block, only the negative result.
                if (r == -3) {
                    pin[0] = (byte) 0xee;
                    pin[1] = (byte) 0xee;
                    kernel.java_set_emv_pin(pin, 2);
                }
            } else {
                // For PIN 1234, r is 4 and the kernel gets {4,'1','2','3','4'} with length 5. For
                // EMPTYPIN, r is 0, no bytes are copied and the kernel gets the single byte 0.
                byte[] pins = service.getPin().getBytes();
                pin[0] = (byte) r;
                System.arraycopy(pins, 0, pin, 1, r);
                kernel.java_set_emv_pin(pin, r + 1);
                // Besides the PIN block, the raw PIN characters go into the kernel temp buffer
                // with length r.
                kernel.java_set_jni_temp_buf(pins, r);
            }
        } else {
            // The poller leaves the temp buffer untouched for non-negative results, so this 6
            // reaches the kernel only as the return value.
            r = 6;
        }
        return r;
    }

    /**
     * Serves ICC_STATUS_5. It parses the kernel buffer as a count byte followed, for each app, by
     * two skipped bytes, a length byte and that many name bytes. {2, x, x, 3, 'A','B','C', y, y,
     * 1, 'D'} gives ["ABC", "D"]. It then waits for the user without a time limit and always
     * returns 0.
     */
    private int selectEmvApp(byte[] inputBuf, int inputBufLen, int timeout) {
        Logger.info("__get_select_emv_app_result: ");
        ArrayList<String> appList = new ArrayList<>();
        int index = 0;
        // An empty buffer gives a count of 0, and the empty list is still offered to the user. The
        // count is a signed byte, so values of 0x80 and above give no apps.
        int appCount = inputBuf.length > 0 ? inputBuf[index++] : 0;
        for (int i = 0; i < appCount; i++) {
            // two bytes before each application length are skipped
            index += 2;
            // Parsing stops at the end of the buffer, and the apps read so far are kept.
            if (index >= inputBuf.length) {
                break;
            }
            int app1Len = inputBuf[index++];
            // A negative length (byte 0x80 or more) or one that runs past the buffer ends parsing
            // here instead of throwing.
            if (app1Len < 0 || app1Len > inputBuf.length - index) {
                break;
            }
            byte[] appbb = new byte[app1Len];
            System.arraycopy(inputBuf, index, appbb, 0, app1Len);
            // The name bytes are decoded with the platform default charset.
            String app1 = new String(appbb);
            index += app1Len;
            appList.add(i, app1);
        }
        QPOSService service = getService();
        // Reset before the callback so that a SET or CANCEL left from an earlier request does not
        // end the wait at once.
        setTradeState(EmvTradeState.WAITING);
        service.onRequestSelectEmvApp(appList);
        // No upper bound here, unlike the device start path: only a setTradeState call from
        // another thread ends this loop.
        while (getTradeState() == EmvTradeState.WAITING) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        setTradeState(EmvTradeState.WAITING);
        // If the trade stopped while waiting, the kernel is given no app index, and this method
        // still returns 0.
        if (service.isTradeRunning()) {
            A01Kernel kernel = A01Kernel.getInstance();
            kernel.java_set_emv_app(service.getSelectedAppIndex());
        }
        return 0;
    }

    /**
     * Serves ICC_STATUS_6: the first outBufSize bytes become the card number text (default
     * charset) for onGetCardNoResult. The 0 it returns is written by the poller as the temp buffer
     * length.
     */
    private int getCardNoResult(byte[] outBuf, int outBufSize) {
        byte[] cardNoa = new byte[outBufSize];
        System.arraycopy(outBuf, 0, cardNoa, 0, outBufSize);
        String cardNo = new String(cardNoa);
        service.onGetCardNoResult(cardNo);
        return 0;
    }

    private void noOp() {
    }

    private void doNothing() {
    }

    private void idle() {
    }

    /**
     * Serves ICC_STATUS_7 by passing a copy of the data to handleOnlineResponse, which reports any
     * recognised result. It returns 0 whatever that outcome is.
     */
    private int saveEmvWater(byte[] bf, int len) {
        byte[] temp = new byte[len];
        System.arraycopy(bf, 0, temp, 0, len);
        handleOnlineResponse(temp);
        return 0;
    }

    /**
     * Serves ICC_STATUS_8 on the poller thread. handleGoOnline runs the whole online step,
     * including the wait in goOnlineWithIccData. In kernel and console modes that step returns
     * without sending anything, so the host reply in goOnLineData reaches the kernel only through
     * the bytes returned here.
     */
    private byte[] goOnlineRequest(byte[] buff, int len) {
        byte[] aD = new byte[len];
        System.arraycopy(buff, 0, aD, 0, len);
        handleGoOnline(aD);
        byte[] aData = ByteUtils.hexToBytes(getGoOnLineData());
        return aData;
    }

    /**
     * Serves ICC_STATUS_9: reports the outcome through handleOnlineResponse and returns the same
     * bytes unchanged, so the kernel gets its own data back.
     */
    private byte[] goOnlineResult(byte[] buff, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buff, 0, data, 0, len);
        handleOnlineResponse(data);
        return data;
    }

    /**
     * Serves ICC_STATUS_10 with three callbacks: the terminated display, the exception data as
     * hex, then TERMINATED. It returns outLen, which the poller writes as the temp buffer length.
     */
    private int emvIccException(int type, byte[] buff, int outLen) {
        QPOSService sc = getService();
        sc.onRequestDisplay(Display.TRANSACTION_TERMINATED);
        byte[] data = new byte[outLen];
        System.arraycopy(buff, 0, data, 0, outLen);
        sc.onEmvICCExceptionData(ByteUtils.byteArray2Hex(data));
        sc.onRequestTransactionResult(TransactionResult.TERMINATED);
        return outLen;
    }

    private int emvPassThrough(int type, int forceAccept, byte[] buff, int outLen) {
        return outLen;
    }

    /**
     * Serves ICC_STATUS_11. The first temp buffer byte is widened to int and compared with
     * character codes, so byte 0x31 matches '1' and reports NOT_ICC. Unknown codes produce no
     * callback. The code is returned unchanged and becomes the temp buffer length.
     */
    private int makeNoDataPacket(int result) {
        QPOSService service = getService();
        switch (result) {
            case '(':
                service.onRequestDisplay(Display.TRANSACTION_TERMINATED);
                service.onRequestTransactionResult(TransactionResult.CANCEL);
                break;
            case '1':
                service.onDoTradeResult(DoTradeResult.NOT_ICC, null);
                break;
            case '3':
                service.onRequestDisplay(Display.TRANSACTION_TERMINATED);
                service.onRequestTransactionResult(TransactionResult.TERMINATED);
                break;
            case 'D':
                service.onRequestTransactionResult(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 'E':
                service.onRequestTransactionResult(TransactionResult.SELECT_APP_FAIL);
                break;
            case 'F':
                service.onRequestTransactionResult(TransactionResult.CAPK_FAIL);
                break;
            default:
                break;
        }

        return result;
    }

    // ============================================
    // Async EMV methods
    // ============================================

    /**
     * Starts an EMV transaction and reports its progress through the service callbacks.
     */
    protected void startEmvTransaction(String amount, String transactionType, String terminalTime, String currencyCode, BasePosDevice pos, String cashbackAmount) {

        // Checked before any kernel or device work; a trade that already stopped is reported as
        // TIMEOUT.
        if (!service.isTradeRunning()) {
            service.onError(Error.TIMEOUT);
            return;
        }

        try {
            // Console mode and kernel modes 1 and 2 take the kernel path, which always returns
            // from this method. Every other mode falls through to the device packet path below.
            if (service.isConsoleMode() || service.getKernelMode() == 1 || service.getKernelMode() == 2) {
                String rfData = null;
                if (!service.isConsoleMode()) {
                    // Outside console mode the device is queried with "00" and its hex answer goes
                    // to the kernel's encryption mode setting. queryHexResult returns an empty
                    // string on a bad response, which ends the trade with TIMEOUT.
                    rfData = queryHexResult(pos, "00");
                    if (rfData == null || "".equals(rfData)) {
                        service.onError(Error.TIMEOUT);
                        return;
                    }
                } else {
                    // Console mode has no device to query and uses this fixed value instead.
                    rfData = "0008";
                }
                A01Kernel kernel = A01Kernel.getInstance();

                Logger.info("a01 jni init ok");
                byte[] bss = ByteUtils.hexToBytes(rfData);
                kernel.java_set_data_encryption_mode(bss, 0x02);
                int ret = kernel.java_initializeEMVFile();
                // File and operation setup both run before the poller thread exists, so a negative
                // result only needs the UNKNOWN error and a return.
                if (ret < 0) {
                    service.onError(Error.UNKNOWN);
                    return;
                }
                ret = kernel.java_initializeEMVOper();
                if (ret < 0) {
                    service.onError(Error.UNKNOWN);
                    return;
                }
                kernel.java_initEMVSession();

                // START and every option other than START_WITH_FORCE_ONLINE send 0.
                if (service.getEmvOption() == EmvOption.START) {
                    kernel.java_set_start_with_force_online(0);
                } else if (service.getEmvOption() == EmvOption.START_WITH_FORCE_ONLINE) {
                    kernel.java_set_start_with_force_online(1);
                } else {
                    kernel.java_set_start_with_force_online(0);
                }

                // Only the first byte of the transaction type hex is used, read as a signed byte,
                // so "01" gives 1 and "9A" gives a negative value.
                int transType = ByteUtils.hexToBytes(transactionType)[0];
                // FF is appended to the terminal time, so 12 hex digits of time become 7 bytes.
                byte[] adTime = ByteUtils.hexToBytes(terminalTime + "FF");
                kernel.java_set_trans_datatime(adTime, adTime.length);

                String aStr = "FFFFFFFF";
                int len = 0;
                if (amount != null && !"".equals(amount)) {
                    len = amount.length();
                }
                // The amount is left-padded with F to eight hex digits: "1000" becomes "FFFF1000",
                // that is FF FF 10 00. An amount longer than eight digits makes substring throw,
                // and the catch below reports UNKNOWN.
                String amountStr = aStr.substring(0, aStr.length() - len);
                byte[] adAmt = ByteUtils.hexToBytes(amountStr + amount);
                kernel.java_set_amount(adAmt, adAmt.length);
                String cur;
                // A three-digit code is padded to four digits so it fills the two bytes given to
                // the kernel, for example "123" becomes "0123".
                if (currencyCode.length() == 3) {
                    cur = "0" + currencyCode;
                } else {
                    cur = currencyCode;
                }
                kernel.java_set_trans_currency_code(ByteUtils.hexToBytes(cur), 2);

                Logger.info("a01kernel inti start： " + service);
                // Must be true before the poller starts, or its loop would end at once.
                emvRunning = true;
                // Resets the shared status so that a value left from an earlier run is not served
                // by the new poller.
                kernel.java_set_emv_status(ICC_STATUS_0);
                // java_startEmvApp runs on this thread while the poller answers the kernel's
                // status requests, which is how the helper methods above get called.
                new Thread(new EmvStatusPoller()).start();
                try {
                    kernel.java_a01kernel_init();
                    Logger.info("java_startEmvApp start>>>>>>>>>");
                    kernel.java_startEmvApp(transType);
                    Logger.info("java_startEmvApp end");
                } finally {
                    kernel.java_a01kernel_release();
                    emvRunning = false;
                }
                Logger.info("java_a01kernel_release end");
                if (service.isConsoleMode()) {
                    service.console.closeIcc();
                }
                // Returns so the kernel path never continues into the device packet path.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            service.onError(Error.UNKNOWN);
            return;
        }

        // Construct the DoTrade packet: transaction type, time, amount, currency
        issScriptResult = "";
        PosResponse uc = buildStartPacket(pos, service.getEmvOption(), transactionType, terminalTime, amount, currencyCode, cashbackAmount);
        if (service.isResponseOk(uc)) {
            Logger.debug("emv uc result==" + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
            Logger.debug("uc.result()" + uc.result());

            // A result of 2 carries an app list. The loop repeats while each reply to
            // sendBatchIndex asks for another selection.
            while (uc.result() == 2) {  // select emv app
                Logger.debug("select emv app");
                Logger.debug("1630:" + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
                ArrayList<String> appList = new ArrayList<String>();
                int allLen = uc.length();
                Logger.debug("alllen = " + allLen);
                int index = 0;
                // Same layout as the kernel buffer parsed in selectEmvApp (count, two skipped
                // bytes, length, name), but read from the response without that method's length
                // checks.
                int appCount = uc.getByte(index++);
                Logger.debug("appCount = " + appCount);
                for (int i = 0; i < appCount; i++) {
                    index += 2;
                    int app1Len = uc.getByte(index++);
                    String app1 = new String(uc.getBytes(index, app1Len));
                    index += app1Len;
                    appList.add(i, app1);
                }
                setTradeState(EmvTradeState.WAITING);
                service.onRequestSelectEmvApp(appList);
                int count = 0;
                // Bounded wait: after 2051 sleeps (count 0 to 2050, about 61.5 seconds at 30 ms)
                // the trade is stopped, which leads to APP_SELECT_TIMEOUT below.
                while (getTradeState() == EmvTradeState.WAITING) {
                    if (count <= 2050) {
                        try {
                            Thread.sleep(pollIntervalMs);
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        service.setTradeRunning(false);
                        break;
                    }
                }

                // A trade stopped for any reason during the wait, not only by the count limit, is
                // reported as APP_SELECT_TIMEOUT.
                if (service.isTradeRunning()) {
                    Logger.debug("select emv app getEmvTradeState()= " + getTradeState());
                    setTradeState(EmvTradeState.WAITING);
                    if (service.isTradeRunning()) {
                        uc = sendBatchIndex(pos, service.getSelectedAppIndex());
                        if (!service.isResponseOk(uc)) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    service.onError(Error.APP_SELECT_TIMEOUT);
                    return;
                }
            }

            // Get the card number
            Logger.debug("doemvapp: log");
            // A response code of 0x43 carries the card number as text. After reporting it, the
            // next response is awaited and checked before PIN handling.
            if (uc.responseCode() == 0x43) {
                String cardNo = new String(uc.getBytes(0, uc.length()));
                service.onGetCardNoResult(cardNo);
                uc = service.waitForResponse(pos);
                Logger.trace("====cardNo===="+ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
                if (!service.isResponseOk(uc)) {
                    return;
                }
            }

            // Enter the PIN, then go online
            boolean isPin = false;
            // PIN requests repeat through continue, which re-evaluates isResponseOk on the
            // sendPinBlock reply; a bad reply ends the loop and the failure is logged.
            do {
                if (uc.result() == 0x0a) {  // Set pin
                    Logger.debug("set pin");
                    isPin = true;
                    setTradeState(EmvTradeState.WAITING);
                    service.onRequestSetPin();

                    // No time limit: the loop ends only when another thread sets tradeState.
                    while (getTradeState() == EmvTradeState.WAITING) {
                        try {
                            Thread.sleep(pollIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.debug("set emv pin getEmvTradeState()= " + getTradeState());
                    // CANCEL and any other state send pin mode "00", SET sends "01", and the
                    // EMPTYPIN marker below sends "FF" with no PIN digits.
                    String pinMode = "00";
                    if (getTradeState() == EmvTradeState.CANCEL) {
                        pinMode = "00";
                    } else if (getTradeState() == EmvTradeState.SET) {
                        pinMode = "01";
                    }

                    setTradeState(EmvTradeState.WAITING);
                    if (!service.isTradeRunning()) {
                        return;
                    }
                    String pin = service.getPin();
                    // The PIN is cleared in the service right after it is read, before it is sent.
                    service.clearPin();
                    if(pin != null && !"".equals(pin)) {
                        if (pin.equals("EMPTYPIN")) {
                            pinMode = "FF";
                            pin = "";
                        }
                    }
                    uc = sendPinBlock(pos, pinMode, pin);
                    Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
                    continue;
                }

                // Shown once at least one PIN round has completed in this transaction.
                if (isPin) {
                    service.onRequestDisplay(Display.PIN_OK);
                    service.onRequestDisplay(Display.PROCESSING);
                }

                // Only 0x41 responses repeat this loop, by waiting for the next response. Every
                // other result returns from the method, either as TRADE_LOG_FULL or after
                // handleGoOnline.
                do {
                    if (uc.responseCode() == 0x41) {
                        Logger.debug("input pining===");
                        uc = service.waitForResponse(pos);
                        continue;
                    }
                    if (uc.result() == 0x30) {
                        // the transaction log is full
                        service.onRequestTransactionResult(TransactionResult.TRADE_LOG_FULL);
                        return;
                    }

                    // Connect to the host to verify the information.
                    Logger.debug("kaishi goOnline__" + ByteUtils.byteArray2Hex(new byte[]{uc.result()}));
                    Logger.debug("---------" + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
                    // The full response goes to handleGoOnline, which parses it and either goes
                    // online or reports the final result.
                    handleGoOnline(uc.getBytes(0, uc.length()));
                    return;
                } while (service.isResponseOk(uc));
                return;
            } while (service.isResponseOk(uc));
            // Reached only when the outer loop ends on a bad reply, which happens after a failed
            // sendPinBlock.
            Logger.debug(">>>>>>>>>set emv pin failed");
        }
    }

    /**
     * Handles the card response that asks to go online or holds the final result.
     */
    protected void handleGoOnline(byte[] result) {
        Logger.debug("jinru goOnline__");
        // A non-empty array goes to the parser. An empty array resets the device and reports
        // DEVICE_ERROR. A null array parses to an empty table, so it ends in the reset and UNKNOWN
        // branch at the bottom.
        if (result != null && result.length == 0) {
            service.resetDevice(service.posDevice);
            ByteUtils.parseModeData(transMode,
                    new byte[0]);
            service.onRequestTransactionResult(TransactionResult.DEVICE_ERROR);
        } else {
            Hashtable<String, String> hashtable = parseEmvResult(result);
            Logger.info("goOnline__ hashtable: " + hashtable);
            String emvTransResult = hashtable.get("transResult");
            String packType = hashtable.get("packType");
            // The field takes the parsed value, which is null when the result could not be parsed.
            issScriptResult = hashtable.get("issScriptRes");
            String forceAcceptStr = hashtable.get("forceAccept");
            String emvICCData = hashtable.get("iccData");
            // Result 03 needs online processing. A false return from goOnlineWithIccData means the
            // host reply held no known result, and that ends with a reset and UNKNOWN.
            if (RESULT_CODE_03.equals(emvTransResult)) {
                service.onRequestDisplay(Display.PROCESSING);
                boolean f = goOnlineWithIccData(emvICCData, service.posDevice);
                if (!f) {
                    service.resetDevice(service.posDevice);
                    service.onError(Error.UNKNOWN);
                }
            } else {
                // Outcome table: 02 with pack 05 or 06 sends batch data and DECLINED; 02 or 01
                // with pack 07 sends reversal data and DECLINED; 01 with pack 03 or 04 sends batch
                // data and APPROVED. Every other pairing falls to the reset and UNKNOWN below.
                if (RESULT_CODE_02.equals(emvTransResult)) {
                    if (PACK_TYPE_06.equals(packType) || PACK_TYPE_05.equals(packType)) {
                        service.onRequestDisplay(Display.REMOVE_CARD);
                        service.onRequestBatchData(emvICCData);
                        service.onRequestTransactionResult(TransactionResult.DECLINED);
                        return;
                    } else if ("07".equals(packType)) {
                        service.onRequestDisplay(Display.REMOVE_CARD);
                        service.onReturnReversalData(emvICCData);
                        service.onRequestTransactionResult(TransactionResult.DECLINED);
                        return;
                    }
                } else if (RESULT_CODE_01.equals(emvTransResult)) {
                    if ("07".equals(packType)) {
                        service.onRequestDisplay(Display.REMOVE_CARD);
                        service.onReturnReversalData(emvICCData);
                        service.onRequestTransactionResult(TransactionResult.DECLINED);
                        return;
                    } else if (PACK_TYPE_03.equals(packType) || PACK_TYPE_04.equals(packType)) {
                        service.onRequestDisplay(Display.REMOVE_CARD);
                        service.onRequestBatchData(emvICCData);
                        service.onRequestTransactionResult(TransactionResult.APPROVED);
                        return;
                    }
                }
                service.resetDevice(service.posDevice);
                service.onError(Error.UNKNOWN);
            }
        }
    }

    /**
     * Continues the transaction with the EMV application the user selected.
     */
    protected Hashtable<String, Object> continueWithApp(BasePosDevice pos, Hashtable<String, Object> hashtable) {
        Logger.debug("select emv app getEmvTradeState()= " + getTradeState());
        if (service.isTradeRunning()) {
            PosResponse uc = sendBatchIndex(pos, service.getSelectedAppIndex());
            if (service.isSyncResponseOk(uc, hashtable)) {
                return handleEmvResult(hashtable, uc, pos);
            }
        }
        return hashtable;
    }

    /**
     * Continues the transaction with the PIN the user entered.
     */
    protected Hashtable<String, Object> continueWithPin(BasePosDevice pos, Hashtable<String, Object> hashtable) {
        String pinMode = "00";
        if (getTradeState() == EmvTradeState.CANCEL) {
            pinMode = "00";
        } else if (getTradeState() == EmvTradeState.SET) {
            pinMode = "01";
        }
        setTradeState(EmvTradeState.WAITING);
        if (service.isTradeRunning()) {
            String pin = service.getPin();
            service.clearPin();
            if(pin != null && !"".equals(pin)) {
                if (pin.equals("EMPTYPIN")) {
                    pinMode = "FF";
                    pin = "";
                }
            }
            PosResponse uc = sendPinBlock(pos, pinMode, pin);
            Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            if (!service.isSyncResponseOk(uc, hashtable)) {
                Logger.debug(">>>>>>>>>set emv pin failed");
                service.setTradeRunning(false);
                service.releaseSync("syncInputPin");
            } else {
                return handleEmvResult(hashtable, uc, pos);
            }
        }
        return hashtable;
    }


    /**
     * Starts an EMV transaction and returns the next step in a table.
     */
    protected Hashtable<String, Object> startEmvForResult(String amount, String transactionType, String terminalTime, String currencyCode, BasePosDevice pos, String cashbackAmount) {
        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
        hashtable.put("code", false);
        if (!service.isTradeRunning()) {
            service.syncError = Error.TIMEOUT;
            return hashtable;
        }
        issScriptResult = "";
        PosResponse uc = buildStartPacket(pos, service.getEmvOption(), transactionType, terminalTime, amount, currencyCode, cashbackAmount);
        if (service.isSyncResponseOk(uc, hashtable)) {
            if (uc.result() == 2) {  // select emv app
                Logger.debug("select emv app");
                Logger.debug("1630:" + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
                ArrayList<String> appList = new ArrayList<String>();
                int allLen = uc.length();
                Logger.debug("alllen = " + allLen);
                int index = 0;
                int appCount = uc.getByte(index++);
                Logger.debug("appCount = " + appCount);
                for (int i = 0; i < appCount; i++) {
                    index += 2;
                    int app1Len = uc.getByte(index++);
                    String app1 = new String(uc.getBytes(index, app1Len));
                    index += app1Len;
                    appList.add(i, app1);
                }
                hashtable.put("code", true);
                hashtable.put("emvAppType", 0x02);
                hashtable.put("content", appList);
            } else {
                boolean isPin = false;
                if (uc.result() == 0x0a) {  // Set pin
                    Logger.debug("set pin");
                    hashtable.put("code", true);
                    hashtable.put("emvAppType", 0x0a);
                } else {
                    if (isPin) {
                        service.onRequestDisplay(Display.PIN_OK);
                        service.onRequestDisplay(Display.PROCESSING);
                    }
                    hashtable = handleEmvResult(hashtable, uc, pos);
                }
            }
        }
        return hashtable;
    }

    /**
     * Handles the card responses until the transaction result is known.
     */
    private Hashtable<String, Object> handleEmvResult(Hashtable<String, Object> hashtable, PosResponse uc, BasePosDevice pos) {

        if (uc.responseCode() == 0x43) {
            String cardNo = new String(uc.getBytes(0, uc.length()));
            service.onGetCardNoResult(cardNo);
            uc = service.waitForResponse(pos);
            if (!service.isSyncResponseOk(uc, hashtable)) {
                return hashtable;
            }
        }
        do {
            if (uc.responseCode() == 0x41) {
                uc = service.waitForResponse(pos);
                // continue goes to the while test, so the new response is checked by
                // isSyncResponseOk before it is parsed.
                continue;
            } else {
                // Connect to the host to verify the information.
                Hashtable<String, String> hashtable1 = parseEmvResult(uc.getBytes(0, uc.length()));
                String emvTransResult = hashtable1.get("transResult");
                String packType = hashtable1.get("packType");
                issScriptResult = hashtable1.get("issScriptRes");
                String forceAcceptStr = hashtable1.get("forceAccept");
                String emvICCData = hashtable1.get("iccData");
                if (RESULT_CODE_03.equals(emvTransResult)) {
                    // If the trade stopped, code stays false and no iccData is returned, although
                    // the loop still ends.
                    if (service.isTradeRunning()) {
                        hashtable.put("code", true);
                        hashtable.put("emvAppType", 0x00);
                        hashtable.put("iccData", emvICCData);
                    }
                    // Every branch after the parse breaks, so only 0x41 responses make the loop
                    // run again.
                    break;
                } else {
                    if (RESULT_CODE_02.equals(emvTransResult)) {
                        if (PACK_TYPE_06.equals(packType) || PACK_TYPE_05.equals(packType)) {
                            service.onRequestDisplay(Display.REMOVE_CARD);
                            service.onRequestBatchData(emvICCData);
                            service.onRequestTransactionResult(TransactionResult.DECLINED);
                            break;
                        } else if ("07".equals(packType)) {
                            service.onRequestDisplay(Display.REMOVE_CARD);
                            service.onReturnReversalData(emvICCData);
                            service.onRequestTransactionResult(TransactionResult.DECLINED);
                            break;
                        }
                    } else if (RESULT_CODE_01.equals(emvTransResult)) {
                        if ("07".equals(packType)) {
                            service.onRequestDisplay(Display.REMOVE_CARD);
                            service.onReturnReversalData(emvICCData);
                            service.onRequestTransactionResult(TransactionResult.DECLINED);
                            break;
                        } else if (PACK_TYPE_03.equals(packType) || PACK_TYPE_04.equals(packType)) {
                            service.onRequestDisplay(Display.REMOVE_CARD);
                            service.onRequestBatchData(emvICCData);
                            service.onRequestTransactionResult(TransactionResult.APPROVED);
                            break;
                        }
                    }
                    // Unlike handleGoOnline, this resets the device passed in, not
                    // service.posDevice.
                    service.resetDevice(pos);
                    service.onError(Error.UNKNOWN);
                    break;
                }
            }
        } while (service.isSyncResponseOk(uc, hashtable));
        return hashtable;
    }

    /**
     * Requests online processing and passes the host answer back to the card.
     * Returns false only when the card response holds no known result.
     */
    private boolean goOnlineWithIccData(String data, BasePosDevice pos) {
        // Reset before the online request so that only an answer to this request ends the wait.
        setTradeState(EmvTradeState.WAITING);
        posId = "";
        // With isOnline true the parse may set posId from the bytes after the card record.
        parseTlvRecord(true, data);
        // Without quick EMV, the host step is requested and the method waits for setTradeState,
        // normally after setGoOnLineData.
        if (!service.isQuickEmv()) {
            service.onRequestOnlineProcess(data);
            int count = 0;
            while (getTradeState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each pass sleeps 10 ms, so 100 passes make about one second: a trade timeout of
                // 60 allows 6000 passes. On timeout the error is reported and true is returned, so
                // handleGoOnline adds no UNKNOWN error.
                if (count++ < service.getTradeTimeout() * 100) {
                } else {
                    service.onError(Error.ICC_ONLINE_TIMEOUT);
                    return true;
                }
            }

            Logger.debug("go online getEmvTradeState() = " + getTradeState());
            setTradeState(EmvTradeState.WAITING);
            if (service.isTradeRunning()) {
                String onlineData = getGoOnLineData();
                if (onlineData != null && !"".equals(onlineData)){
                    onlineData = onlineData.toUpperCase();
                }
                Logger.debug("onlinedata: " + onlineData);
                byte[] paras = ByteUtils.hexToBytes(onlineData);
                int plen = paras.length;
                Logger.debug("plen" + plen);
                // In kernel and console modes nothing is sent here. The kernel takes goOnLineData
                // through goOnlineRequest after this returns.
                if (service.isConsoleMode() || service.getKernelMode() == 1 || service.getKernelMode() == 2) {
                    return true;
                } else {
                    PosResponse uc = sendOnlineData(pos, onlineData);
                    // A failed send returns true with no further callback. A good reply returns
                    // whatever handleOnlineResponse decides, so only an unrecognised host result
                    // gives false.
                    return (service.isResponseOk(uc)) ? handleOnlineResponse(uc.getBytes(0, uc.length())) : true;
                }
            } else {
                return true;
            }
        } else {
            // Quick EMV does not wait for the host: a fixed reply is sent to the device at once,
            // and the data is still passed to onRequestOnlineProcess.
            String onlineData = "8A025A33";
            byte[] paras = ByteUtils.hexToBytes(onlineData);
            int plen = paras.length;
            Logger.debug("plen" + plen);
            if (service.isConsoleMode() || service.getKernelMode() == 1 || service.getKernelMode() == 2) {
                // In kernel and console modes the fixed reply is not sent, and only the callback
                // runs.
                service.onRequestOnlineProcess(data);
            } else {
                PosResponse uc = sendOnlineData(pos, onlineData);
                if (service.isResponseOk(uc)) {
                    service.onRequestDisplay(Display.REMOVE_CARD);
                    service.onRequestOnlineProcess(data);
                }
            }
            return true;
        }
    }

    /**
     * parse the emv online data
     */
    protected boolean handleOnlineResponse(byte[] result) {
        Hashtable<String, String> hashtable = parseEmvResult(result);
        String emvTransResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAcceptStr = hashtable.get("forceAccept");
        String emvICCData = hashtable.get("iccData");
        // The script result is kept only when the ICC data starts with DF31, in any letter case.
        // Null or empty ICC data leaves the parsed value unchanged.
        if (emvICCData != null && !"".equals(emvICCData)) {
            if (!emvICCData.toUpperCase().startsWith("DF31")) {
                issScriptResult = "";
            }
        }
        // Same outcome table as handleGoOnline, but each match returns true. An unmatched pairing
        // returns false with no callback, and the caller decides what to report.
        if (RESULT_CODE_01.equals(emvTransResult)) {
            if ("07".equals(packType)) {
                service.onRequestDisplay(Display.REMOVE_CARD);
                service.onReturnReversalData(emvICCData);
                service.onRequestTransactionResult(TransactionResult.DECLINED);
                return true;
            } else if (PACK_TYPE_03.equals(packType) || PACK_TYPE_04.equals(packType)) {
                service.onRequestDisplay(Display.REMOVE_CARD);
                service.onRequestBatchData(emvICCData);
                service.onRequestTransactionResult(TransactionResult.APPROVED);
                return true;
            }
        } else if (RESULT_CODE_02.equals(emvTransResult)) {
            if (PACK_TYPE_06.equals(packType) || PACK_TYPE_05.equals(packType)) {
                service.onRequestDisplay(Display.REMOVE_CARD);
                service.onRequestBatchData(emvICCData);
                service.onRequestTransactionResult(TransactionResult.DECLINED);
                return true;
            } else if ("07".equals(packType)) {
                service.onRequestDisplay(Display.REMOVE_CARD);
                service.onReturnReversalData(emvICCData);
                service.onRequestTransactionResult(TransactionResult.DECLINED);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends goOnLineData to the device and puts the card's final answer in the table. result stays
     * true except for an unmatched outcome. Each matched outcome sets code, iccData and
     * TransactionResult, stops the trade and releases the sync wait. The two early returns release
     * the wait without stopping the trade.
     */
    public Hashtable<String, Object> goOnlineSync(String emvICCData, BasePosDevice pos, Hashtable<String, Object> result) {
        result.put("result", true);
        if (!service.isTradeRunning()) {
            service.releaseSync("sync_go_online 1");
            return result;
        }
        String onlineData = getGoOnLineData();
        if (onlineData != null && !"".equals(onlineData)){
            onlineData = onlineData.toUpperCase();
        }
        Logger.debug("onlinedata: " + onlineData);
        byte[] paras = ByteUtils.hexToBytes(onlineData);
        int plen = paras.length;
        Logger.debug("plen" + plen);
        PosResponse uc = sendOnlineData(pos, onlineData);
        if (!service.isSyncResponseOk(uc, result)) {
            service.releaseSync("sync_go_online 2");
            return result;
        }
        Hashtable<String, String> hashtable = parseEmvResult(uc.getBytes(0, uc.length()));
        String emvTransResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issScriptResult = hashtable.get("issScriptRes");
        String forceAcceptStr = hashtable.get("forceAccept");
        // The emvICCData parameter is replaced by the ICC data of the card's reply, which is what
        // the table returns.
        emvICCData = hashtable.get("iccData");
        if (emvICCData != null && !"".equals(emvICCData)) {
            if (!emvICCData.toUpperCase().startsWith("DF31")) {
                issScriptResult = "";
            }
        }
        if (RESULT_CODE_01.equals(emvTransResult)) {
            if ("07".equals(packType)) {
                result.put("code", true);
                result.put("iccData", emvICCData);
                result.put("TransactionResult",TransactionResult.DECLINED);
                service.setTradeRunning(false);
                service.releaseSync("sync_go_online 3");
                return result;
            } else if (PACK_TYPE_03.equals(packType) || PACK_TYPE_04.equals(packType)) {
                result.put("code", true);
                result.put("iccData", emvICCData);
                result.put("TransactionResult",TransactionResult.APPROVED);
                service.releaseSync("sync_go_online 4");
                service.setTradeRunning(false);
                return result;
            }
        } else if (RESULT_CODE_02.equals(emvTransResult)) {
            if (PACK_TYPE_06.equals(packType) || PACK_TYPE_05.equals(packType)) {
                result.put("code", true);
                result.put("iccData", emvICCData);
                result.put("TransactionResult",TransactionResult.DECLINED);
                service.releaseSync("sync_go_online 5");
                service.setTradeRunning(false);
                return result;
            } else if ("07".equals(packType)) {
                result.put("code", true);
                result.put("iccData", emvICCData);
                result.put("TransactionResult",TransactionResult.DECLINED);
                service.releaseSync("sync_go_online 6");
                service.setTradeRunning(false);
                return result;
            }
        }
        result.put("result", false);
        service.releaseSync("sync_go_online 7");
        service.setTradeRunning(false);
        return result;
    }

    /**
     * parse the emv online responce data.
     */
    protected Hashtable<String, String> parseEmvResult(byte[] result) {
        try {
            return readEmvResult(result);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            Logger.info("emv result length fields exceed the data length");
            return new Hashtable<String, String>();
        }
    }

    /**
     * Layout after a skipped byte 0: transMode, transResult, packType, script length and script,
     * forceAccept length and bytes, two-byte ICC data length and data, then optional trailing
     * bytes. A reply starting 00 10 01 03 gives transMode 16, transResult "01" and packType "03".
     * Null or empty input gives an empty table.
     */
    private Hashtable<String, String> readEmvResult(byte[] result) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (result != null && result.length != 0) {
            // byte 0 is skipped
            int index = 1;
            transMode = result[index++];
            String emvTransResult = ByteUtils.byteArray2Hex(new byte[]{result[index++]});
            String packType = ByteUtils.byteArray2Hex(new byte[]{result[index++]});
            // This length goes through bytesToInt, while the forceAccept length below is the raw
            // signed byte, so a value of 0x80 or more there gives a negative size that
            // parseEmvResult catches.
            int issScriptResLen = ByteUtils.bytesToInt(new byte[]{result[index++]});
            byte[] arrs = new byte[issScriptResLen];
            System.arraycopy(result, index, arrs, 0, issScriptResLen);
            issScriptResult = ByteUtils.byteArray2Hex(arrs);
            index += issScriptResLen;
            int forceAcceptLen = result[index++];
            arrs = new byte[forceAcceptLen];
            System.arraycopy(result, index, arrs, 0, forceAcceptLen);
            String forceAcceptStr = ByteUtils.byteArray2Hex(arrs);
            index += forceAcceptLen;
            int iccDataLen = ByteUtils.bytesToInt(new byte[]{result[index++], result[index++]});
            arrs = new byte[iccDataLen];
            System.arraycopy(result, index, arrs, 0, iccDataLen);
            String emvICCData = ByteUtils.byteArray2Hex(arrs);
            index += iccDataLen;
            String emvTradelog = "";
            // When the service is not saving the log, any bytes after the ICC data are appended to
            // it as a trade log, and the ICC data gets its own length as a hex prefix.
            if (!service.getIsSaveLog()) {
                Logger.info("+++++++++++no batch");
                if (index < result.length) {
                    Logger.trace("index ======" + index + "===" + result.length);
                    String top = ByteUtils.byteArray2Hex(ByteUtils.intToBytes(iccDataLen));
                    // A two-digit length hex is left-padded to four digits, so "20" becomes
                    // "0020".
                    if (top.length() == 2) {
                        top = "00" + top;
                    }
                    emvICCData = top + emvICCData;
                    int qfDataLen = result.length - index;
                    arrs = new byte[qfDataLen];
                    System.arraycopy(result, index, arrs, 0, qfDataLen);
                    emvTradelog = ByteUtils.byteArray2Hex(arrs);
                    index += qfDataLen;
                }
            }
            emvICCData += emvTradelog;
            // Only reached with bytes left over, which happens when the log is being saved. The
            // tagC value is stored only if its length byte fits in the remaining bytes; otherwise
            // it is left out.
            if (index < result.length) {
                int tagLen1 = ByteUtils.bytesToInt(new byte[]{result[index++]});
                int interCeptLen = result.length - index;
                if (tagLen1 <= interCeptLen) {
                    arrs = new byte[tagLen1];
                    System.arraycopy(result, index, arrs, 0, tagLen1);
                    String tagValue = ByteUtils.byteArray2Hex(arrs);
                    index += tagLen1;
                    hashtable.put("tagC", tagValue);
                    Logger.info("=======icc90");
                }
            }
            hashtable.put("transResult", emvTransResult);
            hashtable.put("packType", packType);
            hashtable.put("issScriptRes", issScriptResult);
            hashtable.put("forceAccept", forceAcceptStr);
            hashtable.put("iccData", emvICCData);
            return hashtable;

        }
        return hashtable;
    }

    /**
     * Returns the response data as hex, without its first byte.
     */
    private String getDataHex(PosResponse t) {
        String string = ByteUtils.byteArray2Hex(t.getBytes(1, t.length() - 1));
        return string;
    }

    /**
     * Build the packet that starts the EMV transaction with the user input, and send it to the POS
     */
    private PosResponse buildStartPacket(BasePosDevice pos, EmvOption emvOp, String transactionType, String terminalTime, String amount, String currencyCode, String cashbackAmount) {
        Logger.trace("EMVStart>> amount: " + amount);
        // The size fits exactly when terminalTime has 14 hex digits and emvOp is START or
        // START_WITH_FORCE_ONLINE: both amount branches then fill 18 bytes before the texts. With
        // amount "100" and no cashback the buffer is 26 bytes.
        int byteLen = amount.length() + 19 + 1 + cashbackAmount.length() + 1 + 1 + 1;
        byte[] paras = new byte[byteLen];
        int index = 0;
        // Any other option writes no byte, which moves every later field one byte forward.
        if (emvOp == EmvOption.START) {
            paras[index++] = 0;
        } else if (emvOp == EmvOption.START_WITH_FORCE_ONLINE) {
            paras[index++] = 1;
        }
        paras[index++] = ByteUtils.hexToBytes(transactionType)[0];
        byte[] timearr;
        // Amounts of up to eight digits put FF after the time and longer ones put 06, so the time
        // field is the same length either way.
        if (amount.length() <= 8) {
            timearr = ByteUtils.hexToBytes(terminalTime + "FF");
        } else {
            timearr = ByteUtils.hexToBytes(terminalTime + "06");
        }

        StringBuilder buff = new StringBuilder();
        for (byte b : timearr) {
            buff.append(b).append(",");
        }
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;
        String str;
        // Padding makes 8 or 12 hex digits: "123456789" becomes "FFF123456789", six bytes. An
        // amount longer than 12 digits makes substring throw.
        if (amount.length() > 8) {
            str = "FFFFFFFFFFFF";
        } else {
            str = "FFFFFFFF";
        }
        int len = 0;
        if (amount != null && !"".equals(amount)) {
            len = amount.length();
        }
        Logger.trace("tradeamount:" + amount);
        str = str.substring(0, str.length() - len);
        str += amount;
        Logger.trace("EMVStart>> str: " + str);
        timearr = ByteUtils.hexToBytes(str);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;
        // Short amounts get "0000" before the currency, giving four bytes against two for long
        // ones, which keeps the total at 18 bytes before the amount text.
        if (amount.length() > 8) {
            str = "";
        } else {
            str = "0000";
        }
        if (currencyCode.length() == 3) {
            currencyCode = "0" + currencyCode;
        }
        timearr = ByteUtils.hexToBytes(str + currencyCode);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index += timearr.length;

        // The length byte also counts the zero written after the text: "100" gives 04 '1' '0' '0'
        // 00. The cashback field below follows the same rule.
        paras[index++] = (byte) (amount.length() + 1);
        System.arraycopy(amount.getBytes(), 0, paras, index, amount.length());
        index += amount.length();

        paras[index++] = 0;
        paras[index++] = (byte) (cashbackAmount.length() + 1);
        System.arraycopy(cashbackAmount.getBytes(), 0, paras, index, cashbackAmount.length());
        index += cashbackAmount.length();

        paras[index++] = 0;

        // Integer division, so a timeout of 65 gives 6. Only the first byte of intToBytes's result
        // is copied.
        byte[] timeBytes = ByteUtils.intToBytes(service.getTradeTimeout() / 10);
        System.arraycopy(timeBytes, 0, paras, index++, 1);

        // The same 60 is used as the receiveResponse timeout.
        PosCommand command = new PosCommand(22, 48, 60, paras);
        pos.sendCommand(command);
        return pos.receiveResponse(60);
    }

    /**
     * Build the pack that select the emv option
     */

    private PosResponse buildEmvOptionPacket(BasePosDevice pos) {
        // An option other than the two named ones leaves the byte at 0, as START does.
        byte[] paras = new byte[1];
        if (service.getEmvOption() == EmvOption.START) {
            paras[0] = 0;
        } else if (service.getEmvOption() == EmvOption.START_WITH_FORCE_ONLINE) {
            paras[0] = 1;
        }
        PosCommand command = new PosCommand(22, 48, 60, paras);
        pos.sendCommand(command);
        return pos.receiveResponse(60);
    }

    /**
     * Send Emv Online Data to POS
     */
    private PosResponse sendOnlineData(BasePosDevice pos, String paras) {
        PosCommand command = new PosCommand(22, 64, 30, ByteUtils.hexToBytes(paras));
        pos.sendCommand(command);
        return pos.receiveResponse(30);
    }

    /**
     * Query the POS and return its answer as a hex string
     */

    private String queryHexResult(BasePosDevice pos, String paras) {
        PosCommand command = new PosCommand(22, 48, 10, ByteUtils.hexToBytes(paras));
        pos.sendCommand(command);
        PosResponse uc = pos.receiveResponse(10);
        boolean f = service.isResponseOk(uc);
        if (!f) {
            return "";
        }
        return ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length()));
    }

    /**
     * Send the index of the selected EMV application to the POS
     */
    private PosResponse sendBatchIndex(BasePosDevice pos, int index) {

        // The app index is cast to one byte, so indexes above 255 lose their high bits.
        PosCommand command = new PosCommand(22, 49, 60, new byte[]{(byte) index});
        pos.sendCommand(command);
        return pos.receiveResponse(60);
    }

    /**
     * Send the PIN mode and the PIN to the POS
     */

    private PosResponse sendPinBlock(BasePosDevice pos, String pinMode, String pin) {
        byte[] pinArrs = new byte[0];
        int pinLen=0;
        if(!"".equals(pin) && pin != null) {
            pinArrs = pin.getBytes();
            pinLen =pinArrs.length;
        }

        String pin_key_tmp = ByteUtils.byteArray2Hex(pinArrs);
        pin_key_tmp = pin_key_tmp + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        pin_key_tmp = pin_key_tmp.substring(0, 32);

        byte[] pin_key = ByteUtils.hexToBytes(pin_key_tmp);
        DesUtil.encrypt(pin_key,pin_key);

        String str = pinMode + ByteUtils.byteArray2Hex(ByteUtils.intToBytes(pinLen)) + ByteUtils.byteArray2Hex(pinArrs);
        PosCommand command = new PosCommand(22, 50, 60, ByteUtils.hexToBytes(str));
        pos.sendCommand(command);
        return pos.receiveResponse(60);
    }

    /**
     * Send init infomation to init the session
     */
    private PosResponse sendInitSession(BasePosDevice pos, String amount, String terminalTime) {
        // Uses the same amount padding as the kernel path: time, FF, then the amount left-padded
        // with F to eight hex digits.
        String str = "FFFFFFFF";
        int len = amount.length();
        str = terminalTime + "FF" + str.substring(0, str.length() - len) + amount;
        Logger.debug("EMVInitSession=================arg : " + str);
        byte[] paras = ByteUtils.hexToBytes(str);
        PosCommand command = new PosCommand(22, 0, 10, paras);
        pos.sendCommand(command);
        return pos.receiveResponse(10);
    }

    private PosResponse sendTradeType(BasePosDevice pos, String str) {
        Logger.debug("tradeType : " + str);
        byte[] paras = ByteUtils.hexToBytes(str);
        PosCommand command = new PosCommand(22, 16, 10, paras);
        pos.sendCommand(command);
        return pos.receiveResponse(10);
    }

    /**
     * Read card information for the given function type
     */

    protected void queryCardInfo(BasePosDevice pos, String funType, String transTime, String random) {
        service.onRequestWaitingUser();
        String transType = "05";
        String str = transTime + "FF";
        // The length is the count of hex characters, not bytes: a 14-digit time plus FF gives 16.
        String lenString = ByteUtils.byteArray2Hex(ByteUtils.intToBytes(str.length()));
        byte[] r = random.getBytes();
        byte[] paras = ByteUtils.hexToBytes(funType + transType + lenString + str + ByteUtils.byteArray2Hex(r));
        PosCommand command = new PosCommand(22, 176, 30, paras);
        pos.sendCommand(command);
        PosResponse uc = pos.receiveResponse(30);
        boolean f = service.isResponseOk(uc);
        if (f) {
            // Here the kernel reads the card itself with the poller serving its requests. The card
            // is powered off and the kernel released before the result is reported.
            if (uc.responseCode() == 0x49 || service.isConsoleMode()) {
                service.onRequestDisplay(Display.PLEASE_WAIT);
                A01Kernel kernel = A01Kernel.getInstance();
                int ret = kernel.java_initializeEMVFile();
                if (ret < 0) {
                    // A kernel setup failure ends this method with no callback.
                    return;
                }
                ret = kernel.java_initializeEMVOper();
                if (ret < 0) {
                    return;
                }
                kernel.java_initEMVSession();
                byte[] adTime = ByteUtils.hexToBytes(str);
                kernel.java_set_trans_datatime(adTime, adTime.length);
                emvRunning = true;
                new Thread(new EmvStatusPoller()).start();
                kernel.java_a01kernel_init();
                byte[] cardNoData = kernel.java_get_icc_card_no(0x05, ByteUtils.hexToBytes(funType)[0]);
                powerOffCard("");
                kernel.java_a01kernel_release();
                emvRunning = false;
                // funType "01" reports the data as card-number text, "02" reports nothing on this
                // path, and any other type reports it as hex batch data.
                if (funType.equals("01")) {
                    String cardNoStr = new String(cardNoData);
                    service.onGetCardNoResult(cardNoStr);
                } else if (funType.equals("02")) {

                } else {
                    String str22 = ByteUtils.byteArray2Hex(cardNoData);
                    service.onRequestBatchData(str22);
                }
                return;
            }
            // An empty first reply is followed by another command, whose reply is used as the card
            // data.
            if (uc.length() == 0) {
                service.onRequestDisplay(Display.PLEASE_WAIT);
                command = new PosCommand(34, 0, 0, 30);
                pos.sendCommand(command);
                uc = pos.receiveResponse(30);
                if (!service.isResponseOk(uc)) {
                    return;
                }
            }
            // Repeats only after an app selection with a good reply; every card-data branch
            // returns.
            do {
                if (uc.result() == 2) {  // select emv app
                    Logger.debug("select emv app");
                    ArrayList<String> appList = new ArrayList<String>();
                    int allLen = uc.length();
                    Logger.debug("alllen = " + allLen);
                    int index = 0;
                    int appCount = uc.getByte(index++);
                    Logger.debug("appCount = " + appCount);
                    for (int i = 0; i < appCount; i++) {
                        index += 2;
                        int app1Len = uc.getByte(index++);
                        byte[] byte_b = uc.getBytes(index, app1Len);
                        String app1 = new String(byte_b);
                        index += app1Len;
                        appList.add(i, app1);
                    }
                    setTradeState(EmvTradeState.WAITING);
                    service.onRequestSelectEmvApp(appList);
                    // Unbounded wait, as in selectEmvApp.
                    while (getTradeState() == EmvTradeState.WAITING) {
                        try {
                            Thread.sleep(pollIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.debug("select emv app getEmvTradeState()= " + getTradeState());
                    setTradeState(EmvTradeState.WAITING);
                    if (service.isTradeRunning()) {
                        uc = sendBatchIndex(pos, service.getSelectedAppIndex());
                    } else {
                        return;
                    }
                } else {
                    if (funType.equals("01")) {
                        byte[] cardNoData = uc.getBytes(0, uc.length());
                        String cardNoStr = new String(cardNoData);
                        Logger.debug("cardNoStr received");
                        service.onGetCardNoResult(cardNoStr);
                        return;
                    } else if (funType.equals("02")) {
                        Logger.debug("ss: " + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
                        int index = 0;
                        // For "02" the reply holds a length-prefixed service code, then a track
                        // block. The block hex is taken from its length byte on, so bytes 03 'A'
                        // 'B' 'C' 02 11 22 give serviceCode "ABC" and trackblock "021122".
                        int namelen = uc.getByte(index++);
                        byte[] byte_b = uc.getBytes(index, namelen);
                        String serviceCode = new String(byte_b);
                        index += namelen;
                        int trackBlockLen = ByteUtils.bytesToInt(new byte[]{uc.getByte(index++)});
                        String trackBlock = ByteUtils.byteArray2Hex(uc.getBytes(index - 1, trackBlockLen + 1));
                        index += trackBlockLen;
                        Hashtable<String, String> r1 = new Hashtable<String, String>();
                        r1.put("serviceCode", serviceCode);
                        r1.put("trackblock", trackBlock);
                        service.onReturniccCashBack(r1);
                        return;
                    } else {
                        String str22 = ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length()));
                        service.onRequestBatchData(str22);
                        return;
                    }
                }
            } while (service.isResponseOk(uc));
        }
    }

    /**
     * Passes isOnline false, so posId is not changed and the table carries whatever posId already
     * holds.
     */
    protected Hashtable<String, String> parseCardTlv(String res) {
        return parseTlvRecord(false, res);
    }

    /**
     * Always uses the fixed card record layout, whatever transMode is.
     */
    protected Hashtable<String, String> parseCardTlvBypass(String res) {
        return parseCardRecord(false, res);
    }

    /**
     * parse the card record
     */
    private Hashtable<String, String> parseCardRecord(boolean isOnline, String res) {
        try {
            return readCardRecord(isOnline, res);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            Logger.info("card record length fields exceed the data length");
            return new Hashtable<String, String>();
        }
    }

    /**
     * Layout: a two-byte ICC data length and data, two skipped bytes, then length-prefixed fields
     * in a fixed order (three encrypted tracks, format ID, masked PAN, expiry, service code, name,
     * PIN block, two KSNs). Optional fields follow while bytes remain. Text fields use the default
     * charset; the others become hex.
     */
    private Hashtable<String, String> readCardRecord(boolean isOnline, String res) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        Logger.debug("Hashtable-anlysData:" + transMode);
        byte[] uc = ByteUtils.hexToBytes(res);
        int countLen = uc.length;
        int index = 0;
        int iccdataLen = ByteUtils.bytesToInt(new byte[]{uc[index++], uc[index++]});
        byte[] iccdataarrs = new byte[iccdataLen];
        System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
        String iccdata = ByteUtils.byteArray2Hex(iccdataarrs);
        index += iccdataLen;
        // A record that ends after the ICC data gives a table with only iccdata, without posID.
        if (index >= countLen) {
            hashtable.put("iccdata", iccdata);
            return hashtable;
        }
        // two bytes before the track data are skipped
        index += 2;
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        // Each length is a signed byte, so 0x80 or more gives a negative size that parseCardRecord
        // turns into an empty table.
        int encTrack1Len = uc[index++];
        byte[] arrs = new byte[encTrack1Len];
        System.arraycopy(uc, index, arrs, 0, encTrack1Len);
        String encTrack1 = ByteUtils.byteArray2Hex(arrs);
        index += encTrack1Len;
        int encTrack2Len = uc[index++];
        arrs = new byte[encTrack2Len];
        System.arraycopy(uc, index, arrs, 0, encTrack2Len);
        String encTrack2 = ByteUtils.byteArray2Hex(arrs);
        index += encTrack2Len;
        int encTrack3Len = uc[index++];
        arrs = new byte[encTrack3Len];
        System.arraycopy(uc, index, arrs, 0, encTrack3Len);
        String encTrack3 = ByteUtils.byteArray2Hex(arrs);
        index += encTrack3Len;
        int formatIDLen = uc[index++];
        arrs = new byte[formatIDLen];
        System.arraycopy(uc, index, arrs, 0, formatIDLen);
        String formatID = new String(arrs);
        index += formatIDLen;
        int maskedPANLen = uc[index++];
        arrs = new byte[maskedPANLen];
        System.arraycopy(uc, index, arrs, 0, maskedPANLen);
        String maskedPAN = new String(arrs);
        index += maskedPANLen;
        int expiryDateLen = uc[index++];
        arrs = new byte[expiryDateLen];
        System.arraycopy(uc, index, arrs, 0, expiryDateLen);
        String expiryDate = new String(arrs);
        index += expiryDateLen;
        int serviceCodeLen = uc[index++];
        arrs = new byte[serviceCodeLen];
        System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
        String serviceCode = new String(arrs);
        index += serviceCodeLen;
        int cardHolderNameLen = uc[index++];
        arrs = new byte[cardHolderNameLen];
        System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
        String cardholderName = new String(arrs);
        index += cardHolderNameLen;
        int pinBlockLen = uc[index++];
        arrs = new byte[pinBlockLen];
        System.arraycopy(uc, index, arrs, 0, pinBlockLen);
        String pinBlock = ByteUtils.byteArray2Hex(arrs);
        index += pinBlockLen;
        int trackksnLen = uc[index++];
        arrs = new byte[trackksnLen];
        System.arraycopy(uc, index, arrs, 0, trackksnLen);
        String trackksn = ByteUtils.byteArray2Hex(arrs);
        index += trackksnLen;
        int pinKsnLen = uc[index++];
        arrs = new byte[pinKsnLen];
        System.arraycopy(uc, index, arrs, 0, pinKsnLen);
        String pinKsn = ByteUtils.byteArray2Hex(arrs);
        index += pinKsnLen;
        String trackRandomNumber = "";
        String pinRandomNumber = "";
        if (index < countLen) {
            int trackRandomNumberLen = uc[index++];
            arrs = new byte[trackRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
            trackRandomNumber = ByteUtils.byteArray2Hex(arrs);
            index += trackRandomNumberLen;
        }
        if (index < countLen) {
            int pinRandomNumberLen = uc[index++];
            arrs = new byte[pinRandomNumberLen];
            System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
            pinRandomNumber = ByteUtils.byteArray2Hex(arrs);
            index += pinRandomNumberLen;
        }
        String psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc[index++];
            arrs = new byte[psamNoLen];
            System.arraycopy(uc, index, arrs, 0, psamNoLen);
            psamNo = new String(arrs);
            index += psamNoLen;
        }
        if (index < countLen) {
            track1Length = uc[index++] + "";
            track2Length = uc[index++] + "";
            track3Length = uc[index++] + "";
        }
        String encPAN = "";
        if (index < countLen) {
            int encPANLen = uc[index++];
            arrs = new byte[encPANLen];
            System.arraycopy(uc, index, arrs, 0, encPANLen);
            encPAN = ByteUtils.byteArray2Hex(arrs);
            index += encPANLen;
        }
        String cardSquNo = "";
        if (index < countLen) {
            // A length of 1 means the next byte is the card sequence number (01 05 gives "05").
            // Any other length skips that many bytes and reads a length-prefixed number, so 10,
            // sixteen bytes, then 01 07 gives "07".
            int md5Len = uc[index++];
            if (md5Len == 1) {
                if (index < countLen) {
                    int cardSquNoLen = md5Len;
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                    cardSquNo = ByteUtils.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            } else {
                index += md5Len;
                if (index < countLen) {
                    int cardSquNoLen = uc[index++];
                    byte[] cardSquNoArrs = new byte[cardSquNoLen];
                    System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                    cardSquNo = ByteUtils.byteArray2Hex(cardSquNoArrs);
                    index += cardSquNoLen;
                }
            }
        }
        String iccCardAppexpiryDate = "";
        if (index < countLen) {
            int iccCardAppexpiryDateLen = uc[index++];
            byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
            System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0, iccCardAppexpiryDateLen);
            iccCardAppexpiryDate = ByteUtils.byteArray2Hex(iccCardAppexpiryDateArrs);
            index += iccCardAppexpiryDateLen;
        }

        // Only online parsing replaces posId: with the parseModeData value when bytes remain, or
        // with an empty string when none do.
        if (isOnline) {
            if (index < countLen) {
                int obuflen = countLen - index;
                byte[] obuf = new byte[obuflen];
                System.arraycopy(uc, index, obuf, 0, obuflen);
                index += obuflen;
                Hashtable<String, String> reshash = ByteUtils.parseModeData(transMode, obuf);
                posId = reshash.get("posID");
            } else {
                posId = "";
            }
        }
        hashtable.put("posID", posId);
        String ExpiryDate;
        // A hex app expiry of 12 or more digits is cut to digits 6 to 11, so "ABCDEF123456" gives
        // "123456". Shorter values are used as they are.
        if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
            ExpiryDate = iccCardAppexpiryDate.substring(6, 12);
        } else {
            ExpiryDate = iccCardAppexpiryDate;
        }
        // Only tracks 2 and 3 are joined; track 1 is kept only under encTrack1.
        String encTracks = encTrack2 + encTrack3;
        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", ExpiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("track1Length", track1Length.trim());
        hashtable.put("track2Length", track2Length.trim());
        hashtable.put("track3Length", track3Length.trim());
        hashtable.put("encTracks", encTracks.trim());
        hashtable.put("encTrack1", encTrack1);
        hashtable.put("encTrack2", encTrack2);
        hashtable.put("encTrack3", encTrack3);
        hashtable.put("pinBlock", pinBlock);
        hashtable.put("trackRandomNumber", trackRandomNumber);
        hashtable.put("pinRandomNumber", pinRandomNumber);
        hashtable.put("psamNo", psamNo);
        hashtable.put("encPAN", encPAN);
        hashtable.put("iccdata", iccdata);
        hashtable.put("cardSquNo", cardSquNo);
        hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        hashtable.put("trackksn", trackksn);
        hashtable.put("pinKsn", pinKsn);
        return hashtable;
    }

    /**
     * parse the TLV data
     */

    private Hashtable<String, String> parseTlvRecord(boolean isOnline, String res) {
        try {
            return readTlvRecord(isOnline, res);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            Logger.info("tlv record length fields exceed the data length");
            return new Hashtable<String, String>();
        }
    }

    /**
     * The layout depends on transMode from the last readEmvResult. Modes 0, 0x10, 0x26 and 0x30
     * return the input as-is under tlv; 0x20, 0x11 and 0x17 use their ByteUtils parsers; any other
     * mode reads the same record as readCardRecord.
     */
    private Hashtable<String, String> readTlvRecord(boolean isOnline, String res) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        Logger.debug("Hashtable-anlysData:" + transMode);
        if (transMode == 0 || transMode == 0x10 || transMode == 0x26 || transMode == 0x30) {
            hashtable.put("tlv", res);
        } else if (transMode == 0x20) {
            hashtable = ByteUtils.parseTlvMode20(res);
        } else if (transMode == 0x11) {
            hashtable = ByteUtils.parseTlvMode11(res);
        } else if (transMode == 0x17) {
            hashtable = ByteUtils.parseTlvMode17(res);
        } else {
            byte[] uc = ByteUtils.hexToBytes(res);
            int countLen = uc.length;
            int index = 0;
            int iccdataLen = ByteUtils.bytesToInt(new byte[]{uc[index++], uc[index++]});
            byte[] iccdataarrs = new byte[iccdataLen];
            System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
            String iccdata = ByteUtils.byteArray2Hex(iccdataarrs);
            index += iccdataLen;
            if (index >= countLen) {
                hashtable.put("iccdata", iccdata);
                return hashtable;
            }
            // two bytes before the track data are skipped
            index += 2;
            String track1Length = "";
            String track2Length = "";
            String track3Length = "";
            int encTrack1Len = uc[index++];
            byte[] arrs = new byte[encTrack1Len];
            System.arraycopy(uc, index, arrs, 0, encTrack1Len);
            String encTrack1 = ByteUtils.byteArray2Hex(arrs);
            index += encTrack1Len;
            int encTrack2Len = uc[index++];
            arrs = new byte[encTrack2Len];
            System.arraycopy(uc, index, arrs, 0, encTrack2Len);
            String encTrack2 = ByteUtils.byteArray2Hex(arrs);
            index += encTrack2Len;
            int encTrack3Len = uc[index++];
            arrs = new byte[encTrack3Len];
            System.arraycopy(uc, index, arrs, 0, encTrack3Len);
            String encTrack3 = ByteUtils.byteArray2Hex(arrs);
            index += encTrack3Len;
            int formatIDLen = uc[index++];
            arrs = new byte[formatIDLen];
            System.arraycopy(uc, index, arrs, 0, formatIDLen);
            String formatID = new String(arrs);
            index += formatIDLen;
            int maskedPANLen = uc[index++];
            arrs = new byte[maskedPANLen];
            System.arraycopy(uc, index, arrs, 0, maskedPANLen);
            String maskedPAN = new String(arrs);
            index += maskedPANLen;
            int expiryDateLen = uc[index++];
            arrs = new byte[expiryDateLen];
            System.arraycopy(uc, index, arrs, 0, expiryDateLen);
            String expiryDate = new String(arrs);
            index += expiryDateLen;
            int serviceCodeLen = uc[index++];
            arrs = new byte[serviceCodeLen];
            System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
            String serviceCode = new String(arrs);
            index += serviceCodeLen;
            int cardHolderNameLen = uc[index++];
            arrs = new byte[cardHolderNameLen];
            System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
            String cardholderName = new String(arrs);
            index += cardHolderNameLen;
            int pinBlockLen = uc[index++];
            arrs = new byte[pinBlockLen];
            System.arraycopy(uc, index, arrs, 0, pinBlockLen);
            String pinBlock = ByteUtils.byteArray2Hex(arrs);
            index += pinBlockLen;
            int trackksnLen = uc[index++];
            arrs = new byte[trackksnLen];
            System.arraycopy(uc, index, arrs, 0, trackksnLen);
            String trackksn = ByteUtils.byteArray2Hex(arrs);
            index += trackksnLen;
            int pinKsnLen = uc[index++];
            arrs = new byte[pinKsnLen];
            System.arraycopy(uc, index, arrs, 0, pinKsnLen);
            String pinKsn = ByteUtils.byteArray2Hex(arrs);
            index += pinKsnLen;
            String trackRandomNumber = "";
            String pinRandomNumber = "";
            if (index < countLen) {
                int trackRandomNumberLen = uc[index++];
                arrs = new byte[trackRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
                trackRandomNumber = ByteUtils.byteArray2Hex(arrs);
                index += trackRandomNumberLen;
            }
            if (index < countLen) {
                int pinRandomNumberLen = uc[index++];
                arrs = new byte[pinRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
                pinRandomNumber = ByteUtils.byteArray2Hex(arrs);
                index += pinRandomNumberLen;
            }
            String psamNo = "";
            if (index < countLen) {
                int psamNoLen = uc[index++];
                arrs = new byte[psamNoLen];
                System.arraycopy(uc, index, arrs, 0, psamNoLen);
                psamNo = new String(arrs);
                index += psamNoLen;
            }
            if (index < countLen) {
                track1Length = uc[index++] + "";
                track2Length = uc[index++] + "";
                track3Length = uc[index++] + "";
            }
            String encPAN = "";
            if (index < countLen) {
                int encPANLen = uc[index++];
                arrs = new byte[encPANLen];
                System.arraycopy(uc, index, arrs, 0, encPANLen);
                encPAN = ByteUtils.byteArray2Hex(arrs);
                index += encPANLen;
            }
            String cardSquNo = "";
            // Unlike readCardRecord there is no extra length step here: the byte is the plain
            // length of the sequence number.
            if (index < countLen) {
                int cardSquNoLen = uc[index++];
                byte[] cardSquNoArrs = new byte[cardSquNoLen];
                System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                cardSquNo = ByteUtils.byteArray2Hex(cardSquNoArrs);
                index += cardSquNoLen;
            }
            String iccCardAppexpiryDate = "";
            if (index < countLen) {
                int iccCardAppexpiryDateLen = uc[index++];
                byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
                System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0, iccCardAppexpiryDateLen);
                iccCardAppexpiryDate = ByteUtils.byteArray2Hex(iccCardAppexpiryDateArrs);
                index += iccCardAppexpiryDateLen;
            }

            if (isOnline) {
                if (index < countLen) {
                    int obuflen = countLen - index;
                    byte[] obuf = new byte[obuflen];
                    System.arraycopy(uc, index, obuf, 0, obuflen);
                    index += obuflen;
                    Hashtable<String, String> reshash = ByteUtils.parseModeData(transMode, obuf);
                    posId = reshash.get("posID");
                } else {
                    posId = "";
                }
            }
            hashtable.put("posID", posId);
            String ExpiryDate;
            if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12) {
                ExpiryDate = iccCardAppexpiryDate.substring(6, 12);
            } else {
                ExpiryDate = iccCardAppexpiryDate;
            }
            String encTracks = encTrack2 + encTrack3;
            hashtable.put("formatID", formatID);
            hashtable.put("maskedPAN", maskedPAN);
            hashtable.put("expiryDate", ExpiryDate);
            hashtable.put("cardholderName", cardholderName);
            hashtable.put("serviceCode", serviceCode);
            hashtable.put("track1Length", track1Length.trim());
            hashtable.put("track2Length", track2Length.trim());
            hashtable.put("track3Length", track3Length.trim());
            hashtable.put("encTracks", encTracks.trim());
            hashtable.put("encTrack1", encTrack1);
            hashtable.put("encTrack2", encTrack2);
            hashtable.put("encTrack3", encTrack3);
            hashtable.put("pinBlock", pinBlock);
            hashtable.put("trackRandomNumber", trackRandomNumber);
            hashtable.put("pinRandomNumber", pinRandomNumber);
            hashtable.put("psamNo", psamNo);
            hashtable.put("encPAN", encPAN);
            hashtable.put("iccdata", iccdata);
            hashtable.put("cardSquNo", cardSquNo);
            hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
            hashtable.put("trackksn", trackksn);
            hashtable.put("pinKsn", pinKsn);
        }

        return hashtable;
    }

    /**
     * True when the last parse or result handler left a non-empty script result.
     */
    protected boolean isIssScriptRes() {
        Logger.debug("issScriptRes: " + issScriptResult);
        return issScriptResult != null && !"".equals(issScriptResult);
    }

    /**
     * Send an APDU to the card and return the card answer as hex
     */
    protected String transmitIccApdu(String paras) {
        String s1;
        if (service.isConsoleMode() && service.console.cardReader.isCardReady()) {
            int[] cardApdu = service.console.cardReader.transmitApdu(ByteUtils.bytesToInts(ByteUtils.hexToBytes(paras)));
            s1 = cardApdu != null && cardApdu.length != 0 ? ByteUtils.byteArray2Hex(ByteUtils.intsToBytes(cardApdu)) : "";
        } else {
            PosCommand command = new PosCommand(22, 112, 5, ByteUtils.hexToBytes(paras));
            service.posDevice.sendCommand(command);
            PosResponse uc = service.posDevice.receiveResponse(5);
            boolean f = service.isResponseOk(uc);
            if (!f) {
                s1 = "";
            } else {
                Logger.info("icc_transmit read: " + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
                int index = 0;
                int re = ByteUtils.bytesToInt(new byte[]{uc.getByte(index++)});
                if (re == 0) {
                    s1 = "";
                } else {
                    int apduLen = ByteUtils.bytesToInt(new byte[]{uc.getByte(index++)});
                    int apduMaskLen = ByteUtils.bytesToInt(new byte[]{uc.getByte(index++)});
                    // Status 17 adds 255 to both lengths and 18 only to the second, so status 18
                    // with a length byte of 0x10 reads 271 bytes. Only the second length decides
                    // how much is returned.
                    if (re == 17) {
                        apduLen += 255;
                        apduMaskLen += 255;
                    } else if (re == 18) {
                        apduMaskLen += 255;
                    }
                    s1 = ByteUtils.byteArray2Hex(uc.getBytes(index, apduMaskLen));
                }
            }
        }
        return s1;
    }

    protected String getTagValue(byte[] aData) {
        byte[] ret = A01Kernel.getInstance().java_get_tag(aData);
        return ByteUtils.byteArray2Hex(ret);
    }

    /**
     * Power off the card
     */
    protected String powerOffCard(String paras) {
        // Returns a fixed hex value on success and an empty string when the device reply fails;
        // the console path always reports success after closing the card.
        String s1;
        if (service.isConsoleMode() && service.console.cardReader.isCardReady()) {
            service.console.closeIcc();
            s1 = "1122";
        } else {
            PosCommand command = new PosCommand(22, 128, 10, ByteUtils.hexToBytes(paras));
            service.posDevice.sendCommand(command);
            PosResponse uc = service.posDevice.receiveResponse(10);
            boolean f = service.isResponseOk(uc);
            s1 = !f ? "" : "1122";
        }
        return s1;
    }

    /**
     * Reset the card and return its ATR as hex
     */
    protected String resetCardAtr(String paras) {
        String s1;
        // The console reader gets one retry when the first reset gives an empty ATR.
        if (service.isConsoleMode() && service.console.cardReader.isCardReady()) {
            int[] cardATR = service.console.cardReader.resetCard();
            if (cardATR.length == 0) {
                Logger.info("reset fail ");
                cardATR = service.console.cardReader.resetCard();
            }
            if (cardATR.length != 0) {
                byte[] atr = ByteUtils.intsToBytes(cardATR);
                s1 = ByteUtils.byteArray2Hex(atr);
            } else {
                s1 = "";
            }
        } else {
            PosCommand command = new PosCommand(22, 96, 10, ByteUtils.hexToBytes(paras));
            service.posDevice.sendCommand(command);
            PosResponse uc = service.posDevice.receiveResponse(10);
            boolean f = service.isResponseOk(uc);
            if (!f) {
                s1 = "";
            } else {
                // After the non-zero status byte, ten bytes and then one more are skipped, so the
                // ATR length is read at byte 12 and the ATR starts at byte 13.
                int index = 0;
                int re = uc.getByte(index++);
                if (re == 0) {
                    s1 = "";
                } else {
                    ByteUtils.byteArray2Hex(uc.getBytes(index, 10));
                    index += 10;
                    uc.getByte(index++);
                    int atrMaskLen = uc.getByte(index++);
                    s1 = ByteUtils.byteArray2Hex(uc.getBytes(index, atrMaskLen));
                }
            }
        }
        return s1;
    }

    /**
     * Encrypt the EMV online data
     */
    protected String encryptOnlineDataCommand(String paras) {
        String s1;
        if (service.isConsoleMode() && service.console.cardReader.isCardReady()) {
            Logger.info("emv_online_data_encrypt: " + paras);
            byte[] arrs = A01Kernel.getInstance().java_get_packet_emv_online_data(ByteUtils.hexToBytes(paras));
            s1 = ByteUtils.byteArray2Hex(arrs);
        } else {
            PosCommand command = new PosCommand(22, 51, 10, ByteUtils.hexToBytes(paras));
            service.posDevice.sendCommand(command);
            PosResponse uc = service.posDevice.receiveResponse(10);
            boolean f = service.isResponseOk(uc);
            s1 = !f ? "" : uc.length() == 0 ? "" : ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length()));
        }
        return s1;
    }

    /**
     * Let the POS ask for the PIN; returns the PIN length or a negative error
     */
    protected int getEmvPinCommand(String paras) {
        PosCommand command = new PosCommand(16, 114, 30, ByteUtils.hexToBytes(paras));
        service.posDevice.sendCommand(command);
        PosResponse uc = service.posDevice.receiveResponse(30);
        boolean f = service.isResponseOk(uc);
        int ret;
        if (!f) {
            ret = -3;
        } else {
            ret = ByteUtils.bytesToInt(uc.getBytes(0, 1));
            if (ret != 255 && ret != 238) {
                if (ret == 254) {
                    ret = -2;
                }
            } else {
                byte[] ob = new byte[]{(byte) ret, (byte) ret};
                A01Kernel.getInstance().java_set_emv_pin(ob, 2);
                ret = -3;
            }
        }
        return ret;
    }

    /**
     * Ask the user for the PIN; returns the PIN length or a negative error
     */
    protected int inputEmvPin() {
        tradeState = EmvTradeState.WAITING;
        service.onRequestSetPin();
        while (tradeState == EmvTradeState.WAITING) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String emvPin = service.getPin();
        int ret;
        if (tradeState == EmvTradeState.CANCEL) {
            ret = -3;
        } else if (tradeState == EmvTradeState.SET) {
            if (emvPin != null && !"".equals(emvPin)) {
                if ("EMPTYPIN".equals(emvPin)) {
                    ret = 0;
                } else {
                    ret = emvPin.length();
                }
            } else {
                ret = -2;
            }
        } else {
            ret = -3;
        }
        tradeState = EmvTradeState.WAITING;
        if (!service.isTradeRunning()) {
            ret = -3;
        } else {
            // The confirmation displays appear only while the trade is still running.
            service.onRequestDisplay(Display.PIN_OK);
            service.onRequestDisplay(Display.PROCESSING);
        }
        return ret;
    }

    // ============================================
    // Polling thread for A01Kernel status
    // ============================================

    private class EmvStatusPoller implements Runnable {
        public EmvStatusPoller() {
        }

        public void run() {
            try {
                A01Kernel kernel = A01Kernel.getInstance();
                while (emvRunning) {
                    int status = kernel.java_get_emv_status();
                    try {
                    switch (status) {
                        case ICC_STATUS_1:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            byte[] r = powerOnIcc(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] power on: " + ByteUtils.byteArray2Hex(r));
                            kernel.java_set_jni_temp_buf(r, r.length);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_2:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            r = powerOffIcc(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            kernel.java_set_jni_temp_buf(r, r.length);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_3:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            r = iccTransmit(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] icc_transmit: " + ByteUtils.byteArray2Hex(r));
                            kernel.java_set_jni_temp_buf(r, r.length);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_4:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            byte[] arr = kernel.java_get_jni_temp_buf();
                            // The first three temp buffer bytes are the PIN type, maximum length
                            // and last error, widened as signed bytes.
                            int ret = getEmvPin(arr[0], arr[1], arr[2]);
                            Logger.info("[doEmvApp] get_emv_pin: " + ret);
                            // Only a negative result is written, as the length of an empty buffer;
                            // for a successful entry getEmvPin has already given the kernel the
                            // PIN block.
                            if (ret < 0) {
                                kernel.java_set_jni_temp_buf(new byte[0], ret);
                            }
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_5:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            ret = selectEmvApp(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len(), 30);
                            Logger.info("[doEmvApp] __get_select_emv_app_result: " + ret);
                            kernel.java_set_jni_temp_buf(new byte[0], ret);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_6:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            ret = getCardNoResult(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __get_select_emv_app_result: " + ret);
                            kernel.java_set_jni_temp_buf(new byte[0], ret);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_7:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            ret = saveEmvWater(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __save_emv_water: " + ret);
                            kernel.java_set_jni_temp_buf(new byte[0], ret);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_8:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            r = goOnlineRequest(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __go_online: " + ByteUtils.byteArray2Hex(r));
                            kernel.java_set_jni_temp_buf(r, r.length);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_9:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            r = goOnlineResult(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __go_online_result: " + ByteUtils.byteArray2Hex(r));
                            kernel.java_set_jni_temp_buf(r, r.length);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_10:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            byte[] resp = kernel.java_get_jni_temp_buf();
                            int len = resp.length;
                            // The first byte is the exception type and the rest is the data. An
                            // empty buffer makes the new array size -1, which throws, and the
                            // catch below then sends an empty reply.
                            int type = resp[0];
                            byte[] buff = new byte[len - 1];
                            System.arraycopy(resp, 1, buff, 0, len - 1);
                            ret = emvIccException(type, buff, len - 1);
                            Logger.info("[doEmvApp] __emv_icc_exception: " + ret);
                            kernel.java_set_jni_temp_buf(new byte[0], ret);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_11:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            // Only the first temp buffer byte is passed, as the result code.
                            ret = makeNoDataPacket(kernel.java_get_jni_temp_buf()[0]);
                            Logger.info("[doEmvApp] __host_make_nodata_packet: " + ret);
                            kernel.java_set_jni_temp_buf(new byte[0], ret);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_12:
                            kernel.java_set_emv_status(ICC_STATUS_0);
                            r = emvOnlineDataEncrypt(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __emv_online_data_encrypt: " + ByteUtils.byteArray2Hex(r));
                            kernel.java_set_jni_temp_buf(r, r.length);
                            kernel.java_set_emv_status(ICC_STATUS_13);
                            break;
                        case ICC_STATUS_0:
                        default:
                            break;
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any handler failure still gives the kernel an empty reply and the
                        // completion status, so it is not left waiting for this request.
                        kernel.java_set_jni_temp_buf(new byte[0], 0);
                        kernel.java_set_emv_status(ICC_STATUS_13);
                    }
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
                Logger.info("[doEmvApp] thread exit()");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("Vpos: receivePacket Exception");
            }
        }
    }
}

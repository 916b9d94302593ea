package com.bbpos.bbdevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bb03z.DeviceSession;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {

    private static ChannelController channelController;
    private static ChannelMonitor channelMonitor;
    private static ChannelDispatcher channelDispatcher;
    // When set, EMV card data results are reported to the listener as a card number
    private static boolean isEmvCardNumberRequested;
    protected static BBDeviceControllerListener listener;
    private static Context context;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    protected static DeviceSession deviceSession = null;
    protected static CommandManager commandManager = null;
    protected static LinkManager linkManager = null;
    protected static boolean bluetoothV2Active = false;
    private static int activeSlot = -1;
    private static boolean amountPending = false;
    private static TransactionType transactionType = null;
    protected static boolean isProcessing = false;
    private static boolean commandPending = false;
    protected static boolean isWaitingForResponse = false;
    protected static boolean isCancelRequested = false;
    protected static byte currentCommandId;

    /**
     * Constants for the source of the PIN entry.
     */
    public enum PinEntrySource {
        /**
         * Pin entry through phone.
         */
        PHONE,

        /**
         * Pin entry through keypad.
         */
        KEYPAD
    }

    /**
     * Constants for contactless status.
     */
    public enum ContactlessStatus {
        /**
         * EMV is not ready.
         */
        NOT_READY,

        /**
         * EMV is idle.
         */
        IDLE,

        /**
         * EMV is ready to read card.
         */
        READY_TO_READ,

        /**
         * EMV process is in progress.
         */
        PROCESSING,

        /**
         * Card read success.
         */
        CARD_READ_SUCCESS,

        /**
         * EMV process error or card is not removed.
         */
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED
    }

    /**
     * Constants for contactless status tones.
     */
    public enum ContactlessStatusTone {
        /**
         * Show status change success.
         */
        SUCCESS,

        /**
         * Show status change error.
         */
        ALERT
    }

    /**
     * Contants for terminal setting update result.
     */
    public enum TerminalSettingStatus {

        /**
         * The terminal setting was successfully updated.
         */
        SUCCESS,

        /**
         * One of the TLV data was not found.
         */
        TAG_NOT_FOUND,

        /**
         * The TLV length was incorrect for the specified tag.
         */
        LENGTH_INCORRECT,

        /**
         * Contains an TLV that was not pairs.
         */
        TLV_INCORRECT,

        /**
         * The Bootloader does not support this function.
         */
        BOOTLOADER_NOT_SUPPORT,

        /**
         * User tried to write data to a tag that it is not allowed to access.
         */
        TAG_NOT_ALLOWED_TO_ACCESS,

        /**
         * The user defined data was not enabled.
         */
        USER_DEFINED_DATA_NOT_ENALBLED,

        /**
         * Tag was not written correctly.
         */
        TAG_NOT_WRITTEN_CORRECTLY,

        /**
         * Return this value when value is incorrect.
         */
        INVALID_VALUE
    };

    /**
     * Constants for card types.
     */
    public enum CheckCardResult {
        /**
         * No card is detected.
         */
        NO_CARD,

        /**
         * A ICC or NFC card is detected.
         */
        INSERTED_CARD,

        /**
         * ICC card is swiped.
         */
        NOT_ICC,

        /**
         * Card is swiped with invalid format.
         */
        BAD_SWIPE,

        /**
         * MSR card is swiped.
         */
        MSR,

        /**
         * Card is swiped with mag-head failure.
         */
        MAG_HEAD_FAIL,

        /**
         * The card has both mag-stripe and IC, but it was swiped.
         */
        USE_ICC_CARD,

        /**
         * A card is tapped.
         */
        TAP_CARD_DETECTED,

        /**
         * Manual entry.
         */
        MANUAL_PAN_ENTRY
    }

    /**
     * Constants for print data results.
     */
    public enum PrintResult {
        /**
         * Print data was successful.
         */
        SUCCESS,

        /**
         * Print data failed when no paper is loaded or when cover is opened.
         */
        NO_PAPER_OR_COVER_OPENED,

        /**
         * Print data failed because wrong printer command is provided.
         */
        WRONG_PRINTER_COMMAND,

        /**
         * Print data failed because print module overheat
         */
        OVERHEAT,

        /**
         * Print data failed.
         */
        PRINTER_ERROR
    }

    /**
     * Constants for phone entry results.
     */
    public enum PhoneEntryResult {
        /**
         * User successfully typed and entered a phone number.
         */
        ENTERED,

        /**
         * User did not finish or the typed number was invalid,
         * causing a timeout.
         */
        TIMEOUT,

        /**
         * User hit cancel before completion.
         */
        CANCEL,

        /**
         * The length of the phone number was wrong.
         */
        WRONG_LENGTH,

        /**
         * The entry of phone number was bypassed.
         */
        BYPASS
    }

    /**
     * Constants for pin entry results.
     */
    public enum PinEntryResult {
        /**
         * User successfully typed and entered a PIN.
         */
        ENTERED,

        /**
         * User hit bypass and then enter.
         */
        BYPASS,

        /**
         * User hit cancel before completion.
         */
        CANCEL,

        /**
         * User did not finish or the typed number was not valid,
         * causing a timeout.
         */
        TIMEOUT,

        /**
         * User entered a PIN of wrong length.
         */
        WRONG_PIN_LENGTH,

        /**
         * The PIN entered was incorrect.
         */
        INCORRECT_PIN
    }

    /**
     * Constants for transaction results.
     */
    public enum TransactionResult {
        /**
         * EMV transaction was successful.
         */
        APPROVED,

        /**
         * EMV transaction was terminated.
         */
        TERMINATED,

        /**
         * EMV transaction was declined.
         */
        DECLINED,

        /**
         * EMV transaction was canceled or timeout.
         */
        CANCELED_OR_TIMEOUT,

        /**
         * Capk fail.
         */
        CAPK_FAIL,

        /**
         * Not ICC.
         */
        NOT_ICC,

        /**
         * Select application fail.
         */
        SELECT_APP_FAIL,

        /**
         * Device error.
         */
        DEVICE_ERROR,

        /**
         * Card error: application block.
         */
        APPLICATION_BLOCKED,

        /**
         * Card error: ICC card removed.
         */
        ICC_CARD_REMOVED,

        /**
         * Card error: Card block.
         */
        CARD_BLOCKED,

        /**
         * Card error: Card not supported.
         */
        CARD_NOT_SUPPORTED,

        /**
         * Condition not satisfied.
         */
        CONDITION_NOT_SATISFIED,

        /**
         * Invalid ICC Data.
         */
        INVALID_ICC_DATA,

        /**
         * Card error: Missing Mandatory Data
         */
        MISSING_MANDATORY_DATA,

        /**
         * Card error: No EMV applications
         */
        NO_EMV_APPS,

        /**
         * Card scheme not matched.
         */
        CARD_SCHEME_NOT_MATCHED,

        /**
         * EMV transaction was canceled.
         */
        CANCELED,

        /**
         * EMV transaction timed out.
         */
        TIMEOUT
    }

    /**
     * Contants for account selection result.
     */
    public enum AccountSelectionResult {
        /**
         * Account was successfully selected.
         */
        SUCCESS,

        /**
         * Cancelled account type selection.
         */
        CANCEL,

        /**
         * Did not receive terminal response from the device.
         */
        TIMEOUT,

        /**
         * The response sent from the terminal was invalid.
         */
        INVALID_SELECTION
    }


    /***************************************************************************************************** callback */

    protected void notifyDeviceInfo(final Hashtable<String, String> deviceInfoTable) {

        Logger.debug("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);

        if (commandPending) {
            try {
                deviceInfoTable.put("isNewProtocol", bluetoothV2Active + "");
                BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
            } catch (Throwable e) {
                notifyError(Error.UNKNOWN, "");
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnDeviceInfo(deviceInfoTable);
                }
            });
        }

    }

    protected void notifyEmvTransactionLog(String[] transactionLogs) {

        Logger.debug("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
    }

    protected void notifyEmvLoadLog(String[] loadLogs) {

        Logger.debug("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);


    }

    protected void notifyTransactionResult(final TransactionResult transResult, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnTransactionResult] transResult : " + transResult);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnTransactionResult(transResult);
            }
        });
    }

    protected void notifyBatchData(final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnBatchData]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBatchData(tlv);
            }
        });
    }

    protected void notifyReversalData(final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnReversalData]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReversalData(tlv);
            }
        });

    }

    protected void notifyAmountConfirmResult(final boolean isConfirmed) {

        Logger.debug("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    java.lang.Thread.sleep(100);
                } catch (Exception ex) {
                }
                listener.onReturnAmountConfirmResult(isConfirmed);
            }
        });
    }

    protected void notifyPinEntryResult(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPinEntryResult(pinEntryResult, data);
            }
        });

    }

    protected void notifyPhoneNumber(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {

        Logger.debug("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
            }
        });

    }

    protected void notifyEmvCardBalance(final boolean isSuccess, final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess);

    }

    protected void notifyEmvCardDataResult(final boolean isSuccess, final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
        if (!isEmvCardNumberRequested) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnEmvCardDataResult(isSuccess, tlv);
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isSuccess) {
                        listener.onReturnEmvCardNumber(false, "");
                    } else {
                        String cardNumber = decodeTlv(tlv).get("maskedPAN");

                        if (cardNumber == null) {
                            listener.onReturnEmvCardNumber(false, "");
                        } else {
                            cardNumber = cardNumber.replaceAll("f", "X").replaceAll("F", "X");
                            while (cardNumber.endsWith("X")) {
                                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                            }
                            listener.onReturnEmvCardNumber(true, cardNumber);
                        }
                    }
                }
            });
        }


    }

    protected void notifyEmvCardNumber(final boolean isSuccess, final String cardNumber) {

        Logger.debug("[BBDeviceController] [onReturnEmvCardNumber] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardNumber(isSuccess, cardNumber);
            }
        });

    }

    protected void notifyCapkList(final List<CAPK> capkList) {

        Logger.debug("[BBDeviceController] [onReturnCAPKList] capkList : " + capkList);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKList(capkList);
            }
        });

    }

    protected void notifyCapkDetail(final CAPK capk) {

        Logger.debug("[BBDeviceController] [onReturnCAPKDetail] capk : " + capk);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKDetail(capk);
            }
        });
    }

    protected void notifyCapkLocation(final String location) {

        Logger.debug("[BBDeviceController] [onReturnCAPKLocation] location : " + location);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKLocation(location);
            }
        });
    }

    protected void notifyUpdateCapkResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateCAPKResult(isSuccess);
            }
        });

    }

    protected void notifyEmvReportList(final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnEmvReportList] data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReportList(data);
            }
        });

    }

    protected void notifyEmvReport(final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnEmvReport]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReport(tlv);
            }
        });

    }

    protected void notifyMagStripeCardNumber(final CheckCardResult checkCardResult, final String cardNumber) {

        Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult);

    }


    public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnEncryptPinResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptPinResult(isSuccess, data);
            }
        });


    }

    protected void notifyEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptDataResult(isSuccess, data);
            }
        });

    }

    protected void notifyInjectSessionKeyResult(final boolean isSuccess,
                                                final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnInjectSessionKeyResult(isSuccess, data);
            }
        });


    }

    protected void notifyViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {

        Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult]");
    }

    protected void notifyViposExchangeApduResult(final String apdu) {

        Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult]");
    }

    protected void notifyPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {

        Logger.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
            }
        });
    }

    protected void notifyPowerOffIccResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOffIccResult(isSuccess);
            }
        });

    }

    protected void notifyApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnApduResult(isSuccess, data);
            }
        });

    }

    protected void notifyPrintResult(final PrintResult printResult) {

        Logger.debug("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPrintResult(printResult);
            }
        });

    }

    protected void notifyAmount(final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnAmount] data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAmount(data);
            }
        });

    }

    protected void notifyUpdateAidResult(final Hashtable<String, TerminalSettingStatus> data) {

        Logger.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateAIDResult(data);
            }
        });
    }

    protected void notifyUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {

        Logger.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateGprsSettingsResult(isSuccess, data);
            }
        });


    }

    protected void notifyUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {

        Logger.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
            }
        });

    }

    protected void notifyUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {

        Logger.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateWiFiSettingsResult(isSuccess, data);
            }
        });

    }

    protected void notifyReadAidResult(final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadAIDResult(data);
            }
        });
    }

    protected void notifyReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadGprsSettingsResult(isSuccess, data);
            }
        });

    }

    protected void notifyReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {

        Logger.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(terminalSettingStatus, value);
            }
        });
    }

    protected void notifyReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadWiFiSettingsResult(isSuccess, data);
            }
        });

    }

    protected void notifyEnableAccountSelectionResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableAccountSelectionResult(isSuccess);
            }
        });

    }

    protected void notifyDisableAccountSelectionResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableAccountSelectionResult(isSuccess);
            }
        });
    }

    protected void notifyAccountSelectionResult(final AccountSelectionResult AccountSelectionResult, final int selectedAccountType) {

        Logger.debug("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + AccountSelectionResult + ", selectedAccountType : " + selectedAccountType);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAccountSelectionResult(AccountSelectionResult, selectedAccountType);
            }
        });
    }

    protected void notifyEnableInputAmountResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(isSuccess);
            }
        });
    }

    protected void notifyDisableInputAmountResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(isSuccess);
            }
        });
    }

    protected void notifyPrintDataCancelled() {

        Logger.debug("[BBDeviceController] [onPrintDataCancelled]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    protected void notifyPrintDataEnd() {

        Logger.debug("[BBDeviceController] [onPrintDataEnd]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }


    protected void notifyKeyExchangeResult(final boolean isSuccess,
                                           final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof KeyManagement.KeyManagementListener) {
                    ((KeyManagement.KeyManagementListener)listener).onReturnKeyExchangeResult(isSuccess, data);
                }
            }
        });

    }

    protected void notifyPanConfirmRequest() {

        Logger.debug("[BBDeviceController] [onRequestPanConfirm]");
    }

    protected void notifyPanConfirmResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnPanConfirmResult]");
    }

    protected void notifyInjectMasterKeyResult(final boolean isSuccess,
                                               final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof KeyManagement.KeyManagementListener) {
                    ((KeyManagement.KeyManagementListener)listener).onReturnInjectMasterKeyResult(isSuccess, data);
                }
            }
        });
    }

    protected void notifyIntegrityCheckResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof KeyManagement.KeyManagementListener) {
                    ((KeyManagement.KeyManagementListener)listener).onReturnIntegrityCheckResult(isSuccess);
                }
            }
        });

    }

    protected void notifyDisableInjectMasterKey(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });

    }




    protected void notifySetAmountRequest() {

        Logger.debug("[BBDeviceController] [onRequestSetAmount]");
        if (transactionType != null) {
            sendTransactionRequest();
        } else {
            amountPending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }
    }

    protected void notifySelectApplication(final ArrayList<String> appList) {

        Logger.debug("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
        activeSlot = appList.size();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    protected void notifyPinEntryRequest(final PinEntrySource pinEntrySource) {

        Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    protected void notifyServerConnectivityCheck() {

        Logger.debug("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendServerConnectivity(true);
            }
        });

    }

    protected void notifyOnlineProcess(final String tlv) {

        Logger.debug("[BBDeviceController] [onRequestOnlineProcess]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    protected void notifyTerminalTimeRequest() {

        Logger.debug("[BBDeviceController] [onRequestTerminalTime]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    protected void notifyDisplayText(final DisplayText displayText) {

        Logger.debug("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    protected void notifyDisplayAsterisk(final int numofAsterisk) {

        Logger.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(numofAsterisk);
            }
        });
    }

    protected void notifyDisplayLedIndicator(final ContactlessStatus status) {
        Logger.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(status);
            }
        });
    }

    protected void notifyProduceAudioTone(final ContactlessStatusTone tone) {
        Logger.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(tone);
            }
        });
    }

    protected void notifyClearDisplay() {

        Logger.debug("[BBDeviceController] [onRequestClearDisplay]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    protected void notifyReferProcess(final String s) {

        Logger.debug("[BBDeviceController] [onRequestReferProcess]");

    }





}

package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Controller facade. Each public call is routed to the audio device, to the Bluetooth V2
 * controller, or to a framed CommandMessage sent through sendMessage, depending on the current
 * connection state. All connection state is held in static fields, so it is shared by every
 * instance.
 */
public class BBDeviceController {
    private static ResponseParser connectionManager;

    protected static com.bbpos.bbdevice001.BluetoothTransport btV2Controller = null;
    protected static com.bbpos.bb03z.AudioDeviceManager audioDevice = null;
    
    protected static ChunkSender callbackHandler = null;
    /**
     * Holds the version bytes that startEmv compares against to choose between the TLV and the
     * two-byte start command.
     */
    protected static byte[] responseBuffer = null;
    protected static boolean bluetoothV2Active = false;

    private static AudioHelper audioHelper;
    private static ConnectionModeInternal connectionMode;
    private static ConnectionState connectionState = ConnectionState.IDLE;
    /**
     * Number of applications the device offered for selection. The initial -1 makes
     * selectApplication reject every index.
     */
    private static int activeSlot = -1;

    /**
     * First byte of every start-EMV payload sent on the framed path.
     */
    protected static byte commandHeader;

    private boolean isActive = false;

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }
    
    /**
     * On the Bluetooth V2 path an array of these is encoded by BluetoothUtils. The audio path
     * discards it.
     */
    public static enum CurrencyCharacter {
        A,
        B,
        C,
        D,
        E,
        F,
        G,
        H,
        I,
        J,
        K,
        L,
        M,
        N,
        O,
        P,
        Q,
        R,
        S,
        T,
        U,
        V,
        W,
        X,
        Y,
        Z,
        RUPEE,
        YEN,
        POUND,
        EURO,
        WON,
        DIRHAM,
        RIYAL,
        RIYAL_2,
        DOLLAR,
        SPACE,
        SLASH_AND_DOT,
        DOT,
        YUAN,
        NEW_SHEKEL
    }

    public static enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND,
        VOID,
        REVERSAL
    }

    public static enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY
    }

    public static enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    /**
     * Reads keys from startEmvParams, such as emvOption, checkCardMode, transactionType, amounts,
     * timeouts and currency fields. Problems are reported through notifyError rather than thrown.
     * Outside the audio path, the table itself must not be null.
     */
    public void startEmv(Hashtable<String, Object> startEmvParams) {
        Logger.debug("[BBDeviceController] [startEmv] data : " + startEmvParams);

        // Branch order matters. The audio delegate wins first, then the Bluetooth V2 controller.
        // The no-audio-device check only applies after those, when the connectionMode field is
        // AUDIO and the helper reports no device. Every other case builds a framed command here.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Only the audio path replaces a null table with an empty one, which yields the
            // defaults START and INSERT.
            if (startEmvParams == null) {
                startEmvParams = new Hashtable<String, Object>();
            }

            EmvOption emvOption = null;
            // emvOption may be an EmvOption, or one of the strings "", "START" or
            // "START_WITH_FORCE_ONLINE". An absent value or "" means START, and anything else is
            // INPUT_INVALID. The same rule is repeated in the other two branches.
            if (startEmvParams.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else {
                if (startEmvParams.get("emvOption") instanceof EmvOption) {
                    emvOption = (EmvOption) startEmvParams.get("emvOption");
                } else if (startEmvParams.get("emvOption") instanceof String) {
                    if (startEmvParams.get("emvOption").equals("") || startEmvParams.get("emvOption").equals("START")) {
                        emvOption = EmvOption.START;
                    } else if (startEmvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                        emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                    } else {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            // On this path the caller's own table is modified in place. emvOption, transactionType
            // and checkCardMode are replaced by their internal codes before the table is handed to
            // the audio device.
            startEmvParams.put("emvOption", EnumConverter.toInternalEmvOption(emvOption));

            if (startEmvParams.containsKey("currencyCharacters")) {
                // currencyCharacters is dropped on the audio path, so the audio device never
                // receives it.
                startEmvParams.remove("currencyCharacters");
            }

            if (startEmvParams.containsKey("transactionType")) {
                TransactionType transactionType = null;
                try {
                    // A value of another type makes the cast throw ClassCastException, which is
                    // reported as INPUT_INVALID rather than propagated.
                    transactionType = (TransactionType) startEmvParams.get("transactionType");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                com.bbpos.bb03z.DeviceCommand.TransactionTypeCode transactionTypeCode = EnumConverter.toInternalTransactionType(transactionType);

                if (transactionTypeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                startEmvParams.put("transactionType", transactionTypeCode);
            }

            if (startEmvParams.containsKey("checkCardMode")) {
                CheckCardMode checkCardMode = null;
                try {
                    checkCardMode = (CheckCardMode) startEmvParams.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                com.bbpos.bb03z.DeviceCommand.CheckCardModeCode checkCardModeCode = EnumConverter.toInternalCheckCardMode(checkCardMode);

                if (checkCardModeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                startEmvParams.put("checkCardMode", checkCardModeCode);
            } else {
                // With no checkCardMode given, the card is read by insert only.
                startEmvParams.put("checkCardMode", com.bbpos.bb03z.DeviceCommand.CheckCardModeCode.INSERT);
            }

            audioDevice.startEmvTransaction(startEmvParams);
        } else if (bluetoothV2Active) {
            // A new table is filled with just the keys listed below, so the caller's table is left
            // untouched and any other keys are not forwarded.
            Hashtable<String, Object> params = new Hashtable<String, Object>();

            // emvOption
            EmvOption emvOption = null;
            if (startEmvParams.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else {
                if (startEmvParams.get("emvOption") instanceof EmvOption) {
                    emvOption = (EmvOption) startEmvParams.get("emvOption");
                } else if (startEmvParams.get("emvOption") instanceof String) {
                    if (startEmvParams.get("emvOption").equals("") || startEmvParams.get("emvOption").equals("START")) {
                        emvOption = EmvOption.START;
                    } else if (startEmvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                        emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                    } else {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            switch (emvOption) {
                case START:
                    params.put("emvOption", com.bbpos.bbdevice001.BluetoothTransport.EmvOptionCode.START);
                    break;
                case START_WITH_FORCE_ONLINE:
                    params.put("emvOption", com.bbpos.bbdevice001.BluetoothTransport.EmvOptionCode.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    notifyError(Error.INPUT_INVALID, "");
                    return;
            }

            if (startEmvParams.containsKey("orderID")) {
                params.put("orderID", startEmvParams.get("orderID"));
            }

            if (startEmvParams.containsKey("randomNumber")) {
                params.put("randomNumber", startEmvParams.get("randomNumber"));
            }

            if (startEmvParams.containsKey("epbRandomNumber")) {
                params.put("epbRandomNumber", startEmvParams.get("epbRandomNumber"));
            }

            if (startEmvParams.containsKey("checkCardTimeout")) {
                params.put("checkCardTimeout", startEmvParams.get("checkCardTimeout"));
            }

            if (startEmvParams.containsKey("pinEntryTimeout")) {
                params.put("pinEntryTimeout", startEmvParams.get("pinEntryTimeout"));
            }

            if (startEmvParams.containsKey("selectApplicationTimeout")) {
                params.put("selectApplicationTimeout", startEmvParams.get("selectApplicationTimeout"));
            }

            if (startEmvParams.containsKey("setAmountTimeout")) {
                params.put("setAmountTimeout", startEmvParams.get("setAmountTimeout"));
            }

            if (startEmvParams.containsKey("onlineProcessTimeout")) {
                params.put("onlineProcessTimeout", startEmvParams.get("onlineProcessTimeout"));
            }

            if (startEmvParams.containsKey("finalConfirmTimeout")) {
                params.put("finalConfirmTimeout", startEmvParams.get("finalConfirmTimeout"));
            }

            if (startEmvParams.containsKey("amount")) {
                params.put("amount", startEmvParams.get("amount"));
            }

            if (startEmvParams.containsKey("cashbackAmount")) {
                params.put("cashbackAmount", startEmvParams.get("cashbackAmount"));
            }

            if (startEmvParams.containsKey("currencyCode")) {
                params.put("currencyCode", startEmvParams.get("currencyCode"));
            }

            if (startEmvParams.containsKey("currencyCharacters")) {
                Object obj = startEmvParams.get("currencyCharacters");

                // On this path currencyCharacters must be a CurrencyCharacter array. Any other
                // type, including a list, is rejected.
                if (obj instanceof CurrencyCharacter[]) {
                    params.put("currencyCharacters", BluetoothUtils.encodeCurrencyCharacters((CurrencyCharacter[]) obj));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            if (startEmvParams.containsKey("encPinKey")) {
                params.put("encPinKey", startEmvParams.get("encPinKey"));
            }

            if (startEmvParams.containsKey("encDataKey")) {
                params.put("encDataKey", startEmvParams.get("encDataKey"));
            }

            if (startEmvParams.containsKey("encMacKey")) {
                params.put("encMacKey", startEmvParams.get("encMacKey"));
            }

            if (startEmvParams.containsKey("transactionType")) {
                TransactionType transactionType = null;
                try {
                    transactionType = (TransactionType) startEmvParams.get("transactionType");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                // The Bluetooth V2 path uses its own encoder. A null result means the type has no
                // code there and is rejected.
                com.bbpos.bbdevice001.BluetoothTransport.TransactionTypeCode transactionTypeCode = BluetoothUtils.encodeTransactionType(transactionType);

                if (transactionTypeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                params.put("transactionType", transactionTypeCode);
            }

            if (startEmvParams.containsKey("terminalTime")) {
                params.put("terminalTime", startEmvParams.get("terminalTime"));
            }

            if (startEmvParams.containsKey("checkCardMode")) {
                CheckCardMode checkCardMode = null;
                try {
                    checkCardMode = (CheckCardMode) startEmvParams.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                com.bbpos.bbdevice001.BluetoothTransport.CheckCardModeCode checkCardModeCode = BluetoothUtils.encodeCheckCardMode(checkCardMode);

                if (checkCardModeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                params.put("checkCardMode", checkCardModeCode);
            } else {
                // As on the audio path, a missing checkCardMode defaults to insert only.
                params.put("checkCardMode", com.bbpos.bbdevice001.BluetoothTransport.CheckCardModeCode.INSERT);
            }

            if (startEmvParams.containsKey("enableDisplayText")) {
                params.put("enableDisplayText", startEmvParams.get("enableDisplayText"));
            }

            if (startEmvParams.containsKey("systemRef")) {
                params.put("systemRef", startEmvParams.get("systemRef"));
            }

            if (startEmvParams.containsKey("transactionNo")) {
                params.put("transactionNo", startEmvParams.get("transactionNo"));
            }

            if (startEmvParams.containsKey("transactionDate")) {
                params.put("transactionDate", startEmvParams.get("transactionDate"));
            }

            if (startEmvParams.containsKey("voidType")) {
                params.put("voidType", startEmvParams.get("voidType"));
            }

            if (startEmvParams.containsKey("authCode")) {
                params.put("authCode", startEmvParams.get("authCode"));
            }

            if (startEmvParams.containsKey("data")) {
                params.put("data", startEmvParams.get("data"));
            }

            if (startEmvParams.containsKey("agnosInitTransactionParameter")) {
                params.put("agnosInitTransactionParameter", startEmvParams.get("agnosInitTransactionParameter"));
            }

            if (startEmvParams.containsKey("disableQuickChip")) {
                params.put("disableQuickChip", startEmvParams.get("disableQuickChip"));
            }

            btV2Controller.startEmvTransaction(params);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
        } else {
            // The response parser is reset before anything is validated, so an input error below
            // still leaves it reset.
            connectionManager.resetState();

            // emvOption
            EmvOption emvOption = null;
            if (startEmvParams.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else {
                if (startEmvParams.get("emvOption") instanceof EmvOption) {
                    emvOption = (EmvOption) startEmvParams.get("emvOption");
                } else if (startEmvParams.get("emvOption") instanceof String) {
                    if (startEmvParams.get("emvOption").equals("") || startEmvParams.get("emvOption").equals("START")) {
                        emvOption = EmvOption.START;
                    } else if (startEmvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                        emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                    } else {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            boolean isSuccess;
            // from version 0x0338 on, the start command carries its parameters as TLV
            boolean newProtocol = (compareBytes(responseBuffer, ByteUtils.hexToBytes("0338")) >= 0);
            if (newProtocol) {
                // The TLV always opens with DF39 carrying 100, then each optional field follows in
                // the order below. Moving the blocks changes the byte order the device receives.
                String tlv = "" + BluetoothUtils.tlvValue(100, "DF39");

                try {
                    // Each field is added only when present, and a null result from tlvValue means
                    // the value could not be encoded, which is reported as INPUT_INVALID.
                    if (startEmvParams.get("checkCardTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("checkCardTimeout"), "DF60");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("pinEntryTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("pinEntryTimeout"), "DF61");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("selectApplicationTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("selectApplicationTimeout"), "DF64");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("setAmountTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("setAmountTimeout"), "DF65");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("onlineProcessTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("onlineProcessTimeout"), "DF67");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("finalConfirmTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("finalConfirmTimeout"), "DF68");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("systemRef") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("systemRef"), "DF8236");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        } else if (((String) startEmvParams.get("systemRef")).length() != 24) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("transactionNo") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("transactionNo"), "DF826C");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("transactionDate") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("transactionDate"), "DF826D");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        } else if (((String) startEmvParams.get("transactionDate")).length() != 4) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("voidType") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("voidType"), "DF8234");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("authCode") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("authCode"), "DF8235");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        } else if (((String) startEmvParams.get("authCode")).length() != 12) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("checkCardMode") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("checkCardMode"), "DF0E");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    // Amount, cashback, currency code and transaction type are encoded together.
                    // currencyCode and transactionType are sent on this path only when an amount
                    // or a cashback amount is present.
                    if (startEmvParams.get("amount") != null || startEmvParams.get("cashbackAmount") != null) {
                        String tempTlvValue = BluetoothUtils.tlvAmounts(startEmvParams.get("amount"), startEmvParams.get("cashbackAmount"), startEmvParams.get("currencyCode"), startEmvParams.get("transactionType"));

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("currencyCharacters") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("currencyCharacters"), "DF32");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("cardScheme") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("cardScheme"), "DF8318");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                byte[] primitiveData = BluetoothUtils.buildPayload(tlv);
                // The frame is [commandHeader, option byte, TLV payload...]. For example, a
                // 10-byte payload gives a 12-byte array, with the payload copied from index 2.
                byte[] data = new byte[primitiveData.length + 2];
                System.arraycopy(primitiveData, 0, data, 2, primitiveData.length);
                data[0] = commandHeader;

                if (emvOption == EmvOption.START) {
                    // Option byte 0 means START and 1 means START_WITH_FORCE_ONLINE. The same
                    // command code, with the same option bytes, is used on the older path below.
                    data[1] = 0;
                    isSuccess = sendMessage(new CommandMessage((byte) -122, data));
                } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
                    data[1] = 1;
                    isSuccess = sendMessage(new CommandMessage((byte) -122, data));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            } else {
                if (emvOption == EmvOption.START) {
                    // Devices below the TLV threshold get only the header and the option byte.
                    // Timeouts, amounts and the other fields are not sent to them.
                    isSuccess = sendMessage(new CommandMessage((byte) -122, new byte[]{commandHeader, 0}));
                } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
                    isSuccess = sendMessage(new CommandMessage((byte) -122, new byte[]{commandHeader, 1}));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            // sendMessage returning false is reported as DEVICE_BUSY. Input errors have already
            // returned earlier with INPUT_INVALID.
            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void selectApplication(int appIndex) {
        Logger.debug("[BBDeviceController] [selectApplication] index : " + appIndex);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.selectApplication(appIndex);
        } else if (bluetoothV2Active) {
            btV2Controller.selectApplication(appIndex);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
        } else if (appIndex >= 0 && appIndex < activeSlot) {
            // Index 0 on this command means cancel (see cancelSelectApplication), so the caller's
            // zero-based index is sent one higher. For example, appIndex 2 goes out as byte 3.
            byte[] data = new byte[] { (byte) (appIndex + 1) };
            if (!sendMessage(new CommandMessage((byte) 6, data))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        } else {
            notifyError(Error.INPUT_OUT_OF_RANGE, "");
            // The out-of-range case also cancels selection after reporting the error, so the
            // device is not left waiting for a choice.
            cancelSelectApplication();
        }
    }

    public void cancelSelectApplication() {
        Logger.debug("[BBDeviceController] [cancelSelectApplication]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.cancelSelectApplication();
        } else if (bluetoothV2Active) {
            btV2Controller.cancelSelectApplication();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
        } else if (!sendMessage(new CommandMessage((byte) 6, new byte[] { 0 }))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    protected void sendServerConnectivity(boolean isConnected) {
        Logger.debug("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendServerConnectivity(isConnected);
        } else if (bluetoothV2Active) {
            // nothing is sent in this mode
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
            return;
        } else {
            // The byte is inverted relative to the flag: connected is sent as 0 and disconnected
            // as 1.
            int isConnectedByte = isConnected ? 0 : 1;
            if (!sendMessage(new CommandMessage((byte) 12, new byte[] { (byte) isConnectedByte }))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendOnlineProcessResult(String tlv) {
        Logger.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendOnlineProcessResult(tlv);
        } else if (bluetoothV2Active) {
            btV2Controller.sendOnlineProcessResult(tlv);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
        } else {
            boolean isSuccess;
            // A null tlv is still sent, as a command with no data. A non-null tlv must be a valid
            // hex string. For example, "0102" is sent as the bytes {0x01, 0x02}.
            if (tlv != null) {
                if (!BluetoothUtils.isValidHex(tlv)) {
                    notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                byte[] data = ByteUtils.hexToBytes(tlv);
                isSuccess = sendMessage(new CommandMessage((byte) 18, data));
            } else {
                isSuccess = sendMessage(new CommandMessage((byte) 18, null));
            }

            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendTerminalTime(String terminalTime) {
        Logger.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendTerminalTime(terminalTime);
        } else if (bluetoothV2Active) {
            btV2Controller.sendTerminalTime(terminalTime);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
        } else if (terminalTime.length() != 12) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
        } else {
            byte[] data;

            try {
                data = new byte[terminalTime.length() / 2];
                // Each pair of characters is read as a decimal number, not hex. For example,
                // "240315093000" becomes {24, 3, 15, 9, 30, 0}. A pair that is not numeric goes to
                // the catch and is reported as INPUT_INVALID_FORMAT.
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    data[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xff);
                }
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            if (!sendMessage(new CommandMessage((byte) -128, data))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendFinalConfirmResult(isConfirmed);
        } else if (bluetoothV2Active) {
            btV2Controller.sendFinalConfirmResult(isConfirmed);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
        } else {
            boolean isSuccess;
            // Confirmed is sent as 0 and declined as 1.
            if (isConfirmed) {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 0 }));
            } else {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 1 }));
            }

            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String cardTransactionDataHexString) {
        Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + cardTransactionDataHexString);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendFinalConfirmResult(isConfirmed, cardTransactionDataHexString);
        } else if (bluetoothV2Active) {
            btV2Controller.sendFinalConfirmResult(isConfirmed, cardTransactionDataHexString);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAvailable()) {
            notifyNoAudioDeviceDetected();
            return;
        } else {
            boolean isSuccess;
            // On the framed path only the confirm byte is sent, with the same 0/1 encoding as the
            // one-argument overload.
            if (isConfirmed) {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 0 }));
            } else {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 1 }));
            }
            
            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

}

package com.bbpos.bbdevice001;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

class DeviceDetector {
    private static String[] queuedCommands;
    private static String[] queuedResponses;
    private static String[] errCodes;
    private static int retryCount;
    private static int packetCount;
    private static Hashtable<Integer, String> pairs;
    private static List<String> fontNames;
    private static Object encryptedKeyBundle;
    private static Object encryptedTsk;
    private static Object encryptedTkek;
    private static Object encryptedTcmack;
    private static Device device;
    private static CommLink commLink;
    private static ApduCommand cmdToSend;
    private static int commandIndex;
    private static int[] apduKeys;
    protected static String pinOptions = "";
    protected static int currentIndex = -1;
    protected static String transportKey = "";
    protected static String keyBundleIdentifier = "";
    protected static String keyBundleVersion = "";
    protected static boolean active = false;
    protected static boolean isBusy = false;
    protected static boolean debugMode = false;
    protected static boolean isCriticallyLow = false;
    private static boolean cashbackPending = false;
    private static String lastCommandName = "";
    private static boolean hasCompletedMasterKeys = false;
    private static boolean isProcessing = false;

    protected int state = 0;
    protected List<PendingItem> pendingItems = null;

    /**
     * Dispatches a frame received from the reader by its command code.
     * When hideFlag is set, most listener callbacks are suppressed.
     */
    protected void handleResponse(ApduCommand apduCommand, boolean hideFlag) {
        List<NamedItem> tlvList = TlvParser.parse(BytesUtil2.toHex(apduCommand.getData()));
        if (tlvList == null && !Arrays.equals(apduCommand.getCommand(), ExtCmdCode.INIT_KEY_INJECTION_RESULT)
                && !Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_TSK_RESULT)
                && !Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_TKEK_RESULT)
                && !Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_TCMACK_RESULT)) {
            sendStatus((byte) 12);
            return;
        }

        String err = TlvParser.find(tlvList, "DF822D").type;
        if (err != null) {
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CLEAR_DISPLAY)) {
                sendResponse(ExtCmdCode.CLEAR_DISPLAY_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DISPLAY_TEXT)) {
                sendResponse(ExtCmdCode.DISPLAY_TEXT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.BATTERY_LOW)) {
                sendResponse(ExtCmdCode.BATTERY_LOW_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.READER_STATE)) {
                sendResponse(ExtCmdCode.READER_STATE_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CHECK_CARD_RESULT)) {
                sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PIN_ENTRY_RESULT)) {
                sendResponse(ExtCmdCode.PIN_ENTRY_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_DATA_REQUEST)) {
                sendResponse(ExtCmdCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_END)) {
                sendResponse(ExtCmdCode.PRINT_END_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_RESULT)) {
                sendResponse(ExtCmdCode.PRINT_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.FINAL_CONFIRM)) {
                sendResponse(ExtCmdCode.FINAL_CONFIRM_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ENCRYPT_DATA_RESULT)) {
                sendResponse(ExtCmdCode.ENCRYPT_DATA_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.AMOUNT_RESULT)) {
                sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.AMOUNT_CONFIRM)) {
                sendResponse(ExtCmdCode.AMOUNT_CONFIRM_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SELECT_APPLICATION)) {
                sendResponse(ExtCmdCode.SELECT_APPLICATION_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PIN_ENTRY_REQUEST)) {
                sendResponse(ExtCmdCode.PIN_ENTRY_REQUEST_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TRANSACTION_RESULT)) {
                sendResponse(ExtCmdCode.TRANSACTION_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TERMINAL_TIME)) {
                sendResponse(ExtCmdCode.TERMINAL_TIME_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.EMV_CARD_DATA)) {
                sendResponse(ExtCmdCode.EMV_CARD_DATA_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DEVICE_DATA)) {
                sendResponse(ExtCmdCode.DEVICE_DATA_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PHONE_NUMBER)) {
                sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.WAITING_FOR_CARD)) {
                sendResponse(ExtCmdCode.WAITING_FOR_CARD_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KEY_LOADING_COMPLETE)) {
                sendResponse(ExtCmdCode.KEY_LOADING_COMPLETE_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ONLINE_PROCESS)) {
                sendResponse(ExtCmdCode.ONLINE_PROCESS_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CREATED_DATE)) {
                sendResponse(ExtCmdCode.CREATED_DATE_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.FONT_LIST)) {
                sendResponse(ExtCmdCode.FONT_LIST_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.IMAGE_LIST)) {
                sendResponse(ExtCmdCode.IMAGE_LIST_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SECONDARY_PIN_RESULT)) {
                sendResponse(ExtCmdCode.SECONDARY_PIN_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DISPLAY_PROMPT)) {
                sendResponse(ExtCmdCode.DISPLAY_PROMPT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PROMPT_RESULT)) {
                sendResponse(ExtCmdCode.PROMPT_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.POWER_DOWN)) {
                sendResponse(ExtCmdCode.POWER_DOWN_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.POWER_BUTTON)) {
                sendResponse(ExtCmdCode.POWER_BUTTON_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DEVICE_RESET)) {
                sendResponse(ExtCmdCode.DEVICE_RESET_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.STANDBY)) {
                sendResponse(ExtCmdCode.STANDBY_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KEYPAD_RESPONSE)) {
                sendResponse(ExtCmdCode.KEYPAD_RESPONSE_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ACCOUNT_SELECTION_RESULT)) {
                sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.VAS_RESULT)) {
                sendResponse(ExtCmdCode.VAS_RESULT_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
            if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.START_EMV)) {
                sendResponse(ExtCmdCode.START_EMV_ACK, (byte) 0);
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(err));
                return;
            }
        }

        if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DEVICE_INFO)) {
            String productId = TlvParser.find(tlvList, "D3").type;
            String formatId = TlvParser.find(tlvList, "D4").type;
            String vendorId = TlvParser.find(tlvList, "DF25").type;
            String df3aValue = TlvParser.find(tlvList, "DF3A").type;
            String cdValue = TlvParser.find(tlvList, "CD").type;
            String hardwareVersion = TlvParser.find(tlvList, "DF12").type;
            String d5Value = TlvParser.find(tlvList, "D5").type;
            String bootloaderVersion = TlvParser.find(tlvList, "D6").type;
            String firmwareVersion = TlvParser.find(tlvList, "D7").type;
            String uid = TlvParser.find(tlvList, "D8").type;
            String batteryLevelRaw = TlvParser.find(tlvList, "D9").type;
            String batteryLevelData = TlvParser.find(tlvList, "DF8239").type;
            String charging = TlvParser.find(tlvList, "DA").type;
            String usbConnected = TlvParser.find(tlvList, "DB").type;
            String pinKsn = TlvParser.find(tlvList, "DF05").type;
            String emvKsn = TlvParser.find(tlvList, "DF06").type;
            String trackKsn = TlvParser.find(tlvList, "DF07").type;
            String macKsn = TlvParser.find(tlvList, "DF08").type;
            String csn = TlvParser.find(tlvList, "DF31").type;
            String coprocessorBootloaderVersion = TlvParser.find(tlvList, "DF0F").type;
            String coprocessorVersion = TlvParser.find(tlvList, "DF10").type;
            String df11Value = TlvParser.find(tlvList, "DF11").type;
            String supportedNfc = TlvParser.find(tlvList, "DF3F").type;
            String supportedTracks = TlvParser.find(tlvList, "DF40").type;
            String terminalSettingVersion = TlvParser.find(tlvList, "DF5E").type;
            String deviceSettingVersion = TlvParser.find(tlvList, "DF5D").type;
            String serialNumber = TlvParser.find(tlvList, "DF826E").type;
            String modelName = TlvParser.find(tlvList, "DF8328").type;
            String batteryPercentage = TlvParser.find(tlvList, "DF8237").type;
            String nfcKsn = TlvParser.find(tlvList, "DF8349").type;
            String messageKsn = TlvParser.find(tlvList, "DF834A").type;
            String bID = TlvParser.find(tlvList, "DF834F").type;
            String publicKeyVersion = TlvParser.find(tlvList, "DF8363").type;
            String caKeyVersion = TlvParser.find(tlvList, "DF5F").type;
            String df8602 = TlvParser.find(tlvList, "DF8602").type;
            String firmwareId = TlvParser.find(tlvList, "DF8625").type;
            String bootloaderId = TlvParser.find(tlvList, "DF8626").type;
            String mcuInfo = TlvParser.find(tlvList, "DF8629").type;

            String productIdText = productId == null ? "" : productId;
            String formatIdText = formatId == null ? "" : new String(BytesUtil2.fromHex(formatId));
            String vendorIdText = vendorId == null ? "" : vendorId;
            String track1Supported = supportedTracks == null ? "" : "" + supportedTracks.substring(0, 2).equals("01");
            String track2Supported = supportedTracks == null ? "" : "" + supportedTracks.substring(2, 4).equals("01");
            String track3Supported = supportedTracks == null ? "" : "" + supportedTracks.substring(4, 6).equals("01");
            String nfcSupported = supportedNfc == null ? "" : "" + supportedNfc.substring(0, 2).equals("01");
            String bootloaderVersionText = bootloaderVersion == null ? "" : new String(BytesUtil2.fromHex(bootloaderVersion));
            String firmwareVersionText = firmwareVersion == null ? "" : new String(BytesUtil2.fromHex(firmwareVersion));
            String usbConnectedText = usbConnected == null ? "" : "" + usbConnected.substring(0, 2).equals("01");
            String chargingText = charging == null ? "" : "" + charging.substring(0, 2).equals("01");
            String batteryLevelDataText = batteryLevelData == null ? "" : new String(BytesUtil2.fromHex(batteryLevelData));
            String batteryLevel;
            if (batteryLevelDataText.equals("")) {
                if (batteryLevelRaw == null) {
                    batteryLevel = "";
                } else {
                    // Converts the raw ADC reading into volts
                    batteryLevel = "" + Math.round(Integer.parseInt(batteryLevelRaw, 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0;
                }
            } else {
                batteryLevel = batteryLevelDataText;
            }
            String hardwareVersionText = hardwareVersion == null ? "" : new String(BytesUtil2.fromHex(hardwareVersion));
            String pinKsnText = pinKsn == null ? "" : pinKsn;
            String trackKsnText = trackKsn == null ? "" : trackKsn;
            String emvKsnText = emvKsn == null ? "" : emvKsn;
            String csnText = csn == null ? "" : csn;
            String uidText = uid == null ? "" : uid;
            String terminalSettingVersionText = terminalSettingVersion == null ? "" : new String(BytesUtil2.fromHex(terminalSettingVersion));
            String deviceSettingVersionText = deviceSettingVersion == null ? "" : new String(BytesUtil2.fromHex(deviceSettingVersion));
            String coprocessorVersionText = coprocessorVersion == null ? "" : new String(BytesUtil2.fromHex(coprocessorVersion));
            String coprocessorBootloaderVersionText = coprocessorBootloaderVersion == null ? "" : new String(BytesUtil2.fromHex(coprocessorBootloaderVersion));
            String serialNumberText = (serialNumber == null ? "" : new String(BytesUtil2.hexToAscii(serialNumber))).replaceAll("\\u0000", "");
            String modelNameText = modelName == null ? "" : new String(BytesUtil2.hexToAscii(modelName));
            String batteryPercentageText;
            if (batteryPercentage == null) {
                batteryPercentageText = "";
            } else {
                batteryPercentageText = new String(BytesUtil2.hexToAscii(batteryPercentage));
            }
            String macKsnText = macKsn == null ? "" : macKsn;
            String nfcKsnText = nfcKsn == null ? "" : nfcKsn;
            String messageKsnText = messageKsn == null ? "" : messageKsn;
            String bIDText = bID == null ? "" : new String(BytesUtil2.hexToAscii(bID));
            String publicKeyVersionText = publicKeyVersion == null ? "" : new String(BytesUtil2.hexToAscii(publicKeyVersion));
            String caKeyVersionText = caKeyVersion == null ? "" : new String(BytesUtil2.hexToAscii(caKeyVersion));
            String firmwareIdText = firmwareId == null ? "" : new String(BytesUtil2.fromHex(firmwareId));
            String bootloaderIdText = bootloaderId == null ? "" : new String(BytesUtil2.fromHex(bootloaderId));
            String mcuInfoText = mcuInfo == null ? "" : mcuInfo;
            String batteryPercentageValue;
            if (!batteryPercentageText.equalsIgnoreCase("")) {
                batteryPercentageValue = batteryPercentageText;
            } else if (!batteryLevel.equals("")) {
                // Picks the last threshold index the voltage exceeds
                double level = Double.parseDouble(batteryLevel);
                int index = 0;
                for (int i = 0; i < BATTERY_VOLTAGE_TABLE.length && level > BATTERY_VOLTAGE_TABLE[i]; i++) {
                    index = i;
                }
                batteryPercentageValue = "" + index;
            } else {
                batteryPercentageValue = "";
            }

            Hashtable<String, String> param = new Hashtable<String, String>();
            if (productId != null) {
                param.put("productID", productIdText);
                param.put("productId", productIdText);
            }
            if (formatId != null) {
                param.put("formatID", formatIdText);
            }
            if (vendorId != null) {
                param.put("vendorID", vendorIdText);
            }
            if (supportedTracks != null) {
                param.put("isSupportedTrack1", track1Supported);
                param.put("isSupportedTrack2", track2Supported);
                param.put("isSupportedTrack3", track3Supported);
            }
            if (supportedNfc != null) {
                param.put("isSupportedNfc", nfcSupported);
            }
            if (batteryLevelRaw != null || batteryLevelData != null || batteryPercentage != null) {
                param.put("batteryPercentage", batteryPercentageValue);
            }
            if (bootloaderVersion != null) {
                param.put("bootloaderVersion", bootloaderVersionText);
            }
            if (firmwareVersion != null) {
                param.put("firmwareVersion", firmwareVersionText);
            }
            if (usbConnected != null) {
                param.put("isUsbConnected", usbConnectedText);
            }
            if (charging != null) {
                param.put("isCharging", chargingText);
            }
            if (batteryLevelRaw != null || batteryLevelData != null) {
                param.put("batteryLevel", batteryLevel);
            }
            if (hardwareVersion != null) {
                param.put("hardwareVersion", hardwareVersionText);
            }
            if (pinKsn != null) {
                param.put("pinKsn", pinKsnText);
            }
            if (trackKsn != null) {
                param.put("trackKsn", trackKsnText);
            }
            if (emvKsn != null) {
                param.put("emvKsn", emvKsnText);
            }
            if (csn != null) {
                param.put("csn", csnText);
            }
            if (uid != null) {
                param.put("uid", uidText);
            }
            if (terminalSettingVersion != null) {
                param.put("terminalSettingVersion", terminalSettingVersionText);
            }
            if (deviceSettingVersion != null) {
                param.put("deviceSettingVersion", deviceSettingVersionText);
            }
            if (coprocessorVersion != null) {
                param.put("coprocessorVersion", coprocessorVersionText);
            }
            if (coprocessorBootloaderVersion != null) {
                param.put("coprocessorBootloaderVersion", coprocessorBootloaderVersionText);
            }
            if (serialNumber != null) {
                param.put("serialNumber", serialNumberText);
            }
            if (modelName != null) {
                param.put("modelName", modelNameText);
            }
            if (macKsn != null) {
                param.put("macKsn", macKsnText);
            }
            if (nfcKsn != null) {
                param.put("nfcKsn", nfcKsnText);
            }
            if (messageKsn != null) {
                param.put("messageKsn", messageKsnText);
            }
            if (bID != null) {
                param.put("bID", bIDText);
            }
            if (publicKeyVersion != null) {
                param.put("publicKeyVersion", publicKeyVersionText);
            }
            if (caKeyVersion != null) {
                param.put("caKeyVersion", caKeyVersionText);
            }
            if (df8602 != null) {
                param.put("df8602", df8602);
            }
            if (firmwareId != null && !firmwareIdText.equals("")) {
                param.put("firmwareID", firmwareIdText);
            }
            if (bootloaderId != null && !bootloaderIdText.equals("")) {
                param.put("bootloaderID", bootloaderIdText);
            }
            if (mcuInfo != null) {
                param.put("mcuInfo", mcuInfoText);
            }
            if (active) {
                device.onDeviceReady(true);
            } else if (isBusy) {
                try {
                    param.put("isNewProtocol", "true");
                    BBDeviceOTAController.getInstance(null, null).internalFunction2(param);
                } catch (Throwable t) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else if (isCriticallyLow) {
                isCriticallyLow = false;
                String key = DeviceDetector.transportKey;
                String tsk = BytesUtil2.randomKey();
                String tkek = BytesUtil2.randomKey();
                String tcmack = BytesUtil2.randomKey();
                Hashtable<String, Object> param2 = new Hashtable<String, Object>();
                param2.put("tsk", BytesUtil2.encryptKey(key, tsk));
                param2.put("tkek", BytesUtil2.encryptKey(key, tkek));
                param2.put("tcmack", BytesUtil2.encryptKey(key, tcmack));
                param2.put("keyBundle", BytesUtil2.buildKeyBundle(keyBundleIdentifier, keyBundleVersion, tsk, tkek, tcmack));
                loadKeyBundle(param2);
            } else {
                device.onReturnDeviceInfo(param);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CLEAR_DISPLAY)) {
            sendResponse(ExtCmdCode.CLEAR_DISPLAY_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onRequestClearDisplay();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DISPLAY_TEXT)) {
            try {
                Device.DisplayMessage cdt;
                switch (Integer.parseInt(TlvParser.find(tlvList, "DF0D").type, 16)) {
                    case 1:
                        cdt = Device.DisplayMessage.AMOUNT;
                        break;
                    case 2:
                        cdt = Device.DisplayMessage.AMOUNT_OK_OR_NOT;
                        break;
                    case 3:
                        cdt = Device.DisplayMessage.APPROVED;
                        break;
                    case 4:
                        cdt = Device.DisplayMessage.CALL_YOUR_BANK;
                        break;
                    case 5:
                        cdt = Device.DisplayMessage.CANCEL_OR_ENTER;
                        break;
                    case 6:
                        cdt = Device.DisplayMessage.CARD_ERROR;
                        break;
                    case 7:
                        cdt = Device.DisplayMessage.DECLINED;
                        break;
                    case 8:
                        sendResponse(ExtCmdCode.DISPLAY_TEXT_ACK, (byte) 0);
                        return;
                    case 9:
                        if (pinOptions.equals("010000")) {
                            sendResponse(ExtCmdCode.DISPLAY_TEXT_ACK, (byte) 0);
                            return;
                        }
                        cdt = Device.DisplayMessage.ENTER_PIN;
                        break;
                    case 10:
                        cdt = Device.DisplayMessage.INCORRECT_PIN;
                        break;
                    case 11:
                        cdt = Device.DisplayMessage.INSERT_CARD;
                        break;
                    case 12:
                        cdt = Device.DisplayMessage.NOT_ACCEPTED;
                        break;
                    case 13:
                        cdt = Device.DisplayMessage.PIN_OK;
                        break;
                    case 14:
                        cdt = Device.DisplayMessage.PLEASE_WAIT;
                        break;
                    case 15:
                        cdt = Device.DisplayMessage.PROCESSING_ERROR;
                        break;
                    case 16:
                        cdt = Device.DisplayMessage.REMOVE_CARD;
                        break;
                    case 17:
                        cdt = Device.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                        break;
                    case 18:
                        cdt = Device.DisplayMessage.USE_MAG_STRIPE;
                        break;
                    case 19:
                        cdt = Device.DisplayMessage.TRY_AGAIN;
                        break;
                    case 20:
                        cdt = Device.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                        break;
                    case 21:
                        cdt = Device.DisplayMessage.TRANSACTION_TERMINATED;
                        break;
                    case 22:
                        cdt = Device.DisplayMessage.TRY_ANOTHER_INTERFACE;
                        break;
                    case 23:
                        cdt = Device.DisplayMessage.ONLINE_REQUIRED;
                        break;
                    case 24:
                        cdt = Device.DisplayMessage.PROCESSING;
                        break;
                    case 25:
                        cdt = Device.DisplayMessage.WELCOME;
                        break;
                    case 26:
                        cdt = Device.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                        break;
                    case 27:
                        cdt = Device.DisplayMessage.CAPK_LOADING_FAILED;
                        break;
                    case 31:
                        cdt = Device.DisplayMessage.LAST_PIN_TRY;
                        break;
                    case 32:
                        cdt = Device.DisplayMessage.INSERT_OR_TAP_CARD;
                        break;
                    case 33:
                        cdt = Device.DisplayMessage.SELECT_ACCOUNT;
                        break;
                    case 34:
                        cdt = Device.DisplayMessage.APPROVED_PLEASE_SIGN;
                        break;
                    case 35:
                        cdt = Device.DisplayMessage.TAP_CARD_AGAIN;
                        break;
                    case 36:
                        cdt = Device.DisplayMessage.REMOVE_CARD;
                        break;
                    case 37:
                        cdt = Device.DisplayMessage.AUTHORISING;
                        break;
                    case 38:
                        cdt = Device.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                        break;
                    case 39:
                        cdt = Device.DisplayMessage.INSERT_OR_SWIPE_CARD;
                        break;
                    case 40:
                        cdt = Device.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                        break;
                    case 43:
                        cdt = Device.DisplayMessage.TIMEOUT;
                        break;
                    case 44:
                        cdt = Device.DisplayMessage.APPLICATION_EXPIRED;
                        break;
                    case 45:
                        cdt = Device.DisplayMessage.FINAL_CONFIRM;
                        break;
                    case 46:
                        cdt = Device.DisplayMessage.SHOW_THANK_YOU;
                        break;
                    case 47:
                        cdt = Device.DisplayMessage.REMOVE_CARD;
                        break;
                    case 48:
                        cdt = Device.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                        break;
                    case 49:
                        cdt = Device.DisplayMessage.NOT_ICC_CARD;
                        break;
                    case 50:
                        cdt = Device.DisplayMessage.CARD_INSERTED;
                        break;
                    case 51:
                        cdt = Device.DisplayMessage.CARD_REMOVED;
                        break;
                    case 52:
                        cdt = Device.DisplayMessage.NO_EMV_APPS;
                        break;
                    default:
                        sendResponse(ExtCmdCode.DISPLAY_TEXT_ACK, (byte) 12);
                        return;
                }
                sendResponse(ExtCmdCode.DISPLAY_TEXT_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onRequestDisplayText(cdt);
                }
            } catch (Exception e) {
                sendResponse(ExtCmdCode.DISPLAY_TEXT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.BATTERY_LOW)) {
            try {
                int battery = Integer.parseInt(TlvParser.find(tlvList, "DF8226").type, 16);
                sendResponse(ExtCmdCode.BATTERY_LOW_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onBatteryLow(battery);
                }
            } catch (Exception e) {
                sendResponse(ExtCmdCode.BATTERY_LOW_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.READER_STATE)) {
            try {
                String readerStateData = TlvParser.find(tlvList, "DF837D").type;
                int stateValue = Integer.parseInt(readerStateData.substring(0, 2), 16);
                int levelValue = Integer.parseInt(readerStateData.substring(2, 4), 16);
                Device.ReaderState readerState;
                switch (stateValue) {
                    case 0:
                        readerState = null;
                        break;
                    case 1:
                        readerState = Device.ReaderState.NOT_READY;
                        break;
                    case 2:
                        readerState = Device.ReaderState.IDLE;
                        break;
                    case 3:
                        readerState = Device.ReaderState.READY_TO_READ;
                        break;
                    case 4:
                        readerState = Device.ReaderState.PROCESSING;
                        break;
                    case 5:
                        readerState = Device.ReaderState.CARD_READ_SUCCESS;
                        break;
                    case 6:
                        readerState = Device.ReaderState.PROCESSING_ERROR_OR_CARD_NOT_REMOVED;
                        break;
                    default:
                        return;
                }
                Device.AlertLevel level = null;
                switch (levelValue) {
                    case 0:
                        break;
                    case 1:
                        level = Device.AlertLevel.SUCCESS;
                        break;
                    case 2:
                        level = Device.AlertLevel.ALERT;
                        break;
                    default:
                        return;
                }
                sendResponse(ExtCmdCode.READER_STATE_ACK, (byte) 0);
                if (hideFlag == false) {
                    if (readerState != null) {
                        device.onReaderStateChanged(readerState);
                    }
                    if (level != null) {
                        device.onAlertLevelChanged(level);
                    }
                }
            } catch (Exception e) {
                // Malformed reader state data is ignored
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CHECK_CARD)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            String cardDataInputMode = TlvParser.find(tlvList, "DF0E").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (errorData != null) {
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(errorData));
            } else if (cancelResult != null) {
                try {
                    boolean val;
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnCancelCheckCardResult(val);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else if (cardDataInputMode != null) {
                try {
                    Device.CardEntryMode mode;
                    switch (Integer.parseInt(cardDataInputMode, 16)) {
                        case 1:
                            mode = Device.CardEntryMode.SWIPE;
                            break;
                        case 2:
                            mode = Device.CardEntryMode.INSERT;
                            break;
                        case 3:
                            mode = Device.CardEntryMode.SWIPE_OR_INSERT;
                            break;
                        case 4:
                            mode = Device.CardEntryMode.TAP;
                            break;
                        case 5:
                            mode = Device.CardEntryMode.SWIPE_OR_TAP;
                            break;
                        case 6:
                            mode = Device.CardEntryMode.INSERT_OR_TAP;
                            break;
                        case 7:
                            mode = Device.CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
                            break;
                        case 9:
                            mode = Device.CardEntryMode.MANUAL_PAN_ENTRY;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onWaitingForCard(mode);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CHECK_CARD_RESULT)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            String transactionResult = TlvParser.find(tlvList, "DE").type;
            String cardResult = TlvParser.find(tlvList, "DF50").type;
            String trackInfo = TlvParser.find(tlvList, "CD").type;
            String maskedPan = TlvParser.find(tlvList, "C4").type;
            String panData = TlvParser.find(tlvList, "DF03").type;
            String cardholderName = TlvParser.find(tlvList, "5F20").type;
            String serviceCode = TlvParser.find(tlvList, "5F30").type;
            String expiryDate = TlvParser.find(tlvList, "5F24").type;
            String et1 = TlvParser.find(tlvList, "D0").type;
            String et2 = TlvParser.find(tlvList, "D1").type;
            String et3 = TlvParser.find(tlvList, "D2").type;
            String fsan = TlvParser.find(tlvList, "DF00").type;
            String ssan = TlvParser.find(tlvList, "DF01").type;
            String randomNumber = TlvParser.find(tlvList, "CA").type;
            String encodedCardData = TlvParser.find(tlvList, "DF41").type;
            String trackKSN = TlvParser.find(tlvList, "DF07").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            String nfcCardUid = TlvParser.find(tlvList, "DF821D").type;
            String extraData = TlvParser.find(tlvList, "DF8315").type;
            String pinResult = TlvParser.find(tlvList, "DF51").type;
            String mac = TlvParser.find(tlvList, "DF0B").type;
            String pan = TlvParser.find(tlvList, "5A").type;
            String track1Length = TlvParser.find(tlvList, "DF8279").type;
            String track2Length = TlvParser.find(tlvList, "DF827A").type;
            String track3Length = TlvParser.find(tlvList, "DF827B").type;
            String encTracks = TlvParser.find(tlvList, "DF8257").type;
            String df11Mac = TlvParser.find(tlvList, "DF11").type;
            String macAlgorithmDol = TlvParser.find(tlvList, "DF12").type;
            String tlvData = TlvParser.find(tlvList, "E1").type;
            String serialNumberData = TlvParser.find(tlvList, "DF826E").type;
            String bidData = TlvParser.find(tlvList, "DF834F").type;
            String serialNumberText = (serialNumberData == null ? "" : new String(BytesUtil2.hexToAscii(serialNumberData))).replaceAll("\\u0000", "");
            String bidText;
            if (bidData == null) {
                bidText = "";
            } else {
                bidText = new String(BytesUtil2.hexToAscii(bidData));
            }
            String posEntryMode = TlvParser.find(tlvList, "9F39").type;
            String encPan = TlvParser.find(tlvList, "C9").type;
            String df8221Value = TlvParser.find(tlvList, "DF8221").type;

            if (pinResult != null) {
                Device.PinEntryResult result;
                switch (Integer.parseInt(pinResult, 16)) {
                    case 0:
                        result = Device.PinEntryResult.ENTERED;
                        break;
                    case 1:
                        result = Device.PinEntryResult.CANCEL;
                        break;
                    case 2:
                        result = Device.PinEntryResult.TIMEOUT;
                        break;
                    case 3:
                        result = Device.PinEntryResult.KEY_ERROR;
                        break;
                    case 4:
                        result = Device.PinEntryResult.BYPASS;
                        break;
                    case 5:
                        result = Device.PinEntryResult.WRONG_PIN_LENGTH;
                        break;
                    case 6:
                        result = Device.PinEntryResult.INCORRECT_PIN;
                        break;
                    case 7:
                        sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                        device.onError(Device.ErrorCode.INPUT_INVALID, "");
                        return;
                    default:
                        sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 12);
                        device.onError(Device.ErrorCode.UNKNOWN, "Unknown PinEntryResult");
                        return;
                }
                if (hideFlag == false) {
                    device.onReturnPinEntryResult(result, new Hashtable<String, String>());
                }
            }
            if (cancelResult != null) {
                try {
                    boolean b1;
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            b1 = true;
                            break;
                        case 1:
                            b1 = false;
                            break;
                        default:
                            sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 12);
                            return;
                    }
                    sendResponseWithData(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0, BytesUtil2.fromHex("DE0100"));
                    if (hideFlag == false) {
                        device.onReturnCancelCheckCardResult(b1);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 12);
                }
            } else if (cardResult != null) {
                try {
                    int cardEntry = Integer.parseInt(cardResult, 16);
                    Hashtable param = null;
                    Device.CardSource cardSource;
                    switch (cardEntry) {
                        case 0:
                            cardSource = Device.CardSource.NO_CARD;
                            break;
                        case 1:
                            cardSource = Device.CardSource.INSERTED_CARD;
                            break;
                        case 2: {
                            cardSource = Device.CardSource.MCR;
                            if (encodedCardData != null) {
                                TlvDecoder td = new TlvDecoder(BytesUtil2.fromHex(encodedCardData));
                                if (td.crcError) {
                                    sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                                    device.onError(Device.ErrorCode.CRC_ERROR, "");
                                    return;
                                }
                                param = td.decode();
                                if (((String) param.get("formatID")).equals("61")) {
                                    if (panData == null || serviceCode == null) {
                                        sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                                        return;
                                    }
                                    param.put("maskedPAN", new String(BytesUtil2.fromHex(panData)));
                                    param.put("serviceCode", serviceCode.substring(0, 3));
                                }
                            }
                            if (param == null) {
                                param = new Hashtable<>();
                            }
                            String formatId;
                            if (param.containsKey("formatID")) {
                                formatId = (String) param.get("formatID");
                            } else {
                                formatId = "";
                            }
                            param.put("formatID", formatId);

                            if (mac != null) {
                                param.put("mac", mac);
                            } else if (!param.containsKey("mac")) {
                                param.put("mac", "");
                            }

                            if (df11Mac != null) {
                                param.put("mac", df11Mac);
                            } else if (!param.containsKey("mac")) {
                                param.put("mac", "");
                            }

                            if (maskedPan != null) {
                                param.put("maskedPAN", BytesUtil2.hexToAscii(maskedPan));
                            } else if (!param.containsKey("maskedPAN")) {
                                param.put("maskedPAN", "");
                            }

                            if (pan != null) {
                                param.put("PAN", BytesUtil2.hexToAscii(pan));
                            } else if (!param.containsKey("PAN")) {
                                param.put("PAN", "");
                            }

                            if (panData != null) {
                                if (formatId.equals("61")) {
                                    param.put("maskedPAN", BytesUtil2.hexToAscii(panData));
                                } else {
                                    param.put("PAN", BytesUtil2.hexToAscii(panData));
                                }
                            } else if (!param.containsKey("PAN")) {
                                param.put("PAN", "");
                            }

                            if (cardholderName != null) {
                                param.put("cardholderName", BytesUtil2.hexToAscii(cardholderName));
                            } else if (!param.containsKey("cardholderName")) {
                                param.put("cardholderName", "");
                            }

                            if (serviceCode != null) {
                                param.put("serviceCode", serviceCode.length() >= 4 ? serviceCode.substring(0, 3) : serviceCode);
                            } else if (!param.containsKey("serviceCode")) {
                                param.put("serviceCode", "");
                            }

                            if (expiryDate != null) {
                                param.put("expiryDate", expiryDate);
                            } else if (!param.containsKey("expiryDate")) {
                                param.put("expiryDate", "");
                            }

                            if (trackKSN != null) {
                                param.put("ksn", trackKSN);
                            } else if (!param.containsKey("ksn")) {
                                param.put("ksn", "");
                            }

                            if (et1 != null) {
                                param.put("encTrack1", et1);
                            } else if (!param.containsKey("encTrack1")) {
                                param.put("encTrack1", "");
                            }

                            if (et2 != null) {
                                param.put("encTrack2", et2);
                            } else if (!param.containsKey("encTrack2")) {
                                param.put("encTrack2", "");
                            }

                            if (et3 != null) {
                                param.put("encTrack3", et3);
                            } else if (!param.containsKey("encTrack3")) {
                                param.put("encTrack3", "");
                            }

                            if (track1Length != null) {
                                param.put("track1Length", "" + Integer.parseInt(track1Length, 16));
                            } else if (!param.containsKey("track1Length")) {
                                param.put("track1Length", "");
                            }

                            if (track2Length != null) {
                                param.put("track2Length", "" + Integer.parseInt(track2Length, 16));
                            } else if (!param.containsKey("track2Length")) {
                                param.put("track2Length", "");
                            }

                            if (track3Length != null) {
                                param.put("track3Length", "" + Integer.parseInt(track3Length, 16));
                            } else if (!param.containsKey("track3Length")) {
                                param.put("track3Length", "");
                            }

                            if (encTracks != null) {
                                param.put("encTracks", encTracks);
                            } else if (!param.containsKey("encTracks")) {
                                param.put("encTracks", "");
                            }

                            if (fsan != null) {
                                param.put("firstSubsidiaryAccountNumber", BytesUtil2.hexToAscii(fsan));
                            } else if (!param.containsKey("firstSubsidiaryAccountNumber")) {
                                param.put("firstSubsidiaryAccountNumber", "");
                            }

                            if (ssan != null) {
                                param.put("secondSubsidiaryAccountNumber", BytesUtil2.hexToAscii(ssan));
                            } else if (!param.containsKey("secondSubsidiaryAccountNumber")) {
                                param.put("secondSubsidiaryAccountNumber", "");
                            }

                            if (randomNumber != null) {
                                param.put("randomNumber", randomNumber);
                            } else if (!param.containsKey("randomNumber")) {
                                param.put("randomNumber", "");
                            }

                            if (macAlgorithmDol != null) {
                                param.put("cardDataMacAlgorithmIdAndMacDOL", macAlgorithmDol);
                            } else if (!param.containsKey("cardDataMacAlgorithmIdAndMacDOL")) {
                                param.put("cardDataMacAlgorithmIdAndMacDOL", "");
                            }

                            if (trackInfo != null) {
                                // Bit 3 of the second byte marks BCD-encoded tracks
                                if ((BytesUtil2.fromHex(trackInfo)[1] >> 3 & 1) == 1) {
                                    param.put("trackEncoding", "BCD");
                                } else {
                                    param.put("trackEncoding", "ASCII");
                                }
                            } else if (!param.containsKey("trackEncoding")) {
                                param.put("trackEncoding", "");
                            }

                            if (!param.containsKey("partialTrack")) {
                                param.put("partialTrack", "");
                            }
                            if (!param.containsKey("track1Status")) {
                                param.put("track1Status", "");
                            }
                            if (!param.containsKey("track2Status")) {
                                param.put("track2Status", "");
                            }
                            if (!param.containsKey("track3Status")) {
                                param.put("track3Status", "");
                            }
                            if (!param.containsKey("productType")) {
                                param.put("productType", "");
                            }
                            if (!param.containsKey("finalMessage")) {
                                param.put("finalMessage", "");
                            }
                            if (!param.containsKey("encWorkingKey")) {
                                param.put("encWorkingKey", "");
                            }

                            if (formatId.equals("46") || formatId.equals("55") || formatId.equals("60")
                                    || formatId.equals("64") || formatId.equals("65")) {
                                if (((String) param.get("track1Length")).equals("0")) {
                                    param.put("encTrack1", "");
                                }
                                if (((String) param.get("track2Length")).equals("0")) {
                                    param.put("encTrack2", "");
                                }
                                if (((String) param.get("track3Length")).equals("0")) {
                                    param.put("encTrack3", "");
                                }
                                if (((String) param.get("expiryDate")).equals("0000")) {
                                    param.put("expiryDate", "");
                                }
                                if (((String) param.get("serviceCode")).equals("000")) {
                                    param.put("serviceCode", "");
                                }
                                if (param.containsKey("PANLength")
                                        && Integer.parseInt((String) param.get("PANLength")) == 0) {
                                    param.put("PAN", "");
                                    param.put("maskedPAN", "");
                                }
                            }

                            if (posEntryMode != null) {
                                param.put("posEntryMode", posEntryMode);
                            } else if (!param.containsKey("posEntryMode")) {
                                param.put("posEntryMode", "");
                            }
                            break;
                        }
                        case 3:
                            cardSource = Device.CardSource.TAP_CARD_DETECTED;
                            if (nfcCardUid != null && !nfcCardUid.equalsIgnoreCase("")) {
                                param = new Hashtable<>();
                                param.put("nfcCardUid", nfcCardUid);
                            }
                            break;
                        case 4:
                            if (param == null) {
                                param = new Hashtable<>();
                            }
                            if (maskedPan != null) {
                                String masked = maskedPan.replaceAll("f", "X").replaceAll("F", "X");
                                while (masked.endsWith("X")) {
                                    masked = masked.substring(0, masked.length() - 1);
                                }
                                param.put("maskedPAN", masked);
                            } else if (!param.containsKey("maskedPAN")) {
                                param.put("maskedPAN", "");
                            }

                            if (encPan != null) {
                                param.put("encPAN", encPan);
                            } else if (!param.containsKey("encPAN")) {
                                param.put("encPAN", "");
                            }

                            if (expiryDate != null) {
                                param.put("expiryDate", expiryDate);
                            } else if (!param.containsKey("expiryDate")) {
                                param.put("expiryDate", "");
                            }

                            if (trackKSN != null) {
                                param.put("ksn", trackKSN);
                            } else if (!param.containsKey("ksn")) {
                                param.put("ksn", "");
                            }

                            if (posEntryMode != null) {
                                param.put("posEntryMode", posEntryMode);
                            } else if (!param.containsKey("posEntryMode")) {
                                param.put("posEntryMode", "");
                            }
                            cardSource = Device.CardSource.MANUAL_PAN_ENTRY;
                            break;
                        case 249:
                            cardSource = Device.CardSource.KEY_ERROR;
                            break;
                        case 250: {
                            String errMsg = BytesUtil2.toErrorMessage(errorData);
                            sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                            device.onError(Device.ErrorCode.INPUT_INVALID, errMsg);
                            return;
                        }
                        case 252:
                            cardSource = Device.CardSource.MAG_HEAD_FAIL;
                            break;
                        case 254:
                            cardSource = Device.CardSource.BAD_SWIPE;
                            break;
                        case 255:
                            cardSource = Device.CardSource.NOT_ICC;
                            break;
                        default:
                            sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 12);
                            return;
                    }

                    sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 0);
                    if (cashbackPending) {
                        cashbackPending = false;
                        String no;
                        if (cardSource == Device.CardSource.MCR) {
                            no = (String) param.get("PAN");
                            String mpan = (String) param.get("maskedPAN");
                            if (no == null || no.equals("")) {
                                if (mpan != null && !mpan.equals("")) {
                                    no = mpan;
                                } else {
                                    no = "";
                                }
                            }
                        } else {
                            no = "";
                        }
                        if (hideFlag == false) {
                            device.onReturnCheckCardNumber(cardSource, no);
                        }
                    } else if (hideFlag == false) {
                        Hashtable result;
                        if (extraData != null) {
                            if (extraData == null) {
                                extraData = "";
                            }
                            if (param == null) {
                                result = new Hashtable<>();
                            } else {
                                result = param;
                            }
                            result.put("data", "" + extraData);
                        } else {
                            result = param;
                        }
                        if (tlvData != null) {
                            Hashtable table = Device.parseTlv(tlvData);
                            if (table != null) {
                                Hashtable merged;
                                if (result == null) {
                                    merged = new Hashtable<>();
                                } else {
                                    merged = result;
                                }
                                Object[] keys = table.keySet().toArray();
                                Arrays.sort(keys);
                                for (Object key : keys) {
                                    merged.put((String) key, table.get((String) key));
                                }
                                result = merged;
                            }
                        }
                        if (result == null) {
                            result = new Hashtable<>();
                        }
                        if (!serialNumberText.equals("")) {
                            result.put("serialNumber", serialNumberText);
                        }
                        if (!bidText.equals("")) {
                            result.put("bID", bidText);
                        }
                        device.onReturnCheckCardResult(cardSource, result);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 12);
                }
            } else {
                sendResponse(ExtCmdCode.CHECK_CARD_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.WAITING_FOR_CARD)) {
            String cardDataInputMode = TlvParser.find(tlvList, "DF0E").type;
            if (cardDataInputMode != null) {
                try {
                    Device.CardEntryMode mode;
                    switch (Integer.parseInt(cardDataInputMode, 16)) {
                        case 1:
                            mode = Device.CardEntryMode.SWIPE;
                            break;
                        case 2:
                            mode = Device.CardEntryMode.INSERT;
                            break;
                        case 3:
                            mode = Device.CardEntryMode.SWIPE_OR_INSERT;
                            break;
                        case 4:
                            mode = Device.CardEntryMode.TAP;
                            break;
                        case 5:
                            mode = Device.CardEntryMode.SWIPE_OR_TAP;
                            break;
                        case 6:
                            mode = Device.CardEntryMode.INSERT_OR_TAP;
                            break;
                        case 7:
                            mode = Device.CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
                            break;
                        case 9:
                            mode = Device.CardEntryMode.MANUAL_PAN_ENTRY;
                            break;
                        default:
                            sendResponse(ExtCmdCode.WAITING_FOR_CARD_ACK, (byte) 12);
                            return;
                    }
                    sendResponse(ExtCmdCode.WAITING_FOR_CARD_ACK, (byte) 0);
                    if (hideFlag == false) {
                        device.onWaitingForCard(mode);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.WAITING_FOR_CARD_ACK, (byte) 12);
                }
            } else {
                sendResponse(ExtCmdCode.WAITING_FOR_CARD_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PIN_ENTRY_START)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            String pinEntry = TlvParser.find(tlvList, "DE").type;
            String keyMode = TlvParser.find(tlvList, "DF8205").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (cancelResult != null) {
                try {
                    boolean val;
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (val) {
                        Hashtable<String, String> param = new Hashtable<String, String>();
                        device.onReturnPinEntryResult(Device.PinEntryResult.CANCEL, param);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else if (pinEntry != null) {
                try {
                    boolean val;
                    switch (Integer.parseInt(pinEntry, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (!val) {
                        if (errorData != null) {
                            device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, BytesUtil2.toErrorMessage(errorData));
                        } else {
                            device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                        }
                    } else if (hideFlag == false) {
                        Device.KeypadType type = Device.KeypadType.KEYPAD;
                        if (keyMode != null) {
                            type = Integer.parseInt(keyMode, 16) == 0 ? Device.KeypadType.PHONE : Device.KeypadType.KEYPAD;
                        }
                        device.onRequestPinEntry(type);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PIN_ENTRY_RESULT)) {
            String le = TlvParser.find(tlvList, "DF51").type;
            String pinCipher = TlvParser.find(tlvList, "CE").type;
            String pinKsn = TlvParser.find(tlvList, "DF05").type;
            String pinRandom = TlvParser.find(tlvList, "CA").type;
            String ek = TlvParser.find(tlvList, "DF5C").type;
            if (le == null) {
                sendResponse(ExtCmdCode.PIN_ENTRY_RESULT_ACK, (byte) 12);
            } else {
                try {
                    Device.PinEntryResult result;
                    switch (Integer.parseInt(le, 16)) {
                        case 0:
                            result = Device.PinEntryResult.ENTERED;
                            break;
                        case 1:
                            result = Device.PinEntryResult.CANCEL;
                            break;
                        case 2:
                            result = Device.PinEntryResult.TIMEOUT;
                            break;
                        case 3:
                            result = Device.PinEntryResult.KEY_ERROR;
                            break;
                        case 4:
                            result = Device.PinEntryResult.BYPASS;
                            break;
                        case 5:
                            result = Device.PinEntryResult.WRONG_PIN_LENGTH;
                            break;
                        case 6:
                            result = Device.PinEntryResult.INCORRECT_PIN;
                            break;
                        case 7:
                            sendResponse(ExtCmdCode.PIN_ENTRY_RESULT_ACK, (byte) 0);
                            device.onError(Device.ErrorCode.INPUT_INVALID, "");
                            return;
                        default:
                            sendResponse(ExtCmdCode.PIN_ENTRY_RESULT_ACK, (byte) 12);
                            return;
                    }
                    Hashtable<String, String> param = new Hashtable<String, String>();
                    param.put("epb", pinCipher == null ? "" : pinCipher);
                    param.put("ksn", pinKsn == null ? "" : pinKsn);
                    param.put("randomNumber", pinRandom == null ? "" : pinRandom);
                    param.put("encWorkingKey", ek == null ? "" : ek);
                    sendResponse(ExtCmdCode.PIN_ENTRY_RESULT_ACK, (byte) 0);
                    if (hideFlag == false) {
                        device.onReturnPinEntryResult(result, param);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.PIN_ENTRY_RESULT_ACK, (byte) 12);
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SECONDARY_PIN_RESULT)) {
            String le = TlvParser.find(tlvList, "DF51").type;
            String pinCiphertext = TlvParser.find(tlvList, "CE").type;
            String pinKsn = TlvParser.find(tlvList, "DF05").type;
            String pinRandomNumber = TlvParser.find(tlvList, "CA").type;
            String encWorkingKey = TlvParser.find(tlvList, "DF5C").type;
            if (le == null) {
                sendResponse(ExtCmdCode.SECONDARY_PIN_RESULT_ACK, (byte) 12);
            } else {
                try {
                    Device.PinEntryResult result;
                    switch (Integer.parseInt(le, 16)) {
                        case 0:
                            result = Device.PinEntryResult.ENTERED;
                            break;
                        case 1:
                            result = Device.PinEntryResult.CANCEL;
                            break;
                        case 2:
                            result = Device.PinEntryResult.TIMEOUT;
                            break;
                        case 3:
                            result = Device.PinEntryResult.KEY_ERROR;
                            break;
                        case 4:
                            result = Device.PinEntryResult.BYPASS;
                            break;
                        case 5:
                            result = Device.PinEntryResult.WRONG_PIN_LENGTH;
                            break;
                        case 6:
                            result = Device.PinEntryResult.INCORRECT_PIN;
                            break;
                        case 7:
                            sendResponse(ExtCmdCode.SECONDARY_PIN_RESULT_ACK, (byte) 0);
                            device.onError(Device.ErrorCode.INPUT_INVALID, "");
                            return;
                        default:
                            sendResponse(ExtCmdCode.SECONDARY_PIN_RESULT_ACK, (byte) 12);
                            return;
                    }
                    Hashtable<String, String> param = new Hashtable<String, String>();
                    param.put("epb", pinCiphertext == null ? "" : pinCiphertext);
                    param.put("ksn", pinKsn == null ? "" : pinKsn);
                    param.put("randomNumber", pinRandomNumber == null ? "" : pinRandomNumber);
                    param.put("encWorkingKey", encWorkingKey == null ? "" : encWorkingKey);
                    sendResponse(ExtCmdCode.SECONDARY_PIN_RESULT_ACK, (byte) 0);
                    if (hideFlag == false) {
                        device.onReturnPinEntryResult(result, param);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.SECONDARY_PIN_RESULT_ACK, (byte) 12);
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ENCRYPT_DATA)) {
            String ivString = TlvParser.find(tlvList, "DE").type;
            String encMsg = TlvParser.find(tlvList, "DF1F").type;
            String messageKsn = TlvParser.find(tlvList, "DF06").type;
            try {
                switch (Integer.parseInt(ivString, 16)) {
                    case 0:
                        break;
                    case 1:
                        device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        break;
                }
            } catch (Exception e) {
                // A missing or malformed result is ignored
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ENCRYPT_DATA_RESULT)) {
            String ivString = TlvParser.find(tlvList, "DE").type;
            String en = TlvParser.find(tlvList, "DF1F").type;
            String dataKsn = TlvParser.find(tlvList, "DF06").type;
            String mac = TlvParser.find(tlvList, "DF0B").type;
            String rand = TlvParser.find(tlvList, "CA").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            try {
                boolean val;
                switch (Integer.parseInt(ivString, 16)) {
                    case 0:
                        val = true;
                        break;
                    case 1:
                        val = false;
                        break;
                    default:
                        sendResponse(ExtCmdCode.ENCRYPT_DATA_RESULT_ACK, (byte) 12);
                        return;
                }
                Hashtable<String, String> param = new Hashtable<String, String>();
                if (val) {
                    if (en != null) {
                        param.put("encData", en);
                    }
                    if (dataKsn != null) {
                        param.put("ksn", dataKsn);
                    }
                    if (mac != null) {
                        param.put("mac", mac);
                    }
                    if (rand != null) {
                        param.put("randomNumber", rand);
                    }
                }
                if (errorData != null) {
                    param.put("errorMessage", BytesUtil2.toErrorMessage(errorData));
                }
                sendResponse(ExtCmdCode.ENCRYPT_DATA_RESULT_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onReturnEncryptDataResult(val, param);
                }
            } catch (Exception e) {
                sendResponse(ExtCmdCode.ENCRYPT_DATA_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.FINAL_CONFIRM)) {
            sendResponse(ExtCmdCode.FINAL_CONFIRM_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onRequestFinalConfirm();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.STATUS_UPDATE)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.GENERAL_RESULT)) {
            String ivString = TlvParser.find(tlvList, "DE").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (ivString != null) {
                try {
                    boolean val;
                    switch (Integer.parseInt(ivString, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (!val) {
                        String errorMessage = BytesUtil2.toErrorMessage(errorData);
                        device.onError(BytesUtil2.toErrorCode(errorData), errorMessage);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KEY_LOADING_COMPLETE)) {
            sendResponse(ExtCmdCode.KEY_LOADING_COMPLETE_ACK, (byte) 0);
            if (!lastCommandName.equals("")) {
                commandIndex = 0;
                cmdToSend = new ApduCommand(ExtCmdCode.QUEUED_COMMAND, (byte) 0x00, (byte) 0x00, BytesUtil2.fromHex(lastCommandName));
                lastCommandName = "";
                commLink.send(cmdToSend);
            } else {
                hasCompletedMasterKeys = true;
                if (hideFlag == false) {
                    device.onMasterKeysCompleted();
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.QUEUED_COMMAND_RESULT)) {
            String ivString = TlvParser.find(tlvList, "DE").type;
            if (ivString != null) {
                try {
                    boolean val;
                    switch (Integer.parseInt(ivString, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (!val) {
                        device.onError(Device.ErrorCode.INPUT_INVALID, "");
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SELECT_APPLICATION)) {
            String appData = TlvParser.find(tlvList, "DF27").type;
            String timeout = TlvParser.find(tlvList, "DF3E").type;
            if (appData != null && timeout != null) {
                byte[] b = BytesUtil2.fromHex(appData);
                List<String> list = new ArrayList<String>();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Application names are separated by zero bytes
                for (int i = 0; i < b.length; i++) {
                    if (b[i] != 0) {
                        os.write(b[i]);
                    } else if (os.size() > 0) {
                        list.add(new String(os.toByteArray()));
                        os.reset();
                    }
                }
                if (list.size() == 0) {
                    sendResponse(ExtCmdCode.SELECT_APPLICATION_ACK, (byte) 12);
                } else {
                    boolean isTimeout;
                    try {
                        switch (Integer.parseInt(timeout, 16)) {
                            case 0:
                                isTimeout = false;
                                break;
                            case 1:
                                isTimeout = true;
                                break;
                            default:
                                sendResponse(ExtCmdCode.SELECT_APPLICATION_ACK, (byte) 12);
                                return;
                        }
                    } catch (Exception e) {
                        sendResponse(ExtCmdCode.SELECT_APPLICATION_ACK, (byte) 12);
                        return;
                    }
                    sendResponse(ExtCmdCode.SELECT_APPLICATION_ACK, (byte) 0);
                    if (hideFlag == false) {
                        device.onRequestSelectApplication(list, isTimeout);
                    }
                }
            } else {
                sendResponse(ExtCmdCode.SELECT_APPLICATION_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.APPLICATION_SELECTED)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PIN_ENTRY_REQUEST)) {
            String keypad = TlvParser.find(tlvList, "DF8205").type;
            sendResponse(ExtCmdCode.PIN_ENTRY_REQUEST_ACK, (byte) 0);
            if (hideFlag == false) {
                Device.KeypadType type = Device.KeypadType.PHONE;
                if (keypad != null) {
                    type = Integer.parseInt(keypad, 16) == 0 ? Device.KeypadType.PHONE : Device.KeypadType.KEYPAD;
                }
                device.onRequestPinEntry(type);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ONLINE_PROCESS_START)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ONLINE_PROCESS)) {
            String onlineData = TlvParser.find(tlvList, "DF3B").type;
            String batchData = TlvParser.find(tlvList, "DF3C").type;
            String reversalData = TlvParser.find(tlvList, "DF3D").type;
            if (onlineData != null) {
                sendResponse(ExtCmdCode.ONLINE_PROCESS_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onRequestOnlineProcess(onlineData);
                } else if (Arrays.equals(cmdToSend.getCommand(), ExtCmdCode.ONLINE_PROCESS_REQUEST)) {
                    sendStatus((byte) 0);
                }
            } else if (batchData != null) {
                sendResponse(ExtCmdCode.ONLINE_PROCESS_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onReturnBatchData(batchData);
                }
            } else if (reversalData != null) {
                sendResponse(ExtCmdCode.ONLINE_PROCESS_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onReturnReversalData(reversalData);
                }
            } else {
                sendResponse(ExtCmdCode.ONLINE_PROCESS_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ONLINE_PROCESS_END)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TRANSACTION_RESULT)) {
            String res = TlvParser.find(tlvList, "DF2A").type;
            String res2 = TlvParser.find(tlvList, "9F34").type;
            String errorCode = TlvParser.find(tlvList, "DF825D").type;
            if (res != null) {
                try {
                    Device.TransactionResult result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = Device.TransactionResult.APPROVED;
                            break;
                        case 1:
                            result = Device.TransactionResult.TERMINATED;
                            break;
                        case 2:
                            result = Device.TransactionResult.DECLINED;
                            break;
                        case 3:
                            result = Device.TransactionResult.CANCELED_OR_TIMEOUT;
                            break;
                        case 4:
                            result = Device.TransactionResult.CAPK_FAIL;
                            break;
                        case 5:
                            result = Device.TransactionResult.NOT_ICC;
                            break;
                        case 6:
                            result = Device.TransactionResult.CARD_BLOCKED;
                            break;
                        case 7:
                            result = Device.TransactionResult.DEVICE_ERROR;
                            break;
                        case 8:
                            result = Device.TransactionResult.CARD_NOT_SUPPORTED;
                            break;
                        case 9:
                            result = Device.TransactionResult.MISSING_MANDATORY_DATA;
                            break;
                        case 10:
                            result = Device.TransactionResult.NO_EMV_APPS;
                            break;
                        case 11:
                            result = Device.TransactionResult.INVALID_ICC_DATA;
                            break;
                        case 12:
                            result = Device.TransactionResult.CONDITION_NOT_SATISFIED;
                            break;
                        case 13:
                            result = Device.TransactionResult.APPLICATION_BLOCKED;
                            break;
                        case 14:
                            result = Device.TransactionResult.NOT_ACCEPTED;
                            break;
                        case 20:
                            result = Device.TransactionResult.ICC_CARD_REMOVED;
                            break;
                        case 23:
                            result = Device.TransactionResult.CANCELED;
                            break;
                        case 24:
                            result = Device.TransactionResult.TIMEOUT;
                            break;
                        default:
                            sendResponse(ExtCmdCode.TRANSACTION_RESULT_ACK, (byte) 12);
                            return;
                    }
                    sendResponse(ExtCmdCode.TRANSACTION_RESULT_ACK, (byte) 0);

                    boolean hasError;
                    if (errorCode == null || errorCode.equalsIgnoreCase("")) {
                        hasError = false;
                    } else {
                        int errcodeInt;
                        try {
                            errcodeInt = Integer.parseInt(errorCode, 16);
                        } catch (Exception e) {
                            errcodeInt = 0;
                        }
                        hasError = errcodeInt != 0;
                    }
                    if (hasError) {
                        device.onError(Device.ErrorCode.UNKNOWN, "ErrorCode: " + errorCode);
                    }

                    if (hideFlag == false) {
                        device.onReturnTransactionResult(result);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.TRANSACTION_RESULT_ACK, (byte) 12);
                }
            } else {
                sendResponse(ExtCmdCode.TRANSACTION_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TERMINAL_TIME)) {
            sendResponse(ExtCmdCode.TERMINAL_TIME_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onRequestTerminalTime();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TRANSACTION_END)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DISPLAY_PROMPT)) {
            sendResponse(ExtCmdCode.DISPLAY_PROMPT_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onDeviceDisplayingPrompt();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PROMPT_RESULT)) {
            String ivString = TlvParser.find(tlvList, "DE").type;
            try {
                boolean val;
                switch (Integer.parseInt(ivString, 16)) {
                    case 0:
                        val = true;
                        break;
                    case 1:
                        val = false;
                        break;
                    default:
                        sendResponse(ExtCmdCode.PROMPT_RESULT_ACK, (byte) 12);
                        return;
                }
                sendResponse(ExtCmdCode.PROMPT_RESULT_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onReturnPromptResult(val);
                }
            } catch (Exception e) {
                sendResponse(ExtCmdCode.PROMPT_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.EMV_CARD_DATA_CANCEL)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            if (cancelResult != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            if (cashbackPending) {
                                device.onReturnEmvCardNumber(false, "");
                                break;
                            }
                            device.onReturnEmvCardDataResult(false, "");
                            break;
                        case 1:
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.EMV_CARD_DATA)) {
            String cardData = TlvParser.find(tlvList, "DF46").type;
            sendResponse(ExtCmdCode.EMV_CARD_DATA_ACK, (byte) 0);
            if (cardData != null && cardData.length() > 0) {
                if (cashbackPending) {
                    try {
                        Hashtable<String, String> table = Device.parseTlv(cardData);
                        String pan = table.get("5A");
                        if (pan == null) {
                            pan = table.get("C4");
                        }
                        String masked = (pan == null ? "" : pan).replaceAll("f", "X").replaceAll("F", "X");
                        while (masked.endsWith("X")) {
                            masked = masked.substring(0, masked.length() - 1);
                        }
                        if (hideFlag == false) {
                            device.onReturnEmvCardNumber(true, masked);
                        }
                        return;
                    } catch (Exception e) {
                        if (hideFlag == false) {
                            device.onReturnEmvCardNumber(false, "");
                        }
                    }
                } else if (hideFlag == false) {
                    device.onReturnEmvCardDataResult(true, cardData);
                }
            } else if (cashbackPending) {
                if (hideFlag == false) {
                    device.onReturnEmvCardNumber(false, "");
                }
            } else if (hideFlag == false) {
                device.onReturnEmvCardDataResult(false, (String) null);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DEVICE_DATA)) {
            sendResponse(ExtCmdCode.DEVICE_DATA_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onReturnDeviceData(BytesUtil2.toHex(apduCommand.getData()));
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KSN_QUERY)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KSN_RESULT)) {
            String ksnPin = TlvParser.find(tlvList, "DF05").type;
            String ksnEmv = TlvParser.find(tlvList, "DF06").type;
            String ksnTrack = TlvParser.find(tlvList, "DF07").type;
            String uid = TlvParser.find(tlvList, "D8").type;
            String csn = TlvParser.find(tlvList, "DF31").type;
            if (ksnPin != null && ksnEmv != null && ksnTrack != null && uid != null) {
                String csnText = csn == null ? "" : csn;
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("pinKsn", ksnPin);
                params.put("emvKsn", ksnEmv);
                params.put("trackKsn", ksnTrack);
                params.put("uid", uid);
                params.put("csn", csnText);
                device.onReturnKsn(params);
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.POWER_ON_ICC_RESULT)) {
            String result = TlvParser.find(tlvList, "DE").type;
            String atr = TlvParser.find(tlvList, "DF13").type;
            String atl = TlvParser.find(tlvList, "DF42").type;
            String emvKsn = TlvParser.find(tlvList, "DF06").type;
            try {
                boolean val;
                switch (Integer.parseInt(result, 16)) {
                    case 0:
                        val = true;
                        break;
                    case 1:
                        val = false;
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                }
                String atrText = atr == null ? "" : atr;
                String atrLength = atl == null ? "0" : atl;
                String ksnText = emvKsn == null ? "" : emvKsn;
                Hashtable params = new Hashtable<>();
                params.put("atr", atrText);
                params.put("atrLength", "" + Integer.parseInt(atrLength, 16));
                params.put("ksn", ksnText);
                device.onReturnPowerOnIccResult(val, params);
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.POWER_OFF_ICC_RESULT)) {
            String ts = TlvParser.find(tlvList, "DE").type;
            try {
                boolean val;
                switch (Integer.parseInt(ts, 16)) {
                    case 0:
                        val = true;
                        break;
                    case 1:
                        val = false;
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                }
                device.onReturnPowerOffIccResult(val);
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.APDU_RESULT)) {
            String selectionResult = TlvParser.find(tlvList, "DE").type;
            String dataLength = TlvParser.find(tlvList, "DF43").type;
            String data = TlvParser.find(tlvList, "DF15").type;
            String df44Value = TlvParser.find(tlvList, "DF44").type;
            try {
                boolean val;
                switch (Integer.parseInt(selectionResult, 16)) {
                    case 0:
                        val = true;
                        break;
                    case 1:
                        val = false;
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                }
                Hashtable params = null;
                if (val) {
                    if (data == null) {
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                    }
                    params = new Hashtable<>();
                    params.put("apdu", data);
                    if (dataLength != null) {
                        params.put("apduLength", "" + Integer.parseInt(dataLength, 16));
                    }
                }
                device.onReturnApduResult(val, params);
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.READ_SETTINGS_RESULT)) {
            String errorCode = TlvParser.find(tlvList, "DF54").type;
            String tlvResult = TlvParser.find(tlvList, "DE").type;
            String tagList = TlvParser.find(tlvList, "E0").type;
            String tagListSelected = TlvParser.find(tlvList, "E1").type;
            String tlvList2 = TlvParser.find(tlvList, "E3").type;
            String tlvs = TlvParser.find(tlvList, "E4").type;
            if (errorCode != null) {
                try {
                    Device.TlvErrorCode ec;
                    switch (Integer.parseInt(errorCode, 16)) {
                        case 0:
                            ec = Device.TlvErrorCode.SUCCESS;
                            break;
                        case 1:
                            ec = Device.TlvErrorCode.TAG_NOT_FOUND;
                            break;
                        case 2:
                            ec = Device.TlvErrorCode.INVALID_LENGTH;
                            break;
                        case 3:
                            ec = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                            break;
                        case 5:
                            ec = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                            break;
                        case 6:
                            ec = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    String result = "";
                    if (ec == Device.TlvErrorCode.SUCCESS) {
                        // Takes the first value, or the last selected one
                        for (int i = 0; i < tlvList.size(); i++) {
                            NamedItem ni2 = tlvList.get(i);
                            if (!ni2.name.equalsIgnoreCase("DF54")) {
                                if (result.equals("")) {
                                    result = ni2.type;
                                } else if (ni2.selected) {
                                    result = ni2.type;
                                }
                            }
                        }
                        if (result.equals("")) {
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                        }
                    }
                    device.onReturnReadSettingResult(ec, result);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else if (tlvResult != null) {
                if (tagList != null) {
                    Hashtable<String, String> tm = Device.parseTlv(tagList);
                    if (tm != null) {
                        try {
                            switch (Integer.parseInt(tlvResult, 16)) {
                                case 0: {
                                    Object[] keys = tm.keySet().toArray();
                                    Arrays.sort(keys);
                                    if (keys.length > 0) {
                                        Object key = keys[0];
                                        if (device.connectionType == Device.ConnectionType.GPRS && key.equals("DF8238")) {
                                            Hashtable<String, Object> gprsResult = new Hashtable<String, Object>();
                                            // Length-prefixed fields: operator, APN, username, password
                                            String table = tm.get(key);
                                            int operatorLength = (Integer.parseInt(table.substring(0, 2), 16) - 1) * 2;
                                            String hexOperator = table.substring(4, operatorLength + 4);
                                            int apnLengthPos = operatorLength + 4;
                                            int apnLength = Integer.parseInt(table.substring(apnLengthPos, apnLengthPos + 2), 16) * 2;
                                            int apnPos = apnLengthPos + 2;
                                            String hexAPN = table.substring(apnPos, apnPos + apnLength);
                                            int usernameLengthPos = apnPos + apnLength;
                                            int usernameLength = Integer.parseInt(table.substring(usernameLengthPos, usernameLengthPos + 2), 16) * 2;
                                            int usernamePos = usernameLengthPos + 2;
                                            String hexUsername = table.substring(usernamePos, usernamePos + usernameLength);
                                            int passwordLengthPos = usernamePos + usernameLength;
                                            int passwordLength = Integer.parseInt(table.substring(passwordLengthPos, passwordLengthPos + 2), 16);
                                            int passwordPos = passwordLengthPos + 2;
                                            String hexPassword = table.substring(passwordPos, passwordLength * 2 + passwordPos);
                                            gprsResult.put("operator", BytesUtil2.hexToAscii(hexOperator));
                                            gprsResult.put("apn", BytesUtil2.hexToAscii(hexAPN));
                                            gprsResult.put("username", BytesUtil2.hexToAscii(hexUsername));
                                            gprsResult.put("password", BytesUtil2.hexToAscii(hexPassword));
                                            device.onReturnReadGprsSettingsResult(true, gprsResult);
                                            return;
                                        }
                                        if (device.connectionType == Device.ConnectionType.WIFI
                                                && (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
                                            Hashtable<String, Object> wifiResult = new Hashtable<String, Object>();
                                            if (key.equals("DF8209")) {
                                                String ssid = tm.get("DF8209");
                                                wifiResult.put("ssid", ssid == null ? "" : BytesUtil2.hexToAscii(ssid));
                                            } else if (key.equals("DF8214")) {
                                                String url = tm.get("DF8214");
                                                wifiResult.put("url", url == null ? "" : BytesUtil2.hexToAscii(url));
                                            } else if (key.equals("DF8212")) {
                                                String port = tm.get("DF8212");
                                                String portText;
                                                if (port == null) {
                                                    portText = "";
                                                } else {
                                                    // The port is stored little-endian
                                                    portText = Integer.toString(Integer.parseInt(port.substring(6, 8) + port.substring(4, 6)
                                                            + port.substring(2, 4) + port.substring(0, 2), 16));
                                                }
                                                wifiResult.put("portNumber", portText);
                                            } else if (key.equals("DF820A")) {
                                                String password = tm.get("DF820A");
                                                wifiResult.put("password", password == null ? "" : BytesUtil2.hexToAscii(password));
                                            }
                                            device.onReturnReadWiFiSettingsResult(true, wifiResult);
                                            return;
                                        }
                                        device.onReturnReadSettingResult(Device.TlvErrorCode.SUCCESS, tm.get(key));
                                    }
                                    return;
                                }
                                case 1: {
                                    Object[] keys = tm.keySet().toArray();
                                    Arrays.sort(keys);
                                    if (keys.length > 0) {
                                        Object key = keys[0];
                                        try {
                                            Device.TlvErrorCode ec;
                                            switch (Integer.parseInt(tm.get(key), 16)) {
                                                case 0:
                                                    ec = Device.TlvErrorCode.SUCCESS;
                                                    break;
                                                case 1:
                                                    ec = Device.TlvErrorCode.TAG_NOT_FOUND;
                                                    break;
                                                case 2:
                                                    ec = Device.TlvErrorCode.INVALID_LENGTH;
                                                    break;
                                                case 3:
                                                    ec = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                                                    break;
                                                case 5:
                                                    ec = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                                                    break;
                                                case 6:
                                                    ec = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                                                    break;
                                                default:
                                                    device.onError(Device.ErrorCode.UNKNOWN, "");
                                                    return;
                                            }
                                            if (device.connectionType == Device.ConnectionType.GPRS && key.equals("DF8238")) {
                                                Hashtable<String, Object> gprsResult = new Hashtable<String, Object>();
                                                gprsResult.put("gprs", ec);
                                                device.onReturnReadGprsSettingsResult(false, gprsResult);
                                                return;
                                            }
                                            if (device.connectionType == Device.ConnectionType.WIFI
                                                    && (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
                                                Hashtable<String, Object> wifiResult = new Hashtable<String, Object>();
                                                if (key.equals("DF8209")) {
                                                    wifiResult.put("ssid", ec);
                                                } else if (key.equals("DF820A")) {
                                                    wifiResult.put("password", ec);
                                                } else if (key.equals("DF8214")) {
                                                    wifiResult.put("url", ec);
                                                } else if (key.equals("DF8212")) {
                                                    wifiResult.put("portNumber", ec);
                                                }
                                                device.onReturnReadWiFiSettingsResult(false, wifiResult);
                                                return;
                                            }
                                            device.onReturnReadSettingResult(ec, "");
                                        } catch (Exception e) {
                                            device.onError(Device.ErrorCode.UNKNOWN, "");
                                        }
                                    }
                                    return;
                                }
                                default:
                                    device.onError(Device.ErrorCode.UNKNOWN, "");
                                    return;
                            }
                        } catch (Exception e) {
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                        }
                    } else {
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                    }
                } else if (tagListSelected != null) {
                    Hashtable<String, String> tm = Device.parseTlv(tagListSelected);
                    if (tm != null) {
                        try {
                            int resultValue = Integer.parseInt(tlvResult, 16);
                            Hashtable<String, Object> wifiResult = new Hashtable<String, Object>();
                            Hashtable<String, Object> otherResult = new Hashtable<String, Object>();
                            switch (resultValue) {
                                case 0: {
                                    Object[] keys = tm.keySet().toArray();
                                    Arrays.sort(keys);
                                    for (Object key : keys) {
                                        if (device.connectionType == Device.ConnectionType.WIFI
                                                && (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
                                            if (key.equals("DF8209")) {
                                                String ssid = tm.get("DF8209");
                                                wifiResult.put("ssid", ssid == null ? "" : BytesUtil2.hexToAscii(ssid));
                                            }
                                            if (key.equals("DF8214")) {
                                                String url = tm.get("DF8214");
                                                wifiResult.put("url", url == null ? "" : BytesUtil2.hexToAscii(url));
                                            }
                                            if (key.equals("DF8212")) {
                                                String port = tm.get("DF8212");
                                                String portText;
                                                if (port == null) {
                                                    portText = "";
                                                } else {
                                                    // The port is stored little-endian
                                                    portText = Integer.toString(Integer.parseInt(port.substring(6, 8) + port.substring(4, 6)
                                                            + port.substring(2, 4) + port.substring(0, 2), 16));
                                                }
                                                wifiResult.put("portNumber", portText);
                                            }
                                            if (key.equals("DF820A")) {
                                                String password = tm.get("DF820A");
                                                wifiResult.put("password", password == null ? "" : BytesUtil2.hexToAscii(password));
                                            }
                                            continue;
                                        }
                                        otherResult.put((String) key, tm.get(key));
                                    }
                                    if (device.connectionType == Device.ConnectionType.WIFI) {
                                        device.onReturnReadWiFiSettingsResult(true, wifiResult);
                                        return;
                                    }
                                    device.onReturnReadTagsResult(true, otherResult);
                                    return;
                                }
                                case 1: {
                                    Object[] keys = tm.keySet().toArray();
                                    Arrays.sort(keys);
                                    for (Object key : keys) {
                                        try {
                                            Device.TlvErrorCode ec;
                                            switch (Integer.parseInt(tm.get(key), 16)) {
                                                case 0:
                                                    ec = Device.TlvErrorCode.SUCCESS;
                                                    break;
                                                case 1:
                                                    ec = Device.TlvErrorCode.TAG_NOT_FOUND;
                                                    break;
                                                case 2:
                                                    ec = Device.TlvErrorCode.INVALID_LENGTH;
                                                    break;
                                                case 3:
                                                    ec = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                                                    break;
                                                case 5:
                                                    ec = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                                                    break;
                                                case 6:
                                                    ec = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                                                    break;
                                                default:
                                                    device.onError(Device.ErrorCode.UNKNOWN, "");
                                                    return;
                                            }
                                            if (device.connectionType == Device.ConnectionType.WIFI
                                                    && (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
                                                if (key.equals("DF8209")) {
                                                    wifiResult.put("ssid", ec);
                                                } else if (key.equals("DF8214")) {
                                                    wifiResult.put("url", ec);
                                                } else if (key.equals("DF8212")) {
                                                    wifiResult.put("portNumber", ec);
                                                } else if (key.equals("DF820A")) {
                                                    wifiResult.put("password", ec);
                                                }
                                            } else {
                                                otherResult.put((String) key, ec);
                                            }
                                        } catch (Exception e) {
                                            device.onError(Device.ErrorCode.UNKNOWN, "");
                                            return;
                                        }
                                    }
                                    if (device.connectionType == Device.ConnectionType.WIFI) {
                                        device.onReturnReadWiFiSettingsResult(false, wifiResult);
                                        return;
                                    }
                                    device.onReturnReadTagsResult(false, otherResult);
                                    return;
                                }
                                default:
                                    device.onError(Device.ErrorCode.UNKNOWN, "");
                                    return;
                            }
                        } catch (Exception e) {
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                        }
                    } else {
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                    }
                } else if (tlvList2 != null && tlvs != null) {
                    Hashtable<String, String> tm = Device.parseTlv(tlvList2);
                    Hashtable<String, String> tm2 = Device.parseTlv(tlvs);
                    Hashtable<String, Object> result = new Hashtable<String, Object>();
                    if (tm != null) {
                        Object[] keys = tm.keySet().toArray();
                        Arrays.sort(keys);
                        for (Object key : keys) {
                            try {
                                if (device.connectionType == Device.ConnectionType.AID) {
                                    result.put(BytesUtil2.formatAid((String) key), (String) tm.get(key));
                                } else {
                                    result.put((String) key, (String) tm.get(key));
                                }
                            } catch (Exception e) {
                                device.onError(Device.ErrorCode.UNKNOWN, "");
                                return;
                            }
                        }
                    }
                    if (tm2 != null) {
                        Object[] keys = tm2.keySet().toArray();
                        Arrays.sort(keys);
                        for (Object key : keys) {
                            try {
                                Device.TlvErrorCode ec;
                                switch (Integer.parseInt(tm2.get(key), 16)) {
                                    case 0:
                                        ec = Device.TlvErrorCode.SUCCESS;
                                        break;
                                    case 1:
                                        ec = Device.TlvErrorCode.TAG_NOT_FOUND;
                                        break;
                                    case 2:
                                        ec = Device.TlvErrorCode.INVALID_LENGTH;
                                        break;
                                    case 3:
                                        ec = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                                        break;
                                    case 5:
                                        ec = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                                        break;
                                    case 6:
                                        ec = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                                        break;
                                    default:
                                        device.onError(Device.ErrorCode.UNKNOWN, "");
                                        return;
                                }
                                if (device.connectionType == Device.ConnectionType.AID) {
                                    result.put(BytesUtil2.formatAid((String) key), ec);
                                } else {
                                    result.put((String) key, ec);
                                }
                            } catch (Exception e) {
                                device.onError(Device.ErrorCode.UNKNOWN, "");
                                return;
                            }
                        }
                        if (device.connectionType == Device.ConnectionType.AID) {
                            device.onReturnReadAidResult(result);
                        }
                        return;
                    }
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                } else {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.UPDATE_SETTINGS_RESULT)) {
            String errorCode = TlvParser.find(tlvList, "DF55").type;
            String tlvResult = TlvParser.find(tlvList, "DE").type;
            String tagList = TlvParser.find(tlvList, "E0").type;
            String tagListSelected = TlvParser.find(tlvList, "E1").type;
            if (errorCode != null) {
                try {
                    Device.TlvErrorCode errorCode2;
                    switch (Integer.parseInt(errorCode, 16)) {
                        case 0:
                            errorCode2 = Device.TlvErrorCode.SUCCESS;
                            break;
                        case 1:
                            errorCode2 = Device.TlvErrorCode.TAG_NOT_FOUND;
                            break;
                        case 2:
                            errorCode2 = Device.TlvErrorCode.INVALID_LENGTH;
                            break;
                        case 3:
                            errorCode2 = Device.TlvErrorCode.INVALID_TLV_FORMAT;
                            break;
                        case 4:
                            errorCode2 = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                            break;
                        case 5:
                            errorCode2 = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                            break;
                        case 6:
                            errorCode2 = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                            break;
                        case 7:
                            errorCode2 = Device.TlvErrorCode.TAG_NOT_WRITTEN_CORRECTLY;
                            break;
                        case 8:
                            errorCode2 = Device.TlvErrorCode.INVALID_VALUE;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnUpdateSettingResult(errorCode2);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else if (tlvResult != null) {
                if (tagList != null) {
                    Hashtable<String, String> tm = Device.parseTlv(tagList);
                    if (tm != null) {
                        try {
                            boolean val;
                            switch (Integer.parseInt(tlvResult, 16)) {
                                case 0:
                                    val = true;
                                    break;
                                case 1:
                                    val = false;
                                    break;
                                default:
                                    device.onError(Device.ErrorCode.UNKNOWN, "");
                                    return;
                            }
                            Hashtable<String, Device.TlvErrorCode> tlvResult2 = new Hashtable<String, Device.TlvErrorCode>();
                            Object[] keys = tm.keySet().toArray();
                            Arrays.sort(keys);
                            if (keys.length > 0) {
                                Object key = keys[0];
                                Device.TlvErrorCode errorCode2;
                                switch (Integer.parseInt(tm.get(key), 16)) {
                                    case 0:
                                        errorCode2 = Device.TlvErrorCode.SUCCESS;
                                        break;
                                    case 1:
                                        errorCode2 = Device.TlvErrorCode.TAG_NOT_FOUND;
                                        break;
                                    case 2:
                                        errorCode2 = Device.TlvErrorCode.INVALID_LENGTH;
                                        break;
                                    case 3:
                                        errorCode2 = Device.TlvErrorCode.INVALID_TLV_FORMAT;
                                        break;
                                    case 4:
                                        errorCode2 = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                                        break;
                                    case 5:
                                        errorCode2 = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                                        break;
                                    case 6:
                                        errorCode2 = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                                        break;
                                    case 7:
                                        errorCode2 = Device.TlvErrorCode.TAG_NOT_WRITTEN_CORRECTLY;
                                        break;
                                    case 8:
                                        errorCode2 = Device.TlvErrorCode.INVALID_VALUE;
                                        break;
                                    default:
                                        device.onError(Device.ErrorCode.UNKNOWN, "");
                                        return;
                                }
                                if (device.connectionType == Device.ConnectionType.GPRS && key.equals("DF8238")) {
                                    tlvResult2.put("gprs", errorCode2);
                                    device.onReturnUpdateGprsSettingsResult(val, tlvResult2);
                                    return;
                                }
                                if (device.connectionType == Device.ConnectionType.WIFI
                                        && (key.equals("DF8209") || key.equals("DF820A") || key.equals("DF8214") || key.equals("DF8212"))) {
                                    if (key.equals("DF8209")) {
                                        tlvResult2.put("ssid", errorCode2);
                                    } else if (key.equals("DF820A")) {
                                        tlvResult2.put("password", errorCode2);
                                    } else if (key.equals("DF8214")) {
                                        tlvResult2.put("url", errorCode2);
                                    } else if (key.equals("DF8212")) {
                                        tlvResult2.put("portNumber", errorCode2);
                                    }
                                    device.onReturnUpdateWiFiSettingsResult(val, tlvResult2);
                                    return;
                                }
                                device.onReturnUpdateSettingResult(errorCode2);
                            }
                        } catch (Exception e) {
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                        }
                    } else {
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                    }
                } else if (tagListSelected != null) {
                    Hashtable<String, String> tm = Device.parseTlv(tagListSelected);
                    if (tm != null) {
                        try {
                            boolean val;
                            switch (Integer.parseInt(tlvResult, 16)) {
                                case 0:
                                    val = true;
                                    break;
                                case 1:
                                    val = false;
                                    break;
                                default:
                                    device.onError(Device.ErrorCode.UNKNOWN, "");
                                    return;
                            }
                            Hashtable<String, Device.TlvErrorCode> tlvResult2 = new Hashtable<String, Device.TlvErrorCode>();
                            Object[] keys = tm.keySet().toArray();
                            Arrays.sort(keys);
                            for (Object key : keys) {
                                try {
                                    Device.TlvErrorCode errorCode2;
                                    switch (Integer.parseInt(tm.get(key), 16)) {
                                        case 0:
                                            errorCode2 = Device.TlvErrorCode.SUCCESS;
                                            break;
                                        case 1:
                                            errorCode2 = Device.TlvErrorCode.TAG_NOT_FOUND;
                                            break;
                                        case 2:
                                            errorCode2 = Device.TlvErrorCode.INVALID_LENGTH;
                                            break;
                                        case 3:
                                            errorCode2 = Device.TlvErrorCode.INVALID_TLV_FORMAT;
                                            break;
                                        case 4:
                                            errorCode2 = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
                                            break;
                                        case 5:
                                            errorCode2 = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
                                            break;
                                        case 6:
                                            errorCode2 = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
                                            break;
                                        case 7:
                                            errorCode2 = Device.TlvErrorCode.TAG_NOT_WRITTEN_CORRECTLY;
                                            break;
                                        case 8:
                                            errorCode2 = Device.TlvErrorCode.INVALID_VALUE;
                                            break;
                                        default:
                                            device.onError(Device.ErrorCode.UNKNOWN, "");
                                            return;
                                    }
                                    if (device.connectionType == Device.ConnectionType.WIFI
                                            && (tm.containsKey("DF8209") || tm.containsKey("DF8214")
                                            || tm.containsKey("DF8212") || tm.containsKey("DF820A"))) {
                                        if (key.equals("DF8209")) {
                                            tlvResult2.put("ssid", errorCode2);
                                        } else if (key.equals("DF820A")) {
                                            tlvResult2.put("password", errorCode2);
                                        } else if (key.equals("DF8214")) {
                                            tlvResult2.put("url", errorCode2);
                                        } else if (key.equals("DF8212")) {
                                            tlvResult2.put("portNumber", errorCode2);
                                        }
                                    } else if (device.connectionType == Device.ConnectionType.AID) {
                                        tlvResult2.put(BytesUtil2.formatAid((String) key), errorCode2);
                                    } else {
                                        tlvResult2.put((String) key, errorCode2);
                                    }
                                } catch (Exception e) {
                                    // A malformed entry is skipped
                                }
                            }
                            if (device.connectionType == Device.ConnectionType.WIFI
                                    && (tm.containsKey("DF8209") || tm.containsKey("DF8214")
                                    || tm.containsKey("DF8212") || tm.containsKey("DF820A"))) {
                                device.onReturnUpdateWiFiSettingsResult(val, tlvResult2);
                                return;
                            }
                            if (device.connectionType == Device.ConnectionType.AID) {
                                device.onReturnUpdateAidResult(tlvResult2);
                                return;
                            }
                            device.onReturnUpdateTagsResult(val, tlvResult2);
                        } catch (Exception e) {
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                        }
                    } else {
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                    }
                } else {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ENCRYPT_PIN_RESULT)) {
            String status = TlvParser.find(tlvList, "DE").type;
            String epb = TlvParser.find(tlvList, "CE").type;
            String ksn = TlvParser.find(tlvList, "DF05").type;
            String randomNumber = TlvParser.find(tlvList, "CA").type;
            String encWorkingKey = TlvParser.find(tlvList, "DF5C").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            boolean b = false;
            if (status != null) {
                try {
                    switch (Integer.parseInt(status, 16)) {
                        case 0:
                            b = true;
                            break;
                        case 1: {
                            Hashtable<String, String> param = new Hashtable<String, String>();
                            if (errorData != null) {
                                param.put("errorMessage", BytesUtil2.toErrorMessage(errorData));
                            }
                            device.onReturnEncryptPinResult(false, param);
                            return;
                        }
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                    return;
                }
            }
            if (epb != null) {
                b = true;
            }
            Hashtable<String, String> param = new Hashtable<String, String>();
            param.put("epb", epb == null ? "" : epb);
            param.put("ksn", ksn == null ? "" : ksn);
            param.put("randomNumber", randomNumber == null ? "" : randomNumber);
            param.put("encWorkingKey", encWorkingKey == null ? "" : encWorkingKey);
            boolean success;
            if (errorData != null) {
                success = false;
                param.put("errorMessage", BytesUtil2.toErrorMessage(errorData));
            } else {
                success = b;
            }
            device.onReturnEncryptPinResult(success, param);
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.AUDIO_TEST_RESULT)) {
            String tr = TlvParser.find(tlvList, "DF45").type;
            if (tr != null) {
                // The test pattern is the byte sequence 0, 1, 2, ...
                byte[] data = BytesUtil2.fromHex(tr);
                for (int i = 0; i < data.length; i++) {
                    if ((data[i] & 0xFF) != (i & 0xFF)) {
                        AudioCalibrator.finish(false);
                        return;
                    }
                }
                AudioCalibrator.finish(true);
                return;
            }
            AudioCalibrator.finish(false);
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.AMOUNT_CONFIRM)) {
            String isCardExist = TlvParser.find(tlvList, "DE").type;
            try {
                boolean confirmed;
                switch (Integer.parseInt(isCardExist, 16)) {
                    case 0:
                        confirmed = true;
                        break;
                    case 1:
                        confirmed = false;
                        break;
                    default:
                        sendResponse(ExtCmdCode.AMOUNT_CONFIRM_ACK, (byte) 12);
                        return;
                }
                sendResponse(ExtCmdCode.AMOUNT_CONFIRM_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onReturnAmountConfirmResult(confirmed);
                }
            } catch (Exception e) {
                sendResponse(ExtCmdCode.AMOUNT_CONFIRM_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ENABLE_ACCOUNT_SELECTION_RESULT)) {
            String isByPass = TlvParser.find(tlvList, "DE").type;
            try {
                if (isByPass != null) {
                    boolean isByPass2;
                    switch (Integer.parseInt(isByPass, 16)) {
                        case 0:
                            isByPass2 = true;
                            break;
                        case 1:
                            isByPass2 = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnEnableAccountSelectionResult(isByPass2);
                } else {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.ACCOUNT_SELECTION_RESULT)) {
            String ivString = TlvParser.find(tlvList, "DE").type;
            String selectionResult = TlvParser.find(tlvList, "DF860E").type;
            String selectedIndex = TlvParser.find(tlvList, "DF860C").type;
            if (selectionResult == null) {
                sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 12);
                device.onError(Device.ErrorCode.UNKNOWN, "");
            } else {
                try {
                    switch (Integer.parseInt(selectionResult, 16)) {
                        case 0:
                            if (selectedIndex == null) {
                                sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 12);
                                device.onError(Device.ErrorCode.UNKNOWN, "");
                                break;
                            }
                            sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 0);
                            if (hideFlag == false) {
                                device.onReturnAccountSelectionResult(Device.SelectionResult.SUCCESS, Integer.parseInt(selectedIndex, 16));
                            }
                            break;
                        case 1:
                            sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 0);
                            if (hideFlag == false) {
                                device.onReturnAccountSelectionResult(Device.SelectionResult.TIMEOUT, 0);
                            }
                            break;
                        case 2:
                            sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 0);
                            if (hideFlag == false) {
                                device.onReturnAccountSelectionResult(Device.SelectionResult.CANCEL, 0);
                            }
                            break;
                        case 3:
                            sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 0);
                            if (hideFlag == false) {
                                device.onReturnAccountSelectionResult(Device.SelectionResult.INVALID_SELECTION, 0);
                            }
                            break;
                        default:
                            sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 12);
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.ACCOUNT_SELECTION_RESULT_ACK, (byte) 12);
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.INPUT_AMOUNT_RESULT)) {
            String inputBoolean = TlvParser.find(tlvList, "DE").type;
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            try {
                if (cancelResult != null) {
                    boolean val;
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnDisableInputAmountResult(val);
                } else if (inputBoolean != null) {
                    boolean val;
                    switch (Integer.parseInt(inputBoolean, 16)) {
                        case 0:
                            val = true;
                            break;
                        case 1:
                            val = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnEnableInputAmountResult(val);
                } else {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.AMOUNT_RESULT)) {
            String amount = TlvParser.find(tlvList, "9F02").type;
            String amountOther = TlvParser.find(tlvList, "9F03").type;
            String cc = TlvParser.find(tlvList, "5F2A").type;
            String exp = TlvParser.find(tlvList, "5F36").type;
            String txType = TlvParser.find(tlvList, "9C").type;
            String transactionResult = TlvParser.find(tlvList, "DF53").type;
            if (transactionResult == null) {
                sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 12);
            } else {
                try {
                    switch (Integer.parseInt(transactionResult, 16)) {
                        case 0:
                            if (amount != null && cc != null && exp != null) {
                                int exponentNum = Integer.parseInt(exp, 16);
                                if (exponentNum > 0) {
                                    amount = amount.substring(0, amount.length() - exponentNum) + "."
                                            + amount.substring(amount.length() - exponentNum);
                                }
                                while (amount.startsWith("0") && !amount.startsWith("0.")) {
                                    amount = amount.substring(1);
                                }
                                Hashtable<String, String> amounts = new Hashtable<String, String>();
                                amounts.put("amount", amount);
                                amounts.put("currencyCode", cc);
                                sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 0);
                                if (hideFlag == false) {
                                    device.onReturnAmount(amounts);
                                }
                                break;
                            }
                            sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 12);
                            break;
                        case 1:
                            sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 0);
                            if (hideFlag == false) {
                                device.onReturnDisableInputAmountResult(true);
                            }
                            break;
                        case 2:
                            sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 0);
                            break;
                        default:
                            sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 12);
                            break;
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.AMOUNT_RESULT_ACK, (byte) 12);
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PHONE_NUMBER_START)) {
            String deStatus = TlvParser.find(tlvList, "DE").type;
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            try {
                if (cancelResult != null) {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            device.onReturnPhoneNumber(Device.InputResult.CANCEL, "");
                            break;
                        case 1:
                            device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } else if (deStatus != null) {
                    switch (Integer.parseInt(deStatus, 16)) {
                        case 0:
                            break;
                        case 1:
                            device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } else {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PHONE_NUMBER)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            String df56 = TlvParser.find(tlvList, "DF56").type;
            String df2d = TlvParser.find(tlvList, "DF2D").type;
            try {
                if (cancelResult != null) {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 0);
                            if (hideFlag == false) {
                                device.onReturnPhoneNumber(Device.InputResult.CANCEL, "");
                            }
                            return;
                        case 1:
                            sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 0);
                            device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            return;
                        default:
                            sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 12);
                            return;
                    }
                } else if (df56 != null) {
                    String df2dStr;
                    Device.InputResult res;
                    switch (Integer.parseInt(df56, 16)) {
                        case 0: {
                            if (df2d == null) {
                                sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 12);
                                return;
                            }
                            byte[] b = BytesUtil2.fromHex(df2d);
                            String digits = "";
                            for (int i = 0; i < b.length; i++) {
                                digits = digits + (int) b[i];
                            }
                            df2dStr = digits;
                            res = Device.InputResult.ENTERED;
                            break;
                        }
                        case 1:
                            df2dStr = df2d;
                            res = Device.InputResult.TIMEOUT;
                            break;
                        case 2:
                            df2dStr = df2d;
                            res = Device.InputResult.WRONG_LENGTH;
                            break;
                        case 3:
                            df2dStr = df2d;
                            res = Device.InputResult.CANCEL;
                            break;
                        case 4:
                            df2dStr = df2d;
                            res = Device.InputResult.BYPASS;
                            break;
                        default:
                            sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 12);
                            return;
                    }
                    if (df2dStr == null) {
                        df2dStr = "";
                    }
                    sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 0);
                    if (hideFlag == false) {
                        device.onReturnPhoneNumber(res, df2dStr);
                    }
                } else {
                    sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 12);
                }
            } catch (Exception e) {
                sendResponse(ExtCmdCode.PHONE_NUMBER_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.COMMAND_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String cmd = TlvParser.find(tlvList, "DF59").type;
            if (res != null && cmd != null && cmd.length() == 4) {
                try {
                    byte[] commandBytes = BytesUtil2.fromHex(cmd);
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            if (Arrays.equals(commandBytes, ExtCmdCode.CANCEL_CHECK_CARD)) {
                                device.onReturnCancelCheckCardResult(true);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.PHONE_NUMBER_REQUEST)) {
                                device.onReturnPhoneNumber(Device.InputResult.CANCEL, "");
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.PIN_REQUEST)) {
                                device.onReturnPinEntryResult(Device.PinEntryResult.CANCEL, null);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.SELECT_APPLICATION_REQUEST)
                                    || Arrays.equals(commandBytes, ExtCmdCode.QUEUED_COMMAND)) {
                                // No callback for these commands
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.DISABLE_INPUT_AMOUNT)) {
                                device.onReturnDisableInputAmountResult(true);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.PIN_ENTRY_COMMAND)) {
                                device.onReturnPinEntryResult(Device.PinEntryResult.CANCEL, null);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.CANCEL_CARD_READ)) {
                                device.onReturnCancelCheckCardResult(true);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.DISABLE_ACCOUNT_SELECTION)) {
                                device.onReturnDisableAccountSelectionResult(true);
                            } else {
                                device.onError(Device.ErrorCode.UNKNOWN, "");
                            }
                            break;
                        case 1:
                            if (Arrays.equals(commandBytes, ExtCmdCode.CANCEL_CHECK_CARD)) {
                                device.onReturnCancelCheckCardResult(false);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.PHONE_NUMBER_REQUEST)) {
                                device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.PIN_REQUEST)) {
                                device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.SELECT_APPLICATION_REQUEST)) {
                                device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.QUEUED_COMMAND)) {
                                device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.DISABLE_INPUT_AMOUNT)) {
                                device.onReturnDisableInputAmountResult(false);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.PIN_ENTRY_COMMAND)) {
                                device.onError(Device.ErrorCode.CMD_NOT_AVAILABLE, "");
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.CANCEL_CARD_READ)) {
                                device.onReturnCancelCheckCardResult(false);
                            } else if (Arrays.equals(commandBytes, ExtCmdCode.DISABLE_ACCOUNT_SELECTION)) {
                                device.onReturnDisableAccountSelectionResult(false);
                            } else {
                                device.onError(Device.ErrorCode.UNKNOWN, "");
                            }
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.APDU_RESPONSE)) {
            String apduResponse = TlvParser.find(tlvList, "DF2C").type;
            String df2eValue = TlvParser.find(tlvList, "DF2E").type;
            if (apduResponse == null) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            } else if (!isProcessing) {
                device.onReturnApduResponse(apduResponse);
            } else {
                if (retryCount < errCodes.length) {
                    pairs.put(apduKeys[retryCount], apduResponse);
                    retryCount++;
                    if (retryCount < errCodes.length) {
                        sendTableCommand();
                    }
                }
                if (retryCount >= errCodes.length) {
                    pairs.put(apduKeys[retryCount - 1], apduResponse);
                    if (!apduResponse.endsWith("9000")) {
                        device.onReturnBatchApduResult(pairs);
                    } else {
                        sendNextDataEntry();
                    }
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.OTA_RESPONSE)) {
            String ei = BytesUtil2.toHex(apduCommand.getData());
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(false, ei);
            } catch (Throwable t) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINTER_ERROR)) {
            String error = TlvParser.find(tlvList, "DF52").type;
            if (error != null) {
                Device.PrinterStatus status;
                switch (Integer.parseInt(error, 16)) {
                    case 0:
                        status = Device.PrinterStatus.SUCCESS;
                        break;
                    case 1:
                        status = Device.PrinterStatus.NO_PAPER_OR_COVER_OPENED;
                        break;
                    case 2:
                        status = Device.PrinterStatus.WRONG_PRINTER_COMMAND;
                        break;
                    case 3:
                        status = Device.PrinterStatus.OVERHEAT;
                        break;
                    case 4:
                        status = Device.PrinterStatus.PRINTER_ERROR;
                        break;
                    default:
                        return;
                }
                if (hideFlag == false && status != Device.PrinterStatus.SUCCESS) {
                    device.onReturnPrintResult(status);
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_DATA_REQUEST)) {
            String moreFrames = TlvParser.find(tlvList, "DF1A").type;
            String totalFramesRequired = TlvParser.find(tlvList, "DF1B").type;
            String framesLeft = TlvParser.find(tlvList, "DF8222").type;
            if (framesLeft != null) {
                int framesLeftToDownload = Integer.parseInt(framesLeft, 16);
                if (framesLeftToDownload != 0) {
                    sendResponse(ExtCmdCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
                    sendFirmwareChunk(framesLeftToDownload);
                    return;
                }
            }
            if (moreFrames != null && totalFramesRequired != null) {
                boolean hasMoreFrames = !moreFrames.equalsIgnoreCase("00");
                int totalFramesRequiredNum = Integer.parseInt(totalFramesRequired, 16);
                sendResponse(ExtCmdCode.PRINT_DATA_REQUEST_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onRequestPrintData(totalFramesRequiredNum - 1, hasMoreFrames);
                }
            } else {
                sendResponse(ExtCmdCode.PRINT_DATA_REQUEST_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_PROGRESS)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_RESULT)) {
            String error = TlvParser.find(tlvList, "DF52").type;
            if (error != null) {
                Device.PrinterStatus status;
                switch (Integer.parseInt(error, 16)) {
                    case 0:
                        status = Device.PrinterStatus.SUCCESS;
                        break;
                    case 1:
                        status = Device.PrinterStatus.NO_PAPER_OR_COVER_OPENED;
                        break;
                    case 2:
                        status = Device.PrinterStatus.WRONG_PRINTER_COMMAND;
                        break;
                    case 3:
                        status = Device.PrinterStatus.OVERHEAT;
                        break;
                    case 4:
                        status = Device.PrinterStatus.PRINTER_ERROR;
                        break;
                    default:
                        sendResponse(ExtCmdCode.PRINT_RESULT_ACK, (byte) 12);
                        return;
                }
                sendResponse(ExtCmdCode.PRINT_RESULT_ACK, (byte) 0);
                if (hideFlag == false) {
                    device.onReturnPrintResult(status);
                }
            } else {
                sendResponse(ExtCmdCode.PRINT_RESULT_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.PRINT_END)) {
            String printEndData = TlvParser.find(tlvList, "DF8216").type;
            if (printEndData != null) {
                boolean cancelled;
                switch (Integer.parseInt(printEndData, 16)) {
                    case 0:
                        cancelled = true;
                        break;
                    case 1:
                        cancelled = false;
                        break;
                    default:
                        sendResponse(ExtCmdCode.PRINT_END_ACK, (byte) 12);
                        return;
                }
                sendResponse(ExtCmdCode.PRINT_END_ACK, (byte) 0);
                if (hideFlag == false) {
                    if (cancelled) {
                        device.onPrintDataCancelled();
                    } else {
                        device.onPrintDataEnd();
                    }
                }
            } else {
                sendResponse(ExtCmdCode.PRINT_END_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CREATED_DATE_START)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            if (cancelResult != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            device.onReturnCreatedDate(false, "");
                            break;
                        case 1:
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CREATED_DATE)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String createdDate = TlvParser.find(tlvList, "DF7E").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            sendResponse(ExtCmdCode.CREATED_DATE_ACK, (byte) 12);
                            return;
                    }
                    sendResponse(ExtCmdCode.CREATED_DATE_ACK, (byte) 0);
                    if (createdDate == null) {
                        createdDate = "";
                    }
                    if (hideFlag == false) {
                        device.onReturnCreatedDate(result, createdDate);
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.CREATED_DATE_ACK, (byte) 12);
                }
            } else {
                sendResponse(ExtCmdCode.CREATED_DATE_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.FONT_LIST_START)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            if (cancelResult != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            device.onReturnFontList((String[]) null);
                            break;
                        case 1:
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.FONT_LIST)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String fontName = TlvParser.find(tlvList, "DF7F").type;
            if (res != null) {
                try {
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                        case 1:
                            sendResponse(ExtCmdCode.FONT_LIST_ACK, (byte) 0);
                            if (fontName == null) {
                                fontName = "";
                            }
                            // An empty name marks the end of the list
                            if (fontName.equals("")) {
                                String[] fontNameStrings = new String[fontNames.size()];
                                for (int i = 0; i < fontNames.size(); i++) {
                                    fontNameStrings[i] = fontNames.get(i);
                                }
                                if (hideFlag == false) {
                                    device.onReturnFontList(fontNameStrings);
                                }
                                fontNames.clear();
                                break;
                            }
                            fontNames.add(fontName);
                            break;
                        default:
                            sendResponse(ExtCmdCode.FONT_LIST_ACK, (byte) 12);
                            break;
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.FONT_LIST_ACK, (byte) 12);
                }
            } else {
                sendResponse(ExtCmdCode.FONT_LIST_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.IMAGE_LIST_START)) {
            String cancelResult = TlvParser.find(tlvList, "DF35").type;
            if (cancelResult != null) {
                try {
                    switch (Integer.parseInt(cancelResult, 16)) {
                        case 0:
                            device.onReturnImageList((String[]) null);
                            break;
                        case 1:
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            break;
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.IMAGE_LIST)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String fontName = TlvParser.find(tlvList, "DF7F").type;
            if (res != null) {
                try {
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                        case 1:
                            sendResponse(ExtCmdCode.IMAGE_LIST_ACK, (byte) 0);
                            if (fontName == null) {
                                fontName = "";
                            }
                            // An empty name marks the end of the list
                            if (fontName.equals("")) {
                                String[] fontNameStrings = new String[fontNames.size()];
                                for (int i = 0; i < fontNames.size(); i++) {
                                    fontNameStrings[i] = fontNames.get(i);
                                }
                                if (hideFlag == false) {
                                    device.onReturnImageList(fontNameStrings);
                                }
                                fontNames.clear();
                                break;
                            }
                            fontNames.add(fontName);
                            break;
                        default:
                            sendResponse(ExtCmdCode.IMAGE_LIST_ACK, (byte) 12);
                            break;
                    }
                } catch (Exception e) {
                    sendResponse(ExtCmdCode.IMAGE_LIST_ACK, (byte) 12);
                }
            } else {
                sendResponse(ExtCmdCode.IMAGE_LIST_ACK, (byte) 12);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TAG_LIST_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (result) {
                        // The list arrives in two parts; the second part is merged into the first
                        if (state == 1) {
                            state = 2;
                            pendingItems = BytesUtil2.toTagItems(tlvList);
                            String request = "DF824A" + BytesUtil2.intToHex("19".length() / 2) + "19";
                            cmdToSend = new ApduCommand(ExtCmdCode.TAG_LIST_REQUEST, (byte) 0x00, (byte) 0x00, BytesUtil2.fromHex(request));
                            commLink.send(cmdToSend);
                        } else if (state == 2) {
                            state = 0;
                            List<PendingItem> table2 = BytesUtil2.toTagItems(tlvList);
                            if (pendingItems != null) {
                                for (int j = 0; j < table2.size(); j++) {
                                    PendingItem ii = table2.get(j);
                                    boolean found = false;
                                    for (int i = 0; i < pendingItems.size(); i++) {
                                        if (pendingItems.get(i).tag.equalsIgnoreCase(ii.tag)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        pendingItems.add(ii);
                                    }
                                }
                                device.onReturnTagList(pendingItems);
                                return;
                            }
                            device.onReturnTagList(table2);
                        } else {
                            device.onReturnTagList(BytesUtil2.toTagItems(tlvList));
                        }
                    } else {
                        device.onReturnTagList((List<PendingItem>) null);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TAG_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    List<PendingItem> tags = BytesUtil2.toTagItems(tlvList);
                    if (result && tags.size() > 0) {
                        device.onReturnTag(tags.get(0));
                        return;
                    }
                    device.onReturnTag((PendingItem) null);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SESSION_CONFIG_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String sessionConfig = TlvParser.find(tlvList, "DF824A").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (result) {
                        device.onReturnSessionConfiguration(sessionConfig);
                    } else {
                        device.onReturnSessionConfiguration("");
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CARD_VALIDATION_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (errorData != null) {
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(errorData));
            } else if (res != null) {
                try {
                    boolean isCardValid;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            isCardValid = true;
                            break;
                        case 1:
                            isCardValid = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (isCardValid) {
                        device.onReturnCardValidationResult(true);
                    } else {
                        device.onReturnCardValidationResult(false);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TAG_TABLE_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (result) {
                        device.onReturnTagTable(BytesUtil2.toTagTable(tlvList));
                    } else {
                        device.onReturnTagTable((Hashtable) null);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TLV_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (result) {
                        // Re-serialises every item except the result tag
                        String cmd = "";
                        for (int i = 0; i < tlvList.size(); i++) {
                            NamedItem ni2 = tlvList.get(i);
                            if (!ni2.name.equalsIgnoreCase("DE")) {
                                cmd = cmd + ni2.name + ni2.value + ni2.type;
                            }
                        }
                        device.onReturnTlvString(cmd);
                        return;
                    }
                    device.onReturnTlvString("");
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.INIT_KEY_INJECTION_RESULT)) {
            if (apduCommand.getData().length == 1 && apduCommand.getData()[0] == 0) {
                String encrypted = BytesUtil2.objectToHex(encryptedTsk, byte[].class);
                String encryptedText = encrypted == null ? "" : encrypted;
                commandIndex = 0;
                cmdToSend = new ApduCommand(ExtCmdCode.SET_TSK, (byte) 0x00, (byte) 0x00, BytesUtil2.fromHex(encryptedText));
                commLink.send(cmdToSend);
            } else {
                Hashtable<String, String> param = new Hashtable<String, String>();
                param.put("errorMessage", "Failed to set TSK");
                device.onReturnInjectKeyResult(false, param);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_TSK_RESULT)) {
            if (apduCommand.getData().length == 1 && apduCommand.getData()[0] == 0) {
                String encrypted = BytesUtil2.objectToHex(encryptedTkek, byte[].class);
                String encryptedText = encrypted == null ? "" : encrypted;
                commandIndex = 0;
                cmdToSend = new ApduCommand(ExtCmdCode.SET_TKEK, (byte) 0x00, (byte) 0x00, BytesUtil2.fromHex(encryptedText));
                commLink.send(cmdToSend);
            } else {
                Hashtable<String, String> param = new Hashtable<String, String>();
                param.put("errorMessage", "Failed to set TKEK");
                device.onReturnInjectKeyResult(false, param);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_TKEK_RESULT)) {
            if (apduCommand.getData().length == 1 && apduCommand.getData()[0] == 0) {
                String encrypted = BytesUtil2.objectToHex(encryptedTcmack, byte[].class);
                String encryptedText = encrypted == null ? "" : encrypted;
                commandIndex = 0;
                cmdToSend = new ApduCommand(ExtCmdCode.SET_TCMACK, (byte) 0x00, (byte) 0x00, BytesUtil2.fromHex(encryptedText));
                commLink.send(cmdToSend);
            } else {
                Hashtable<String, String> param = new Hashtable<String, String>();
                param.put("errorMessage", "Failed to set TCMACK");
                device.onReturnInjectKeyResult(false, param);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_TCMACK_RESULT)) {
            if (apduCommand.getData().length == 1 && apduCommand.getData()[0] == 0) {
                device.onReturnInjectKeyResult(true, (Hashtable) null);
            } else {
                Hashtable<String, String> param = new Hashtable<String, String>();
                param.put("errorMessage", "Failed to set TCMACK");
                device.onReturnInjectKeyResult(false, param);
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.INJECT_DATA_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String encData = TlvParser.find(tlvList, "DF827E").type;
            String errMsg = TlvParser.find(tlvList, "DF827F").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    String encDataText = encData == null ? "" : encData;
                    String errMsgText;
                    if (errMsg == null) {
                        errMsgText = "";
                    } else {
                        errMsgText = new String(BytesUtil2.fromHex(errMsg));
                    }
                    Hashtable param = new Hashtable<>();
                    if (result) {
                        param.put("data", "" + encDataText);
                    } else {
                        param.put("errorMessage", errMsgText);
                    }
                    device.onReturnInjectKeyResult(result, param);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SECURE_DATA_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String encData = TlvParser.find(tlvList, "DF827E").type;
            String errMsg = TlvParser.find(tlvList, "DF827F").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    String encDataText = encData == null ? "" : encData;
                    String errMsgText;
                    if (errMsg == null) {
                        errMsgText = "";
                    } else {
                        errMsgText = new String(BytesUtil2.fromHex(errMsg));
                    }
                    Hashtable param = new Hashtable<>();
                    if (result) {
                        param.put("data", "" + encDataText);
                    } else {
                        param.put("errorMessage", errMsgText);
                    }
                    device.onReturnSecureDataResult(result, param);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.INJECT_KEY_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String errMsg = TlvParser.find(tlvList, "DF827F").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    Hashtable<String, String> param = new Hashtable<String, String>();
                    if (!result) {
                        if (errorData != null) {
                            param.put("errorMessage", BytesUtil2.toErrorMessage(errorData));
                        } else {
                            param.put("errorMessage", errMsg == null ? "" : new String(BytesUtil2.fromHex(errMsg)));
                        }
                    }
                    device.onReturnInjectKeyResult(result, param);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.CONFIG_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnConfigResult(result);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DATA_EXCHANGE_START_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    Hashtable<String, String> mData = new Hashtable<String, String>();
                    device.onReturnDataExchangeResult(result, mData);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DATA_EXCHANGE_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String errMsg = TlvParser.find(tlvList, "DF827F").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            String encData = TlvParser.find(tlvList, "DF827E").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    Hashtable<String, String> param = new Hashtable<String, String>();
                    if (result) {
                        param.put("data", encData == null ? "" : encData);
                    } else if (errorData != null) {
                        param.put("errorMessage", BytesUtil2.toErrorMessage(errorData));
                    } else {
                        param.put("errorMessage", errMsg == null ? "" : new String(BytesUtil2.fromHex(errMsg)));
                    }
                    device.onReturnDataExchangeResult(result, param);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.RESET_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnResetResult(result);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SETUP_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnSetupResult(result);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.RESEND_REQUEST)) {
            if (AudioCalibrator.isCalibrating) {
                AudioCalibrator.finish(false);
            } else if (cmdToSend != null && cmdToSend.getCommand()[1] % 2 == 0) {
                commLink.send(cmdToSend);
            } else {
                device.onDeviceReset();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.RANDOM_NUMBER_RESULT)) {
            String randomNumber = TlvParser.find(tlvList, "CA").type;
            String ksn = TlvParser.find(tlvList, "DF70").type;
            try {
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("randomNumber", randomNumber == null ? "" : randomNumber);
                params.put("ksn", ksn == null ? "" : ksn);
                device.onReturnRandomNumber(params);
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.LOCK_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnLockResult(result);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DECRYPTED_TLV_RESULT)) {
            String res = TlvParser.find(tlvList, "DF8329").type;
            if (res != null) {
                device.onReturnDecryptedTlv(res);
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.INPUT_ERROR)) {
            String fs = TlvParser.find(tlvList, "DF822D").type;
            if (fs != null) {
                device.onError(Device.ErrorCode.INPUT_INVALID, BytesUtil2.toErrorMessage(fs));
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.NFC_READ_START)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.NFC_READ_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String record = TlvParser.find(tlvList, "DF8359").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (record == null) {
                record = "";
            }
            try {
                boolean result;
                switch (Integer.parseInt(res, 16)) {
                    case 0:
                        result = true;
                        break;
                    case 1:
                        result = false;
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                }
                if (!result) {
                    Hashtable<String, String> param = new Hashtable<String, String>();
                    param.put("errorMessage", BytesUtil2.toErrorMessage(errorData));
                    device.onReturnNfcReadResult(result, param);
                } else {
                    Hashtable param = new Hashtable<>();
                    param.put("ndefRecord", "" + record);
                    device.onReturnNfcReadResult(result, param);
                }
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.NFC_DETECT_CARD)) {
            sendResponse(ExtCmdCode.NFC_DETECT_CARD_ACK, (byte) 0);
            String cardState = TlvParser.find(tlvList, "DF835A").type;
            String tagInfo = TlvParser.find(tlvList, "DF8357").type;
            String tagUid = TlvParser.find(tlvList, "DF821D").type;
            String errorMessage = TlvParser.find(tlvList, "DF822D").type;
            String cardStateText = cardState == null ? "" : cardState;
            try {
                Device.NfcCardState nfcState;
                switch (Integer.parseInt(cardStateText, 16)) {
                    case 0:
                        nfcState = Device.NfcCardState.WAITING_FOR_CARD;
                        break;
                    case 1:
                        nfcState = Device.NfcCardState.CARD_DETECTED;
                        break;
                    case 2:
                        nfcState = Device.NfcCardState.WAITING_CARD_REMOVAL;
                        break;
                    case 3:
                        nfcState = Device.NfcCardState.CARD_REMOVED;
                        break;
                    case 4:
                        nfcState = Device.NfcCardState.TIMEOUT;
                        break;
                    case 5:
                        nfcState = Device.NfcCardState.CARD_NOT_SUPPORTED;
                        break;
                    case 6:
                        nfcState = Device.NfcCardState.MULTIPLE_CARD_DETECTED;
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                }
                Hashtable<String, Object> param = new Hashtable<String, Object>();
                if (tagInfo != null && !tagInfo.equals("")) {
                    param.put("nfcTagInfo", tagInfo);
                }
                if (tagUid != null && !tagUid.equals("")) {
                    param.put("nfcCardUID", tagUid);
                }
                if (errorMessage != null && !errorMessage.equals("")) {
                    param.put("errorMessage", BytesUtil2.toErrorMessage(errorMessage));
                }
                device.onReturnNfcDetectCardResult(nfcState, param);
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SESSION_KEY_RESULT)) {
            String encSessionKey = TlvParser.find(tlvList, "DF826F").type;
            if (encSessionKey != null) {
                // The last three bytes carry a check value for the decrypted session key
                String decrypted = CryptoUtil.decrypt(encSessionKey.substring(0, encSessionKey.length() - 6), CryptoUtil.toKey(device.getVendorToken()));
                String checkValue = CryptoUtil.encrypt("CHECK_KEY_PLACEHOLDER", CryptoUtil.toKey(decrypted));
                String sessionKey = CryptoUtil.encrypt(BytesUtil2.combineHex(decrypted, "SESSION_MASK_PLACEHOLDER"), CryptoUtil.toKey(device.getVendorToken()));
                if (checkValue.substring(0, 6).equalsIgnoreCase(encSessionKey.substring(16, 22))) {
                    device.setSessionKey(sessionKey);
                    device.onSessionInitialized();
                } else {
                    device.onSessionError(Device.SessionError.SessionError_InvalidVendorToken, "");
                }
            } else {
                device.onSessionError(Device.SessionError.SessionError_FirmwareNotSupported, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.TAMPER_NOTIFICATION)) {
            String mode = TlvParser.find(tlvList, "DF8270").type;
            String status = TlvParser.find(tlvList, "DF8271").type;
            String time = TlvParser.find(tlvList, "DF8272").type;
            device.onError(Device.ErrorCode.TAMPER,
                    "Tamper Mode : " + mode + ", Tamper Status : " + status + ", Tamper Time : " + time);
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.POWER_DOWN)) {
            sendResponse(ExtCmdCode.POWER_DOWN_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onPowerDown();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.POWER_BUTTON)) {
            sendResponse(ExtCmdCode.POWER_BUTTON_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onPowerButtonPressed();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.DEVICE_RESET)) {
            sendResponse(ExtCmdCode.DEVICE_RESET_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onDeviceReset();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.STANDBY)) {
            sendResponse(ExtCmdCode.STANDBY_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onEnterStandbyMode();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KEEP_ALIVE)) {
            // Nothing to do for this frame
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.MODE_CHECK_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (!result && errorData != null) {
                        device.onError(Device.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, BytesUtil2.toErrorMessage(errorData));
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.KEYPAD_RESPONSE)) {
            sendResponse(ExtCmdCode.KEYPAD_RESPONSE_ACK, (byte) 0);
            device.onRequestKeypadResponse();
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.MODE_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            String errorData = TlvParser.find(tlvList, "DF822D").type;
            if (res != null) {
                try {
                    boolean result;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            result = true;
                            break;
                        case 1:
                            result = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (!result && errorData != null) {
                        device.onReturnModeResult(result, BytesUtil2.toErrorMessage(errorData));
                    } else {
                        device.onReturnModeResult(result, "");
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.VAS_RESULT)) {
            sendResponse(ExtCmdCode.VAS_RESULT_ACK, (byte) 0);
            String result = TlvParser.find(tlvList, "DF8619").type;
            String mobileToken = TlvParser.find(tlvList, "9F2A").type;
            String vasData = TlvParser.find(tlvList, "9F27").type;
            String merchantID = TlvParser.find(tlvList, "DF8611").type;
            String resultText = result == null ? "" : result;
            String mobileTokenText = mobileToken == null ? "" : mobileToken;
            String vasDataText = vasData == null ? "" : vasData;
            if (merchantID == null) {
                merchantID = "";
            }
            try {
                Device.VasResult vr;
                switch (Integer.parseInt(resultText, 16)) {
                    case 0:
                        vr = Device.VasResult.SUCCESS;
                        break;
                    case 1:
                        vr = Device.VasResult.VAS_DATA_NOT_FOUND;
                        break;
                    case 2:
                        vr = Device.VasResult.VAS_DATA_NOT_ACTIVATED;
                        break;
                    case 3:
                        vr = Device.VasResult.USER_INTERVENTION_REQUIRED;
                        break;
                    case 4:
                        vr = Device.VasResult.INCORRECT_COMMAND_DATA;
                        break;
                    case 5:
                        vr = Device.VasResult.NON_VAS_CARD_DETECTED;
                        break;
                    case 6:
                        vr = Device.VasResult.UNSUPPORTED_APP_VERSION;
                        break;
                    default:
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                        return;
                }
                Hashtable<String, Object> info = new Hashtable<String, Object>();
                info.put("mobileToken", mobileTokenText);
                info.put("vasData", vasDataText);
                info.put("merchantID", merchantID);
                device.onReturnVasResult(vr, info);
            } catch (Exception e) {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.START_EMV)) {
            sendResponse(ExtCmdCode.START_EMV_ACK, (byte) 0);
            if (hideFlag == false) {
                device.onRequestStartEmv();
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SELF_TEST_STATUS)) {
            String testItem = TlvParser.find(tlvList, "DF8231").type;
            String testReturnCode = TlvParser.find(tlvList, "DF8232").type;
            String result = TlvParser.find(tlvList, "DF8234").type;
            if (testItem != null) {
                try {
                    Device.TestItem item;
                    switch (Integer.parseInt(testItem, 16)) {
                        case 0:
                            item = Device.TestItem.TEST_UID;
                            break;
                        case 1:
                            item = Device.TestItem.TEST_BUZZER;
                            break;
                        case 2:
                            item = Device.TestItem.TEST_KEYPAD;
                            break;
                        case 3:
                            item = Device.TestItem.TEST_LCD;
                            break;
                        case 4:
                            item = Device.TestItem.TEST_ICC;
                            break;
                        case 5:
                            item = Device.TestItem.TEST_MAGHEAD;
                            break;
                        case 6:
                            item = Device.TestItem.TEST_LED;
                            break;
                        case 7:
                            item = Device.TestItem.TEST_EXTFLASH;
                            break;
                        case 8:
                            item = Device.TestItem.TEST_NFC;
                            break;
                        case 9:
                            item = Device.TestItem.TEST_BLUETOOTH;
                            break;
                        case 10:
                            item = Device.TestItem.TEST_TAMPER;
                            break;
                        case 11:
                            item = Device.TestItem.TEST_SAMCARD;
                            break;
                        case 12:
                            item = Device.TestItem.TEST_GPIO;
                            break;
                        case 13:
                            item = Device.TestItem.TEST_NFC_CARRIER;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    if (result == null) {
                        String code = testReturnCode == null ? "" : testReturnCode;
                        device.onReturnTestCode(item, code);
                        return;
                    }
                    try {
                        if (Integer.parseInt(result, 16) == 0) {
                            device.onReturnTestPassed(item, true);
                        } else {
                            device.onReturnTestPassed(item, false);
                        }
                    } catch (Exception e) {
                        device.onError(Device.ErrorCode.UNKNOWN, "");
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SELF_TEST_RESULT)) {
            String testItem = TlvParser.find(tlvList, "DF8231").type;
            String result = TlvParser.find(tlvList, "DF8233").type;
            String testReturnCode = TlvParser.find(tlvList, "DF8232").type;
            if (testItem != null && result != null) {
                try {
                    Device.TestItem item;
                    switch (Integer.parseInt(testItem, 16)) {
                        case 0:
                            item = Device.TestItem.TEST_UID;
                            break;
                        case 1:
                            item = Device.TestItem.TEST_BUZZER;
                            break;
                        case 2:
                            item = Device.TestItem.TEST_KEYPAD;
                            break;
                        case 3:
                            item = Device.TestItem.TEST_LCD;
                            break;
                        case 4:
                            item = Device.TestItem.TEST_ICC;
                            break;
                        case 5:
                            item = Device.TestItem.TEST_MAGHEAD;
                            break;
                        case 6:
                            item = Device.TestItem.TEST_LED;
                            break;
                        case 7:
                            item = Device.TestItem.TEST_EXTFLASH;
                            break;
                        case 8:
                            item = Device.TestItem.TEST_NFC;
                            break;
                        case 9:
                            item = Device.TestItem.TEST_BLUETOOTH;
                            break;
                        case 10:
                            item = Device.TestItem.TEST_TAMPER;
                            break;
                        case 11:
                            item = Device.TestItem.TEST_SAMCARD;
                            break;
                        case 12:
                            item = Device.TestItem.TEST_GPIO;
                            break;
                        case 13:
                            item = Device.TestItem.TEST_NFC_CARRIER;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    Device.TestResult testResult;
                    switch (Integer.parseInt(result, 16)) {
                        case 0:
                            testResult = Device.TestResult.SUCCESS;
                            break;
                        case 1:
                            testResult = Device.TestResult.FAIL;
                            break;
                        case 2:
                            testResult = Device.TestResult.CANCEL;
                            break;
                        case 3:
                            testResult = Device.TestResult.TIMEOUT;
                            break;
                        case 4:
                            testResult = Device.TestResult.NOT_DEFINE;
                            break;
                        case 5:
                            testResult = Device.TestResult.INVESTIGATE;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    sendResponse(ExtCmdCode.SELF_TEST_RESULT_ACK, (byte) 0);
                    if (testReturnCode == null) {
                        testReturnCode = "";
                    }
                    if (hideFlag == false) {
                        device.onReturnTestResult(item, testResult, testReturnCode);
                    }
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.OPERATING_MODE)) {
            String modeData = TlvParser.find(tlvList, "DF73").type;
            if (modeData != null) {
                try {
                    int mode = Integer.parseInt(modeData, 16);
                    device.onReturnOperatingMode(mode);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else if (Arrays.equals(apduCommand.getCommand(), ExtCmdCode.SET_OPERATING_MODE_RESULT)) {
            String res = TlvParser.find(tlvList, "DE").type;
            if (res != null) {
                try {
                    boolean b;
                    switch (Integer.parseInt(res, 16)) {
                        case 0:
                            b = true;
                            break;
                        case 1:
                            b = false;
                            break;
                        default:
                            device.onError(Device.ErrorCode.UNKNOWN, "");
                            return;
                    }
                    device.onReturnSetOperatingModeResult(b);
                } catch (Exception e) {
                    device.onError(Device.ErrorCode.UNKNOWN, "");
                }
            } else {
                device.onError(Device.ErrorCode.UNKNOWN, "");
            }
        } else {
            device.onError(Device.ErrorCode.UNKNOWN,
                    "API receive unknown command, maybe API is too old to support new firmware command, please try to update API");
        }
    }

}

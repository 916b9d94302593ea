package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioTypes;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.BluetoothTransport;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Public entry point for reader commands. Each call goes to the audio controller, to the Bluetooth
 * v2 transport, or is encoded here into a CommandMessage for sendMessage. Most state is static, so
 * every instance shares it.
 */
public class BBDeviceController {

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB,
    }

    public enum EncryptionKeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        BOTH,
        BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY,
        STORED_IN_DEVICE_16_BYTES_KEY,
    }

    public enum EncryptionKeyUsage {
        TEK,
        TAK,
        TPK,
    }

    public enum EncryptionMethod {
        TDES_ECB,
        TDES_CBC,
        AES_ECB,
        AES_CBC,
        MAC_ANSI_X9_9,
        MAC_ANSI_X9_19,
        MAC_METHOD_1,
        MAC_METHOD_2,
    }

    public enum EncryptionPaddingMethod {
        ZERO_PADDING,
        PKCS7,
    }

    public enum ReadNdefRecord {
        READ_1ST,
        READ_NEXT,
    }

    public enum VASTerminalMode {
        VAS,
        DUAL,
        SINGLE,
        PAYMENT,
    }

    protected static BluetoothTransport btV2Controller = null;
    protected static AudioController audioDevice = null;

    protected static ControllerAdapter audioListener = null;
    protected static BarcodeReader barcodeReader = null;
    protected static boolean bluetoothV2Active = false;
    protected static boolean sessionKeyInjecting = false;
    protected static boolean apduWithoutLength = false;
    /**
     * Static position shared by the CAPK upload and the local encryptDataWithSettings path; each
     * resets it to 0 when it starts.
     */
    private static int chunkIndex = 0;
    private static AudioHelper audioHelper;
    private static ConnectionState connectionState = ConnectionState.IDLE;
    private static ConnectionModeInternal connectionMode;
    private static ResponseParser connectionManager;
    private static byte[] capkData = null;
    private static byte[] encryptionData;
    protected static byte commandHeader;

    private String deviceAddress2 = "";
    private boolean initialized = false;

    public void findCAPKLocation(Hashtable<String, String> hashtable) {
        Logger.debug("[BBDeviceController] [findCAPKLocation] data : " + hashtable);
        // Dispatch order used throughout: audio controller first, then the Bluetooth v2 transport,
        // then the no-device check. Only if none of these applies is the command frame built and
        // sent here.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.findCAPKLocation(hashtable);
        } else if (bluetoothV2Active) {
            btV2Controller.findCAPKLocation(hashtable);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            String rid = hashtable.get("rid");
            String index = hashtable.get("index");
            if (rid == null || index == null) {
                notifyError(Error.INPUT_INVALID, "");
            } else {
                if (!BluetoothUtils.isValidCapkLocationQuery(hashtable)) {
                    notifyError(Error.INPUT_INVALID, "Invalid input");
                } else {
                    // Odd-length hex is left-padded with "0" to form whole bytes: index "5"
                    // becomes "05". The length passed is half the hex character count, here 1.
                    if (index.length() % 2 != 0) {
                        index = "0" + index;
                    }
                    String data = "9F22" + TlvParser.lengthToHex(index.length() / 2) + index;
                    if (rid.length() % 2 != 0) {
                        rid = "0" + rid;
                    }
                    data += "DF824B" + TlvParser.lengthToHex(rid.length() / 2) + rid;
                    // The hex check runs on the assembled string, so non-hex characters in rid or
                    // index are caught here, after padding.
                    if (!BluetoothUtils.isHexString(data)) {
                        notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The frame starts with the shared static commandHeader byte, followed by
                        // the TLV bytes.
                        baos.write(commandHeader);
                        // Writes data.length() / 2 bytes, the byte count of the even-length hex
                        // string.
                        baos.write(ByteUtils.hexToBytes(data), 0, data.length() / 2);

                        // resetState runs only after every input check has passed.
                        connectionManager.resetState();
                        if (!sendMessage(new CommandMessage((byte) 102, baos.toByteArray()))) {
                            notifyError(Error.DEVICE_BUSY, "");
                        }
                    }
                }
            }
        }
    }

    public void updateCAPK(CAPK capk) {
        Logger.debug("[BBDeviceController] [updateCAPK] CAPK : " + BluetoothUtils.capkToString(capk));
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.updateCAPK(EnumConverter.toInternalCapk(capk));
        } else if (bluetoothV2Active) {
            btV2Controller.updateCAPK(BluetoothUtils.toBluetoothCapk(capk));
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            if (!BluetoothUtils.isValidCapk(capk)) {
                notifyError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
            } else {
                // The checksum is compared case-insensitively with the one computed from the CAPK
                // fields, before any TLV is built.
                if (!BluetoothUtils.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
                    notifyError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
                } else {
                    String location = capk.location;
                    if (location.length() % 2 != 0) {
                        location = "0" + location;
                    }

                    // TLV order: DF824A location, DF824B rid, 9F22 index, DF824D exponent, DF8250
                    // size, DF824E modulus, DF824F checksum. Each value is left-padded with "0" to
                    // an even hex length, so location "1" is sent as "01" with a one-byte length.
                    String data = "";
                    data += "DF824A" + TlvParser.lengthToHex(location.length() / 2) + location;

                    String rid = capk.rid;
                    if (rid.length() % 2 != 0) {
                        rid = "0" + rid;
                    }

                    data += "DF824B" + TlvParser.lengthToHex(rid.length() / 2) + rid;

                    String index = capk.index;
                    if (index.length() % 2 != 0) {
                        index = "0" + index;
                    }

                    data += "9F22" + TlvParser.lengthToHex(index.length() / 2) + index;

                    String exponent = capk.exponent;
                    if (exponent.length() % 2 != 0) {
                        exponent = "0" + exponent;
                    }

                    data += "DF824D" + TlvParser.lengthToHex(exponent.length() / 2) + exponent;

                    String size = capk.size;
                    if (size.length() % 2 != 0) {
                        size = "0" + size;
                    }

                    data += "DF8250" + TlvParser.lengthToHex(size.length() / 2) + size;

                    String modulus = capk.modulus;
                    if (modulus.length() % 2 != 0) {
                        modulus = "0" + modulus;
                    }

                    data += "DF824E" + TlvParser.lengthToHex(modulus.length() / 2) + modulus;

                    String checksum = capk.checksum;
                    if (checksum.length() % 2 != 0) {
                        checksum = "0" + checksum;
                    }

                    data += "DF824F" + TlvParser.lengthToHex(checksum.length() / 2) + checksum;

                    if (!BluetoothUtils.isHexString(data)) {
                        notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        // Held in static fields, so a second updateCAPK call replaces the pending
                        // data and restarts from chunk 0.
                        capkData = ByteUtils.hexToBytes(data);
                        chunkIndex = 0;
                        sendNextDataBlock();

                    }
                }
            }
        }
    }

    public void getEmvReportList() {
        Logger.debug("[BBDeviceController] [getEmvReportList]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getEmvReportList();
        } else if (bluetoothV2Active) {
            btV2Controller.getEmvReportList();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            // The payload is only the commandHeader byte.
            if (!sendMessage(new CommandMessage((byte) 106, new byte[]{commandHeader}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void getEmvReport(String applicationIndex) {
        Logger.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getEmvReport(applicationIndex);
        } else if (bluetoothV2Active) {
            btV2Controller.getEmvReport(applicationIndex);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // Same even-length padding before the DF24 TLV: applicationIndex "1" is sent as "01".
            if (applicationIndex.length() % 2 != 0) {
                applicationIndex = "0" + applicationIndex;
            }
            String data = "DF24" + TlvParser.lengthToHex(applicationIndex.length() / 2) + applicationIndex;

            if (!BluetoothUtils.isHexString(data)) {
                notifyError(Error.INPUT_INVALID, "Invalid HEX string");
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandHeader);
                baos.write(ByteUtils.hexToBytes(data), 0, data.length() / 2);

                connectionManager.resetState();
                if (!sendMessage(new CommandMessage((byte) 108, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    public void encryptPin(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [encryptPin]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.encryptPin(hashtable);
        } else if (bluetoothV2Active) {
            btV2Controller.encryptPin(hashtable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void encryptDataWithSettings(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [encryptDataWithSettings] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            try {
                // The caller's hashtable is modified in place, so after this call it holds the
                // converted internal values instead of the public enums. Any failure, including
                // ClassCastException from a wrong value type, is reported as INPUT_INVALID.
                if (hashtable.containsKey("encryptionMethod")) {
                    hashtable.put("encryptionMethod", EnumConverter.toInternalEncryptionMethod((EncryptionMethod) hashtable.get("encryptionMethod")));
                }
                if (hashtable.containsKey("encryptionKeySource")) {
                    hashtable.put("encryptionKeySource", EnumConverter.toInternalKeySource((EncryptionKeySource) hashtable.get("encryptionKeySource")));
                }
                if (hashtable.containsKey("encryptionPaddingMethod")) {
                    hashtable.put("encryptionPaddingMethod", EnumConverter.toInternalPaddingMethod((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
                }
                if (hashtable.containsKey("keyUsage")) {
                    hashtable.put("keyUsage", EnumConverter.toInternalKeyUsage((EncryptionKeyUsage) hashtable.get("keyUsage")));
                }
                audioDevice.encryptDataWithSettings(hashtable);
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
            }
        } else if (bluetoothV2Active) {
            try {
                // Same in-place conversion as the audio branch, using the Bluetooth mappings.
                if (hashtable.containsKey("encryptionMethod")) {
                    hashtable.put("encryptionMethod", BluetoothUtils.toBluetoothEncryptionMethod((EncryptionMethod) hashtable.get("encryptionMethod")));
                }
                if (hashtable.containsKey("encryptionKeySource")) {
                    hashtable.put("encryptionKeySource", BluetoothUtils.toBluetoothKeySource((EncryptionKeySource) hashtable.get("encryptionKeySource")));
                }
                if (hashtable.containsKey("encryptionPaddingMethod")) {
                    hashtable.put("encryptionPaddingMethod", BluetoothUtils.toBluetoothPaddingMethod((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
                }
                if (hashtable.containsKey("keyUsage")) {
                    hashtable.put("keyUsage", BluetoothUtils.toBluetoothKeyUsage((EncryptionKeyUsage) hashtable.get("keyUsage")));
                }
                btV2Controller.encryptDataWithSettings(hashtable);
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // State is reset before validation, so an invalid request still clears the parser
            // state.
            connectionManager.resetState();
            if (!hashtable.containsKey("data")) {
                notifyError(Error.INPUT_INVALID, "");
            } else {
                String data;
                try {
                    // A Hashtable never holds null values, so only a non-String value can fail
                    // here, through ClassCastException.
                    data = (String) hashtable.get("data");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                // Data must be whole 8-byte blocks of 16 hex characters each. "0011223344556677"
                // (one block) passes; a 20-character string is rejected.
                if (data.length() % 16 != 0) {
                    notifyError(Error.INPUT_INVALID, "");
                } else {
                    if (!BluetoothUtils.isHexString(data)) {
                        notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        // chunkIndex is static and shared with updateCAPK. Resetting it here
                        // restarts at 0 regardless of any transfer already in progress.
                        encryptionData = ByteUtils.hexToBytes(data);
                        chunkIndex = 0;
                        sendNextFirmwareBlock();
                    }
                }
            }
        }
    }

    public void injectSessionKey(Hashtable<String, String> hashtable) {
        Logger.debug("[BBDeviceController] [injectSessionKey]");
        // Rejected on the audio channel with CMD_NOT_AVAILABLE.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
        } else if (bluetoothV2Active) {
            btV2Controller.injectSessionKey(hashtable);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // First input form: a non-empty "data" value is wrapped as a DF827D TLV and takes
            // precedence, so the index/encSK/kcv keys are then ignored.
            if (hashtable.get("data") != null && !hashtable.get("data").equals("")) {
                connectionManager.resetState();

                String data = "";

                String keyBatchTlv = BluetoothUtils.toTlv(hashtable.get("data"), "DF827D");
                if (keyBatchTlv == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                data += "" + keyBatchTlv;

                data += keyBatchTlv;

                if (!BluetoothUtils.isHexString(data)) {
                    notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] dataBytes = ByteUtils.hexToBytes(data);
                    baos.write(commandHeader);
                    baos.write(dataBytes, 0, dataBytes.length);

                    if (!sendMessage(new CommandMessage((byte) -94, baos.toByteArray()))) {
                        notifyError(Error.DEVICE_BUSY, "");
                    } else {
                        // Set only after sendMessage accepts the command, so a busy device leaves
                        // the flag unchanged.
                        sessionKeyInjecting = true;
                    }
                }
            } else if (hashtable.get("index") != null && hashtable.get("encSK") != null && hashtable.get("kcv") != null && !hashtable.get("index").equals("") && !hashtable.get("encSK").equals("") && !hashtable.get("kcv").equals("")) {
                // Second input form: index 0..4, encSK of exactly 8 or 16 bytes, kcv of exactly 3
                // bytes. All are checked before the parser state is reset or anything is sent, and
                // malformed hex also ends as INPUT_INVALID.
                int index = 0;
                byte[] encSK = null;
                byte[] kcv = null;

                try {
                    index = Integer.parseInt(hashtable.get("index"));
                    if (index < 0 || index > 4) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }

                    encSK = ByteUtils.hexToBytes(hashtable.get("encSK"));
                    if (encSK.length != 16 && encSK.length != 8) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }

                    kcv = ByteUtils.hexToBytes(hashtable.get("kcv"));
                    if (kcv.length != 3) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                connectionManager.resetState();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The length byte counts the index byte plus key and check value. A 16-byte encSK
                // gives 16 + 1 + 3 = 20 (0x14); an 8-byte one gives 8 + 1 + 3 = 12 (0x0C).
                byte[] tlvBytes = ByteUtils.hexToBytes("A8000101" + ByteUtils.byteToHex((byte) (encSK.length + 1 + kcv.length)));

                baos.write(commandHeader);
                baos.write(tlvBytes, 0, tlvBytes.length);    // tag / length
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits. The range check
                // above holds index to 0..4, so it fits in one byte.
                baos.write(index);    // index
                baos.write(encSK, 0, encSK.length);
                baos.write(kcv, 0, kcv.length);

                if (!sendMessage(new CommandMessage((byte) -112, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                } else {
                    sessionKeyInjecting = true;
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
            }
        }
    }

    public void powerOnIcc(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [powerOnIcc]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.powerOnIcc();
        } else if (bluetoothV2Active) {
            btV2Controller.powerOnIcc(hashtable);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            if (!sendMessage(new CommandMessage((byte) 38, new byte[]{commandHeader}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void powerOffIcc() {
        Logger.debug("[BBDeviceController] [powerOffIcc]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.powerOffIcc();
        } else if (bluetoothV2Active) {
            btV2Controller.powerOffIcc();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            if (!sendMessage(new CommandMessage((byte) 40, new byte[]{commandHeader}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendApdu(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [sendApdu] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            if (hashtable.containsKey("apdu")) {
                if (hashtable.get("apdu") instanceof String) {
                    String apdu = (String) hashtable.get("apdu");
                    int apduLength = 0;
                    // Without an apduLength key the audio path uses the length-less call. An
                    // apduLength given as a String or an Integer is accepted; any other type is
                    // INPUT_INVALID.
                    if (!hashtable.containsKey("apduLength")) {
                        audioDevice.sendApduWithoutLength(apdu);
                    } else {
                        if (hashtable.get("apduLength") instanceof String) {
                            try {
                                apduLength = Integer.parseInt((String) hashtable.get("apduLength"));
                                audioDevice.sendApdu(apdu, apduLength);
                            } catch (Exception e) {
                                notifyError(Error.INPUT_INVALID, "");
                            }
                        } else if (hashtable.get("apduLength") instanceof Integer) {
                            apduLength = ((Integer) hashtable.get("apduLength")).intValue();
                            audioDevice.sendApdu(apdu, apduLength);
                        } else {
                            notifyError(Error.INPUT_INVALID, "");
                        }
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
            }
        } else if (bluetoothV2Active) {
            btV2Controller.sendApdu(hashtable);
        } else if (!hashtable.containsKey("apdu") || !(hashtable.get("apdu") instanceof String)) {
            notifyError(Error.INPUT_INVALID, "");
        } else {
            String apdu = (String) hashtable.get("apdu");
            int apduLength = 0;
            if (hashtable.containsKey("apduLength")) {
                if (hashtable.get("apduLength") instanceof String) {
                    try {
                        apduLength = Integer.parseInt((String) hashtable.get("apduLength"));
                    } catch (Exception e) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else if (hashtable.get("apduLength") instanceof Integer) {
                    apduLength = (Integer) hashtable.get("apduLength");
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            // An empty APDU is rejected, as is any non-hex string.
            if (apdu.length() == 0 || !BluetoothUtils.isHexString(apdu)) {
                notifyError(Error.INPUT_INVALID, "");
            } else {
                // Static flag recording whether the caller omitted apduLength. It is written
                // before the send, so it reflects the latest local sendApdu call.
                if (hashtable.containsKey("apduLength")) {
                    apduWithoutLength = false;
                } else {
                    apduWithoutLength = true;
                }

                connectionManager.resetState();

                if (!BluetoothUtils.isHexString(apdu)) {
                    notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Two-byte big-endian length prefix: apduLength 300 gives 0x01 0x2C, and a
                    // missing apduLength gives 0x00 0x00. Only the low 16 bits of the value are
                    // sent.
                    baos.write((byte) ((apduLength >> 8) & 0xff));
                    baos.write((byte) (apduLength & 0xff));
                    byte[] apduBytes = ByteUtils.hexToBytes(apdu);
                    baos.write(apduBytes, 0, apduBytes.length);

                    if (!sendMessage(new CommandMessage((byte) 120, baos.toByteArray()))) {
                        notifyError(Error.DEVICE_BUSY, "");
                    }
                }
            }
        }
    }

    public void initSession(String vendorToken) {
        Logger.debug("[BBDeviceController] [initSession]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.initSession(vendorToken);
        } else if (bluetoothV2Active) {
            btV2Controller.initSession(vendorToken);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            String data = "";
            try {
                // The session-id TLV is added only for a non-empty token. With a null or empty
                // token, the payload is just the three leading bytes.
                if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
                    String sessionId = BluetoothUtils.toTlv((Object) "00", "DF8303");
                    if (sessionId == null) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                    data += "" + sessionId;
                }
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            setDeviceAddress(vendorToken);
            byte[] dataBytes = BluetoothUtils.hexStringToBytes(data);
            byte[] finalDataBytes = new byte[dataBytes.length + 3];
            System.arraycopy(dataBytes, 0, finalDataBytes, 3, dataBytes.length);
            // Payload layout: commandHeader, 0x00, 0xFA, then the optional TLV copied in from
            // offset 3.
            finalDataBytes[0] = commandHeader;
            finalDataBytes[1] = (byte) 0x00;
            finalDataBytes[2] = (byte) 0xfa;

            sendMessage(new CommandMessage((byte) 80, finalDataBytes));
        }
    }

    public boolean isSessionInitialized() {
        Logger.debug("[BBDeviceController] [isSessionInitialized]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            return audioDevice.isSessionInitialized();
        } else if (bluetoothV2Active) {
            return btV2Controller.isSessionInitialized();
        } else {
            // A local session counts as initialized when deviceAddress2 is non-null and non-empty.
            return !(deviceAddress2 == null || deviceAddress2.equalsIgnoreCase(""));
        }
    }

    public void resetSession() {
        Logger.debug("[BBDeviceController] [resetSession]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.resetSession();
        } else if (bluetoothV2Active) {
            btV2Controller.resetSession();
        } else {
            clearDeviceAddress();
        }
    }

    /**
     * No connection-mode check: the call always goes to audioDevice.
     */
    public void startAudioAutoConfig() {
        Logger.debug("[BBDeviceController] [startAudioAutoConfig]");
        audioDevice.startAudioAutoConfig();
    }

    public void cancelAudioAutoConfig() {
        Logger.debug("[BBDeviceController] [cancelAudioAutoConfig]");
        audioDevice.cancelAudioAutoConfig();
    }

    public void setAudioAutoConfig(String data) {
        Logger.debug("[BBDeviceController] [setAudioAutoConfig] settings : " + data);
        audioDevice.setAudioAutoConfig(data);
    }

    /**
     * Resets the audio reader's configuration.
     */
    public void resetAudioConfig() {
        Logger.debug("[BBDeviceController] [resetConfig]");
        audioDevice.resetAudioConfig();
    }

    public void startNfcDetection(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [startNfcDetection] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Unlike nfcDataExchange, the converted mode is written back into the caller's
            // hashtable. A value that is not a VASTerminalMode, or one that maps to null, is
            // INPUT_INVALID.
            if (hashtable.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode;
                try {
                    vasTerminalMode = (VASTerminalMode) hashtable.get("vasTerminalMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                AudioTypes.VasTerminalMode internalVASTerminalMode = EnumConverter.toInternalVasTerminalMode(vasTerminalMode);

                if (internalVASTerminalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("vasTerminalMode", internalVASTerminalMode);
            }
            audioDevice.startNfcDetection(hashtable);
        } else if (bluetoothV2Active) {
            if (hashtable.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode;
                try {
                    vasTerminalMode = (VASTerminalMode) hashtable.get("vasTerminalMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                BluetoothTransport.NfcTerminalMode nfcTerminalMode = BluetoothUtils.toBluetoothVasTerminalMode(vasTerminalMode);

                if (nfcTerminalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("vasTerminalMode", nfcTerminalMode);
            }
            btV2Controller.startNfcDetection(hashtable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * No connection-mode check: the call always goes to barcodeReader.
     */
    public void startBarcodeReader() {
        Logger.debug("[BBDeviceController] [startBarcodeReader]");
        barcodeReader.startReading();
    }

    public void stopBarcodeReader() {
        Logger.debug("[BBDeviceController] [stopBarcodeReader]");
        barcodeReader.stopReading();
    }

    public boolean getBarcode() {
        Logger.debug("[BBDeviceController] [getBarcode]");
        return barcodeReader.getBarcode();
    }

    public void stopNfcDetection(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [stopNfcDetection] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.stopNfcDetection(hashtable);
        } else if (bluetoothV2Active) {
            btV2Controller.stopNfcDetection(hashtable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void nfcDataExchange(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [nfcDataExchange] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Conversion works on a shallow clone, so the caller's hashtable keeps its public
            // ReadNdefRecord value.
            Hashtable<String, Object> clonedHashTable = (Hashtable<String, Object>) hashtable.clone();
            if (hashtable.containsKey("readNdefRecord")) {
                clonedHashTable.put("readNdefRecord", EnumConverter.toInternalNdefRecord((ReadNdefRecord) hashtable.get("readNdefRecord")));
            }
            audioDevice.nfcDataExchange(clonedHashTable);
        } else if (bluetoothV2Active) {
            Hashtable<String, Object> clonedHashTable = (Hashtable<String, Object>) hashtable.clone();
            if (hashtable.containsKey("readNdefRecord")) {
                clonedHashTable.put("readNdefRecord", BluetoothUtils.toBluetoothNdefRecord((ReadNdefRecord) hashtable.get("readNdefRecord")));
            }
            btV2Controller.nfcDataExchange(clonedHashTable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void powerDown() {
        Logger.debug("[BBDeviceController] [powerDown]");
        // Available only over Bluetooth v2; every other mode gets CMD_NOT_AVAILABLE.
        if (bluetoothV2Active) {
            btV2Controller.powerDown();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void enterStandbyMode() {
        Logger.debug("[BBDeviceController] [enterStandbyMode]");
        if (bluetoothV2Active) {
            btV2Controller.enterStandbyMode();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

}

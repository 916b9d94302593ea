/*
 * Builds reader commands from caller input and sends them over the shared CommLink. Each entry
 * point does its work on a new thread, so the caller returns at once and results arrive only
 * through Device callbacks such as onError, onTlvError and onSessionNotStarted. Every entry point
 * first checks that commLink is set and the session has started, waits for an audio link if
 * needed, and then either passes the request to Device.externalHandler or rejects it as
 * CMD_NOT_SUPPORT. Otherwise the input is checked, encoded as hex TLV, stored in pendingCommand
 * with commandIndex reset to 0, and sent. setServerConfig builds its TLV and hands it to
 * sendHexCommand, while loadKeys fills the static key tables before calling sendTableCommand.
 */
package com.bbpos.bbdevice001;
import com.bbpos.bbdevice001.Device.ConnectionType2;
import com.bbpos.bbdevice001.Device.ErrorCode;
import com.bbpos.bbdevice001.Device.TlvErrorCode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Instance methods work on static fields, so every instance shares one pending command and one set
 * of key tables.
 */
class DeviceCommands {

    /**
     * Filled by loadKeys with the first element of each key-set entry, in ascending key order;
     * index i lines up with keyLengths[i], altTagNames[i] and errorNames[i].
     */
    private static String[] commandNames;
    /**
     * Second element of each accepted loadKeys entry, which is 14 characters long.
     */
    private static String[] altTagNames;
    /**
     * Third element of each accepted loadKeys entry, which must be hex.
     */
    private static String[] errorNames;
    /**
     * Hex values after the third element of the "15" entry with the highest key passed to
     * loadKeys; the previous value is kept when the new key sets contain no "15" entry.
     */
    private static String[] abortTransaction;

    /**
     * Set back to 0 by loadKeys, together with dataIndex, before the table command is sent.
     */
    private static int retryCount = 0;
    private static int dataIndex = 0;

    /**
     * Replaced with an empty table on each accepted loadKeys call, before sendTableCommand runs.
     */
    private static Hashtable<Integer, String> codeMessages;

    private static Device device;
    /**
     * Must be set before any command method is called; a null commLink is reported as
     * COMM_LINK_UNINITIALIZED and nothing is sent.
     */
    private static CommLink commLink;

    /**
     * Holds the last command built by any send method; each call overwrites it just before
     * commLink.send, so calls running on parallel threads replace each other's value.
     */
    private static ApduCommand pendingCommand;
    private static ApduCommand pendingCommand2;
    /**
     * Reset to 0 before every send in this file.
     */
    private static int commandIndex;

    /**
     * Integer keys of the last accepted loadKeys input, in sorted order and index-aligned with
     * commandNames.
     */
    private static int[] keyLengths;

    protected static String lastError = "";

    protected static boolean ready = false;
    /**
     * Set true by loadKeys only after sendTableCommand has returned.
     */
    private static boolean isProcessing = false;

    protected int state = 0;

    /**
     * Sends one TLV to the reader wrapped in an E0 tag. Only a listed set of tags, plus tags from
     * DF8400 to DF847F, is accepted, and some listed tags must have a fixed length. Every
     * rejection is reported through a Device callback and then nothing is sent.
     */
    protected void sendTlvHex(final String tlvHex) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isSessionStarted()) {
                    device.onSessionNotStarted();
                }
                else {
                    // On an audio link that is not ready, this blocks in waitForAudio and returns
                    // without any callback if the link is still not ready. When an external
                    // handler is set, the wait is skipped because the request goes to that handler
                    // instead.
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.audioReady && Device.externalHandler == null) {
                        commLink.waitForAudio();
                        if (!commLink.audioReady && Device.externalHandler == null) {
                            return;
                        }
                    }

                    if (Device.externalHandler != null) {
                        // With an external handler, the raw string is passed on without the hex
                        // and tag checks below.
                        Device.externalHandler.sendTlv(tlvHex);
                    }
                    else {
                        if (!ByteEncoder.isHex(tlvHex)) {
                            device.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        }
                        // TLV hex
                        else {
                            String tlvString = tlvHex;
                            Hashtable<String, String> tlvTable = TlvParser.parse(tlvHex);

                            // Exactly one TLV is allowed: more than one parsed entry is
                            // INPUT_INVALID, and an empty parse result is INVALID_TLV_FORMAT.
                            if (tlvTable.size() > 1) {
                                device.onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
                            }
                            else if (tlvTable.size() == 0) {
                                device.onTlvError(TlvErrorCode.INVALID_TLV_FORMAT);
                            }
                            else {
                                // check tag format
                                Object[] tagArray = tlvTable.keySet().toArray();
                                // Only one key can reach this point, so the loop below runs once.
                                Arrays.sort(tagArray);

                                int tagNumber;
                                for (int i = 0; i < tagArray.length; i++) {
                                    try {
                                        // A tag that is not hex is reported as INPUT_INVALID and
                                        // treated as 0. It is not a listed tag, so it then fails
                                        // the range test below, onTlvError also fires, and the
                                        // send stops.
                                        tagNumber = Integer.parseInt((String)tagArray[i], 16); // convert hex to integer
                                    }
                                    catch (Exception e) {
                                        device.onError(ErrorCode.INPUT_INVALID, "");
                                        tagNumber = 0;
                                    }
                                    // Listed tags are accepted. Those with a branch below must
                                    // have an exact value length counted in hex characters, so
                                    // 9F01 needs 12 characters for 6 bytes. Listed tags without a
                                    // branch, such as DF8238 or DFDF45, pass at any length.
                                    if (((String)tagArray[i]).equalsIgnoreCase("9F01")
                                            || ((String)tagArray[i]).equalsIgnoreCase("9F1A")
                                            || ((String)tagArray[i]).equalsIgnoreCase("5F2A")
                                            || ((String)tagArray[i]).equalsIgnoreCase("5F36")
                                            || ((String)tagArray[i]).equalsIgnoreCase("9F4E")
                                            || ((String)tagArray[i]).equalsIgnoreCase("9F16")
                                            || ((String)tagArray[i]).equalsIgnoreCase("9F1C")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8238")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8272")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8273")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8274")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8275")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8276")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8277")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8367")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF8370")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DF837B")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DFDF02")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DFDF05")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DFDF45")
                                            || ((String)tagArray[i]).equalsIgnoreCase("DFDF46")) {
                                        String tlvValue = tlvTable.get(tagArray[i]);
                                        if (((String)tagArray[i]).equalsIgnoreCase("9F01")) {
                                            if (tlvValue.length() != 12) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("9F1A")) {
                                            if (tlvValue.length() != 4) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("5F2A")) {
                                            if (tlvValue.length() != 4) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("5F36")) {
                                            if (tlvValue.length() != 2) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("9F4E")) {
                                            // no need to check the length
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("9F16")) {
                                            if (tlvValue.length() != 30) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("9F1C")) {
                                            if (tlvValue.length() != 16) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("DF8367")) {
                                            if (tlvValue.length() != 2) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("DF8370")) {
                                            // DF8370 accepts either 1 byte (2 characters) or 4
                                            // bytes (8 characters).
                                            if (tlvValue.length() != 2 && tlvValue.length() != 8) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
                                                return;
                                            }
                                        }
                                        else if (((String)tagArray[i]).equalsIgnoreCase("DF837B")) {
                                            if (tlvValue.length() != 2) {
                                                device.onError(ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
                                                return;
                                            }
                                        }
                                    }
                                    // any other tag is only accepted in the range DF8400..DF847F
                                    else if (tagNumber < 0xDF8400 || tagNumber > 0xDF847F) {
                                        device.onTlvError(TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS);
                                        return;
                                    }
                                }

                                // build TLV
                                String apdu = "E0" + ByteEncoder.toHex(tlvString.length()/2) + tlvString;

                                // The whole input is wrapped as E0 followed by its byte count, so
                                // a 10-character TLV gives a count of 5. The result is sent as a
                                // TLV_COMMAND with both parameter bytes zero.
                                commandIndex = 0;
                                pendingCommand = new ApduCommand(CommandCode.TLV_COMMAND, (byte)0x00, (byte)0x00, ByteEncoder.hexToBytes(apdu));
                                commLink.send(pendingCommand);
                            } // end if
                        }
                    }
                }
            }
        });
        // The caller returns before validation starts; the outcome arrives only through callbacks
        // or the reader's reply.
        t.start();
    }

    /**
     * Sends caller hex to the reader after only a hex check. When TlvParser finds more than one
     * TLV, the data is wrapped in E1; otherwise it is wrapped in E0, including input the parser
     * cannot split. Either tag is followed by the data's byte count. Unlike sendTlvHex there is no
     * tag allow-list, and an external handler gets CMD_NOT_SUPPORT.
     */
    protected void sendHexCommand(final String hexCommand) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isSessionStarted()) {
                    device.onSessionNotStarted();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.audioReady && Device.externalHandler == null) {
                        commLink.waitForAudio();
                        if (!commLink.audioReady && Device.externalHandler == null) {
                            return;
                        }
                    }

                    if (Device.externalHandler != null) {
                        device.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    }
                    else {
                        if (!ByteEncoder.isHex(hexCommand)) {
                            device.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        }
                        else {
                            // For example, setServerConfig with both ssid and url produces two
                            // TLVs, so that data goes out under E1.
                            Hashtable<String, String> tlvTable = TlvParser.parse(hexCommand);

                            String apdu = "";
                            if (tlvTable.size() > 1) {
                                apdu = "E1" + ByteEncoder.toHex(hexCommand.length()/2) + hexCommand;
                            }
                            else {
                                apdu = "E0" + ByteEncoder.toHex(hexCommand.length()/2) + hexCommand;
                            }

                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCode.TLV_COMMAND, (byte)0x00, (byte)0x00, ByteEncoder.hexToBytes(apdu));
                            commLink.send(pendingCommand);
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Encodes network settings into TLVs in a fixed order, whatever order the map has: ssid as
     * DF8209, password as DF820A, url as DF8214 and portNumber as DF8212. The result goes to
     * sendHexCommand, which starts a second thread and repeats the session checks. Unknown keys
     * are ignored, and the first invalid field stops the call before anything is sent.
     */
    protected void setServerConfig(final Hashtable<String,String> serverConfig) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isSessionStarted()) {
                    device.onSessionNotStarted();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.audioReady && Device.externalHandler == null) {
                        commLink.waitForAudio();
                        if (!commLink.audioReady && Device.externalHandler == null) {
                            return;
                        }
                    }

                    if (Device.externalHandler != null) {
                        device.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    }
                    else {
                        String tlv = "";

                        if (serverConfig.containsKey("ssid")) {
                            // Lengths are counted in Java characters before ASCII-to-hex encoding,
                            // and ssid must have 1 to 63 characters. For example, "home" becomes 8
                            // hex characters, so its TLV length is 4.
                            if (serverConfig.get("ssid").length() <= 0 || serverConfig.get("ssid").length() >= 64) {
                                device.onError(ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                                return;
                            }

                            String value = ByteEncoder.asciiToHex(serverConfig.get("ssid"));
                            tlv = tlv + "DF8209" + ByteEncoder.toHex(value.length() / 2) + value;
                        }
                        if (serverConfig.containsKey("password")) {
                            // An empty password is accepted and encoded with length 0; only 64 or
                            // more characters are rejected.
                            if (serverConfig.get("password").length() < 0 || serverConfig.get("password").length() >= 64) {
                                device.onError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                                return;
                            }

                            String value = ByteEncoder.asciiToHex(serverConfig.get("password"));
                            tlv = tlv + "DF820A" + ByteEncoder.toHex(value.length() / 2) + value;
                        }
                        if (serverConfig.containsKey("url")) {
                            if (serverConfig.get("url").length() <= 0 || serverConfig.get("url").length() >= 64) {
                                device.onError(ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                                return;
                            }

                            String value = ByteEncoder.asciiToHex(serverConfig.get("url"));
                            tlv = tlv + "DF8214" + ByteEncoder.toHex(value.length() / 2) + value;
                        }
                        // portNumber is a decimal string; a non-number makes parseInt throw, and
                        // the catch below reports it as Invalid portNumber.
                        if (serverConfig.containsKey("portNumber")) {
                            try {
                                int portNumber = Integer.parseInt(serverConfig.get("portNumber"));
                                if (portNumber < 0 || portNumber >= 65536) {
                                    device.onError(ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                                    return;
                                }
                                // port number is sent little-endian
                                byte[] bytes = ByteBuffer.allocate(4).putInt(portNumber).array();
                                // putInt writes big-endian, so the four bytes are emitted in
                                // reverse. For example, 8080 is 00 00 1F 90 in the buffer and goes
                                // out as 90 1F 00 00, with length 4.
                                String intHex = ByteEncoder.toHex(bytes[3]) + ByteEncoder.toHex(bytes[2]) +
                                        ByteEncoder.toHex(bytes[1]) + ByteEncoder.toHex(bytes[0]);
                                tlv = tlv + "DF8212" + ByteEncoder.toHex(intHex.length() / 2) + intHex;
                            }
                            catch (Exception e) {
                                device.onError(ErrorCode.INPUT_INVALID, "Invalid \"portNumber\"");
                                return;
                            }
                        }

                        // Reached only when none of the four keys was present, since each
                        // recognized key either appends a TLV or returns.
                        if (tlv.equalsIgnoreCase("")) {
                            device.onError(ErrorCode.INPUT_INVALID, "");
                        }
                        else {
                            // sendHexCommand runs on its own thread, so this thread ends without
                            // waiting for the send.
                            sendHexCommand(tlv);
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Checks key sets keyed by integer, stores their parts in the static tables in ascending key
     * order, and then starts the table transfer with sendTableCommand. All entries are checked
     * before any static field changes, so a rejected input leaves the previous tables in place. An
     * external handler receives the map as given.
     */
    protected void loadKeys(final Hashtable<Integer, String[]> keySets) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isSessionStarted()) {
                    device.onSessionNotStarted();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.audioReady && Device.externalHandler == null) {
                        commLink.waitForAudio();
                        if (!commLink.audioReady && Device.externalHandler == null) {
                            return;
                        }
                    }

                    if (Device.externalHandler != null) {
                        Device.externalHandler.loadKeys(keySets);
                    }
                    else {
                        if (keySets == null || keySets.size() == 0) {
                            device.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        else {
                            List<String> commandNamesTemp = new ArrayList<String>();
                            List<String> altTagNamesTemp = new ArrayList<String>();
                            List<String> errorNamesTemp = new ArrayList<String>();
                            // Starts from the current value so that it survives when no entry has
                            // type "15".
                            String[] abortTransactionTemp = abortTransaction;

                            Object[] keyLengthArray = keySets.keySet().toArray();
                            // Keys are Integers and sort numerically; for example, keys 3 and 1
                            // give the order 1, 3, and that order fixes the indices of all four
                            // tables.
                            Arrays.sort(keyLengthArray);

                            // check data format
                            for (int i = 0; i < keyLengthArray.length; i++) {
                                String[] value = keySets.get(keyLengthArray[i]);
                                // Each entry needs at least three elements, and exactly three
                                // unless its first element is "15".
                                if (value == null || value.length < 3) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                if (!value[0].equalsIgnoreCase("15") && value.length != 3) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                // Every element must be a non-empty string.
                                for (int j = 0; j < value.length; j++) {
                                    if (value[j] == null || value[j].length() == 0) {
                                        device.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                }

                                // The first element must be 2 characters and the second 14
                                // characters. Of the first three elements, only the third is
                                // checked for hex.
                                if (value[0].length() != 2) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                if (value[1].length() != 14) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                if (!ByteEncoder.isHex(value[2])) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }

                                commandNamesTemp.add(value[0]);
                                altTagNamesTemp.add(value[1]);
                                errorNamesTemp.add(value[2]);

                                // entries of type "15" carry extra hex values after the first three
                                if (value[0].equalsIgnoreCase("15")) {
                                    // Elements from index 3 on are copied as hex strings. With
                                    // several "15" entries, the one with the highest key wins
                                    // because later iterations replace the array. A "15" entry
                                    // with exactly three elements gives an empty array.
                                    abortTransactionTemp = new String[value.length - 3];
                                    for (int k = 0; k < abortTransactionTemp.length; k++) {
                                        if (!ByteEncoder.isHex(value[k + 3])) {
                                            device.onError(ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        abortTransactionTemp[k] = value[k + 3];
                                    }
                                }
                            }

                            // Reached only after every entry has passed, so all the tables change
                            // together.
                            abortTransaction = abortTransactionTemp;
                            retryCount = 0;
                            dataIndex = 0;
                            // One key length per accepted entry; the sizes match because each
                            // entry adds one element to each list.
                            keyLengths = new int[errorNamesTemp.size()];
                            for (int i = 0; i < keyLengthArray.length; i++) {
                                keyLengths[i] = (Integer)(keyLengthArray[i]);
                            }

                            commandNames = new String[commandNamesTemp.size()];
                            for (int i = 0; i < commandNamesTemp.size(); i++) {
                                commandNames[i] = commandNamesTemp.get(i);
                            }
                            altTagNames = new String[altTagNamesTemp.size()];
                            for (int i = 0; i < altTagNamesTemp.size(); i++) {
                                altTagNames[i] = altTagNamesTemp.get(i);
                            }
                            errorNames = new String[errorNamesTemp.size()];
                            for (int i = 0; i < errorNamesTemp.size(); i++) {
                                errorNames[i] = errorNamesTemp.get(i);
                            }

                            codeMessages = new Hashtable<Integer, String>();

                            // sendTableCommand runs on this worker thread, and isProcessing is set
                            // only after it returns.
                            DeviceCommands.this.sendTableCommand();

                            isProcessing = true;
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Builds an LED command from ledInfo: a DF8616 duration TLV followed by one E5 block for each
     * key that starts with ledIndex, sent as LED_COMMAND. Each block holds DF8614 for the
     * zero-based LED number, DF8615 for mode, and optional DF8617 and DF8618 for the flash-on and
     * flash-off intervals. Any exception while building, such as a wrong value type or a
     * non-numeric index suffix, is reported as INPUT_INVALID.
     */
    protected void setLedFlash(final Hashtable<String, Object> ledInfo) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isSessionStarted()) {
                    device.onSessionNotStarted();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.audioReady && Device.externalHandler == null) {
                        commLink.waitForAudio();
                        if (!commLink.audioReady && Device.externalHandler == null) {
                            return;
                        }
                    }

                    if (Device.externalHandler != null) {
                        device.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    }
                    else {
                        String tlv = "";

                        try {
                            // When ledInfo is null, all checks are skipped and an LED_COMMAND with
                            // empty data is sent.
                            if (ledInfo != null) {
                                // The duration key must be present, and a null result from
                                // encodeTlv for its value is also INPUT_INVALID.
                                if (!ledInfo.containsKey("duration")) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }

                                // check duration
                                Object duration = ledInfo.get("duration");
                                if (duration != null) {
                                    String durationHex = ByteEncoder.encodeTlv(duration, "DF8616");
                                    if (durationHex == null) {
                                        device.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    else {
                                        tlv = tlv + durationHex;
                                    }
                                }

                                // check led index
                                Object[] keys = ledInfo.keySet().toArray();
                                // Keys sort as strings, so ledIndex10 comes before ledIndex2 and
                                // the E5 blocks follow that order, not numeric order; a non-String
                                // key makes the sort or cast throw, which is caught below.
                                Arrays.sort(keys);
                                int ledNumber = 0;
                                for (Object key : keys) {
                                    if (((String) key).startsWith("ledIndex")) {
                                        ledNumber++;

                                        // A value that is not a Hashtable throws
                                        // ClassCastException, which the catch below reports as
                                        // INPUT_INVALID.
                                        Hashtable<String, Object> ledSetting = (Hashtable<String, Object>)ledInfo.get((String)key);
                                        // check mode
                                        if (!ledSetting.containsKey("mode")) {
                                            device.onError(ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }

                                        String tlvLevel2 = "";

                                        // The suffix after the 8-character prefix ledIndex is
                                        // parsed and reduced by one, so ledIndex1 is sent as LED
                                        // 0; a key such as ledIndexA throws and ends as
                                        // INPUT_INVALID.
                                        Integer number = Integer.parseInt(((String) key).substring(8)) - 1;
                                        if (number != null) {
                                            String numberHex = ByteEncoder.encodeTlv(number, "DF8614");
                                            if (numberHex == null) {
                                                device.onError(ErrorCode.INPUT_INVALID, "");
                                                return;
                                            }
                                            else {
                                                tlvLevel2 = tlvLevel2 + numberHex;
                                            }
                                        }

                                        // check mode
                                        Object mode = ledSetting.get("mode");
                                        if (mode != null) {
                                            String modeHex = ByteEncoder.encodeTlv(mode, "DF8615");
                                            if (modeHex == null) {
                                                device.onError(ErrorCode.INPUT_INVALID, "");
                                                return;
                                            }
                                            else {
                                                tlvLevel2 = tlvLevel2 + modeHex;
                                            }
                                        }

                                        // check flashOnInterval
                                        Object flashOnInterval = ledSetting.get("flashOnInterval");
                                        if (flashOnInterval != null) {
                                            String flashOnIntervalHex = ByteEncoder.encodeTlv(flashOnInterval, "DF8617");
                                            if (flashOnIntervalHex == null) {
                                                device.onError(ErrorCode.INPUT_INVALID, "");
                                                return;
                                            }
                                            else {
                                                tlvLevel2 = tlvLevel2 + flashOnIntervalHex;
                                            }
                                        }

                                        // check flashOffInterval
                                        Object flashOffInterval = ledSetting.get("flashOffInterval");
                                        if (flashOffInterval != null) {
                                            String flashOffIntervalHex = ByteEncoder.encodeTlv(flashOffInterval, "DF8618");
                                            if (flashOffIntervalHex == null) {
                                                device.onError(ErrorCode.INPUT_INVALID, "");
                                                return;
                                            }
                                            else {
                                                tlvLevel2 = tlvLevel2 + flashOffIntervalHex;
                                            }
                                        }

                                        // Each LED's TLVs are wrapped in E5 with their byte count
                                        // and appended after the duration TLV and any earlier
                                        // blocks.
                                        tlv = tlv + "E5" + ByteEncoder.toHex(tlvLevel2.length()/2) + tlvLevel2; // level2
                                    }
                                }
                                // At least one ledIndex key is required.
                                if (ledNumber == 0) {
                                    device.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                        }
                        catch (Exception e) {
                            device.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }

                        commandIndex = 0;
                        // The built TLVs are sent as they are, without the outer E0 or E1 wrapper
                        // used for TLV commands.
                        pendingCommand = new ApduCommand(CommandCode.LED_COMMAND, (byte)0x00, (byte)0x00, ByteEncoder.hexToBytes(tlv));
                        commLink.send(pendingCommand);
                    }
                }
            }
        });
        t.start();
    }

}

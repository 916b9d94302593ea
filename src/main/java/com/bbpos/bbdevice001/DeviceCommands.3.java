/*
 * Builds device commands as hex tag-length-value payloads, wraps them in ApduCommand objects and
 * sends them over a shared static CommLink, reporting every problem through the shared Device.
 * Most entry points start a new thread and pass through the same gate. A missing link, a
 * disconnected device, or an audio link whose detection fails stops the call before anything is
 * sent. Past the gate, a call either forwards to Device.commandHandler when one is set or
 * validates its input and encodes it. In most paths it then resets commandIndex to 0, stores the
 * result in pendingCommand and sends it. startTransaction instead validates on the caller's thread
 * and may hold its payload, and sendMessage skips the gate entirely.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.Device.ConnectionType2;
import com.bbpos.bbdevice001.Device.ErrorCode;
import com.bbpos.bbdevice001.Device.TlvErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * All state below is static, so every instance shares one link, one device and one in-flight
 * command. A later call replaces pendingCommand and resets commandIndex whatever an earlier call
 * left there.
 */
class DeviceCommands {

    private static String[] commandNames;

    private static String[] altTagNames;

    /**
     * Shared by all methods. Each thread-based command checks commLink for null first and reports
     * through device, which also answers isConnected.
     */
    private static Device device;
    private static CommLink commLink;

    protected static String lastError = "";

    /**
     * Holds the last ApduCommand built here. Each send path assigns it just before handing the
     * same object to commLink.send.
     */
    private static ApduCommand pendingCommand;
    private static ApduCommand pendingCommand2;

    /**
     * Set by sendBytes to the caller's array just before sendFirmwareChunk(0) is called.
     */
    private static byte[] pendingData;
    protected static boolean active = false;

    protected static boolean ready = false;

    /**
     * startTransaction stores the built hex transaction payload here instead of sending it, when
     * the link is audio and amountPending is false.
     */
    private static String lastCommandName = "";

    /**
     * When true, startTransaction sends at once even on an audio link. The sending thread sets it
     * back to false before the send.
     */
    private static boolean amountPending = false;

    /**
     * Reset to 0 on every send path before a new pendingCommand is built.
     */
    private static int commandIndex;

    protected int state = 0;

    /**
     * Queries a fixed tag list together with an app index carried in DF837C. When
     * Device.commandHandler is set, this command is reported as unsupported rather than forwarded.
     */
    protected void sendAppIndex(final String appIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        // detectDevice runs only for an audio link that is not yet detected and
                        // has no handler. If detection still fails and no handler appeared, the
                        // thread returns silently, with no error reported.
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    // A set commandHandler takes precedence over the direct encoding path and, for
                    // this command, yields CMD_NOT_SUPPORT.
                    if (Device.commandHandler != null) {
                        device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                    } else {
                        // Input is validated only after the link checks, so a bad string on a
                        // disconnected device reports not-connected rather than invalid input.
                        if (!BytesUtil2.isHexString(appIndex)) {
                            device.reportError(ErrorCode.INPUT_INVALID,
                                    "Invalid HEX string (appIndex)");
                            return;
                        }

                        // keep the last 8 hex digits, left-padded with zeros
                        String tagdf7cvalue = appIndex;
                        // Example: "0123456789" keeps its last eight characters, "23456789", while
                        // "1A2" is padded to "000001A2". The value is therefore always 8 hex
                        // digits, and the length passed on is 4 bytes.
                        if (tagdf7cvalue.length() > 8) {
                            tagdf7cvalue = tagdf7cvalue.substring(tagdf7cvalue.length() - 8);
                        }
                        while (tagdf7cvalue.length() < 8) {
                            tagdf7cvalue = "0" + tagdf7cvalue;
                        }
                        // Fixed list of tags to be returned. Halving its character count gives the
                        // byte count written after DF0A.
                        String allowedTags = "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";
                        // The payload holds two TLVs in order, DF837C with the index and then DF0A
                        // with the tag list. Each length is a byte count, the hex length divided
                        // by 2.
                        String commandData = "DF837C" + BytesUtil2.lengthToHex(tagdf7cvalue.length() / 2) + tagdf7cvalue;
                        commandData += "DF0A" + BytesUtil2.lengthToHex(allowedTags.length() / 2) + allowedTags;

                        // commandIndex is cleared before pendingCommand is replaced, the same
                        // order used on every send path here.
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.QUERY_TAGS,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);

                    }
                }
            }
        }).start();
    }

    /**
     * Goes through readTag, so DF8238 is checked against the allow list there like any other tag.
     */
    protected void queryTagDf8238() {
        readTag("DF8238");
    }

    /**
     * Reads a single tag from the device, accepting only tags on a fixed allow list. A set
     * commandHandler receives the raw tag directly, before any hex, count or allow-list check.
     */
    protected void readTag(final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.readTag(tag);
                    } else {
                        if (!BytesUtil2.isHexString(tag)) {
                            device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                            return;
                        }

                        // splitTags must return exactly one tag. More than one is reported as
                        // multiple tags, and zero as a TLV format error.
                        List<String> list = BytesUtil2.splitTags(tag);
                        if (list.size() > 1) {
                            device.reportError(ErrorCode.INPUT_INVALID, "Multiple Tags");
                            return;
                        }
                        if (list.size() == 0) {
                            device.reportTlvError(TlvErrorCode.INVALID_TLV_FORMAT, "");
                            return;
                        }

                        int tagInt;
                        try {
                            // The whole tag is parsed as a hex number for the range check below.
                            // For example, "DF8410" gives 0xDF8410, which lies inside the DF8400
                            // to DF847F window.
                            tagInt = Integer.parseInt(tag, 16);
                        } catch (Exception e) {
                            device.reportError(ErrorCode.INPUT_INVALID, "");
                            tagInt = 0;
                        }

                        // A tag is allowed only if it matches one of the listed names, compared
                        // without regard to case, or its numeric value falls in the range at the
                        // end. Anything else is refused with TAG_NOT_ALLOWED_TO_ACCESS before a
                        // command is built.
                        boolean allowToQuery = false;
                        if (tag.equalsIgnoreCase("9F01")
                                || tag.equalsIgnoreCase("9F1A")
                                || tag.equalsIgnoreCase("5F2A")
                                || tag.equalsIgnoreCase("5F36")
                                || tag.equalsIgnoreCase("9F4E")
                                || tag.equalsIgnoreCase("9F16")
                                || tag.equalsIgnoreCase("9F1C")

                                || tag.equalsIgnoreCase("DF8238")
                                || tag.equalsIgnoreCase("DF8272")
                                || tag.equalsIgnoreCase("DF8273")
                                || tag.equalsIgnoreCase("DF8274")
                                || tag.equalsIgnoreCase("DF8275")
                                || tag.equalsIgnoreCase("DF8276")
                                || tag.equalsIgnoreCase("DF8277")

                                || tag.equalsIgnoreCase("9F33")
                                || tag.equalsIgnoreCase("9F35")

                                || tag.equalsIgnoreCase("DF8367")
                                || tag.equalsIgnoreCase("DF8370")
                                || tag.equalsIgnoreCase("DF837B")

                                || tag.equalsIgnoreCase("DFDF02")
                                || tag.equalsIgnoreCase("DFDF05")
                                || tag.equalsIgnoreCase("DFDF45")
                                || tag.equalsIgnoreCase("DFDF46")

                                || (tagInt >= 0xDF8400 && tagInt <= 0xDF847F)

                                ) {
                            allowToQuery = true;
                        }

                        if (!allowToQuery) {
                            device.reportTlvError(TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS, "");
                            return;
                        }

                        // A single DF0A TLV holds the requested tag. For "9F1A" the byte count is
                        // 2, so the data is DF0A, the encoding of 2, then 9F1A.
                        String commandData = "DF0A" + BytesUtil2.lengthToHex(tag.length() / 2) + tag;
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.QUERY_TAGS,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends any hex string as the DF0A value of a tag query, with no allow list, so several tags
     * can be requested at once. When a commandHandler is set, the call is refused as unsupported.
     */
    protected void sendHexData2(final String hex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                    } else {
                        if (!BytesUtil2.isHexString(hex)) {
                            device.reportError(ErrorCode.INPUT_INVALID,
                                    "Invalid HEX string");
                            return;
                        }

                        // The whole string becomes one DF0A value, and its byte count is half its
                        // character count.
                        String commandData = "DF0A" + BytesUtil2.lengthToHex(hex.length() / 2) + hex;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.QUERY_TAGS,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);

                    }
                }
            }
        }).start();
    }

    /**
     * Requests four fixed three-byte tags in a single DF0A value through sendHexData2.
     */
    protected void queryTagSet() {
        sendHexData2("DF8209DF820ADF8214DF8212");
    }

    /**
     * Sends an integer in a DF24 TLV, or passes the integer unchanged to the commandHandler when
     * one is set.
     */
    protected void setNumericParam(final int value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.setNumericParam(value);
                    } else {
                        // BytesUtil2.toHex encodes the value as an Integer. The TLV length is the
                        // byte count of the resulting hex string.
                        String v = BytesUtil2.toHex(Integer.valueOf(value), Integer.class);
                        String commandData = "DF24" + BytesUtil2.lengthToHex(v.length() / 2) + v;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.SET_NUMERIC_PARAM,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends an APDU taken from a map with the key "apdu" and the optional key "apduLength". The
     * handler path and the direct path read that map differently.
     */
    protected void sendApdu(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        try {
                            // The handler path needs both keys. A missing apduLength becomes the
                            // text "null" through String.valueOf, so parseInt throws. That
                            // exception, like a non-String apdu, is reported as invalid input.
                            String apdu = (String) data.get("apdu");
                            Object apduLength = data.get("apduLength");
                            int apduLen = Integer.parseInt("" + String.valueOf(apduLength));
                            Device.commandHandler.sendApdu(apdu, apduLen);
                        } catch (Exception e) {
                            device.reportError(ErrorCode.INPUT_INVALID, "");
                        }
                    } else {
                        String commandData = "";

                        Object apdu = null;
                        try {
                            // On the direct path apdu is mandatory and becomes a DF14 TLV. A null
                            // result from toTlv means the value could not be encoded, and the call
                            // stops.
                            apdu = data.get("apdu");
                            if (apdu == null) {
                                device.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            String apduStr = BytesUtil2.toTlv(apdu, "DF14");
                            if (apduStr == null) {
                                device.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            commandData += apduStr;

                            // apduLength is optional here. When present it is appended as a DF43
                            // TLV after DF14, so the order is always DF14 then DF43.
                            Object apduLenObj = data.get("apduLength");
                            if (apduLenObj != null) {
                                String str = BytesUtil2.toTlv(apduLenObj, "DF43");
                                if (str == null) {
                                    device.reportError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                commandData += str;
                            }

                        } catch (Exception e) {
                            // Any exception while reading the map or encoding ends the call as
                            // invalid input, before commandIndex or pendingCommand are touched.
                            device.reportError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.SEND_APDU,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a one-byte flag in a DE TLV, or forwards the boolean to the commandHandler.
     */
    protected void setFlag(final boolean b) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.setFlag(b);
                    } else {
                        // true is encoded as 00 and false as 01. The value is always one byte, so
                        // the encoded length is 1.
                        String value = "01";
                        if (b) {
                            value = "00";
                        }
                        String commandData = "DE" + BytesUtil2.lengthToHex(value.length() / 2) + value;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.SET_FLAG,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);

                    }
                }
            }
        }).start();
    }

    /**
     * Builds the same DE flag byte as setFlag, optionally followed by caller-supplied TLV data in
     * DF3B.
     */
    protected void setFlagWithData(final boolean b, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.setFlagWithData(b, data);
                    } else {

                        String value = "01";
                        if (b) {
                            value = "00";
                        }
                        String commandData = "DE" + BytesUtil2.lengthToHex(value.length() / 2) + value;

                        // The data must pass this hex check before the null or empty test below.
                        // Only non-empty data is then parsed and appended.
                        if (!BytesUtil2.isHexString(data)) {
                            device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                            return;
                        }

                        if (data != null && !data.equals("")) {
                            // TlvParser must find at least one element in the data. An empty parse
                            // result is reported as a TLV format error, and nothing is sent.
                            if (TlvParser.parse(data).size() == 0) {
                                device.reportTlvError(TlvErrorCode.INVALID_TLV_FORMAT);
                                return;
                            }
                            // Appended after the DE TLV, so the payload order is the flag first
                            // and DF3B second.
                            commandData += "DF3B" + BytesUtil2.lengthToHex(data.length() / 2) + data;
                        }

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.SET_FLAG,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(commandData));
                        commLink.send(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a DF3B TLV built from the caller's hex, or forwards the string to the commandHandler
     * when one is set.
     */
    protected void sendDf3bData(final String str) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.sendDf3bData(str);
                    } else {
                        String data = str;

                        // null is treated as empty. An empty value is still sent, as DF3B with a
                        // length of 0.
                        if (data == null) {
                            data = "";
                        }

                        if (data.equals("") || BytesUtil2.isHexString(data)) {
                            String commandData = "DF3B" + BytesUtil2.lengthToHex(data.length() / 2) + data;
                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCode.SEND_DF3B_DATA,
                                    (byte) 0x00, (byte) 0x00,
                                    BytesUtil2.hexToBytes(commandData));
                            commLink.send(pendingCommand);
                        } else {
                            device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends hex data behind a fixed DD0400000000 prefix, with no length field computed from the
     * data. When a commandHandler is set, the call is refused as unsupported.
     */
    protected void sendDd04Data(final String str) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                    } else {

                        String data = str;

                        // null becomes empty, in which case only the fixed prefix is sent.
                        if (data == null) {
                            data = "";
                        }

                        if (data.equals("") || BytesUtil2.isHexString(data)) {
                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCode.SEND_DD04_DATA,
                                    (byte) 0x00, (byte) 0x00,
                                    BytesUtil2.hexToBytes("DD0400000000" + data));
                            commLink.send(pendingCommand);
                        } else {
                            device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a PIN of 4 to 12 decimal digits as one byte per digit in DF28, or forwards the string
     * to the commandHandler.
     */
    protected void sendPin(final String pinBlock) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.sendPin(pinBlock);
                    } else {
                        if (pinBlock != null
                                && Pattern.matches("\\d{4,12}", pinBlock)) {
                            String pinBlock2 = pinBlock;

                            // one byte per decimal digit
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Example: "1234" becomes bytes 01 02 03 04, hex "01020304", so DF28
                            // carries a length of 4.
                            for (int i = 0; i < pinBlock2.length(); i++) {
                                String s = pinBlock2.substring(i, i + 1);
                                int digit = Integer.parseInt(s);
                                baos.write(digit);
                            }
                            byte[] bs = baos.toByteArray();
                            String pinBlock3 = BytesUtil2.bytesToHex(bs);

                            String data = "DF28" + BytesUtil2.lengthToHex(pinBlock3.length() / 2) + pinBlock3;
                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCode.SEND_PIN,
                                    (byte) 0x00, (byte) 0x00,
                                    BytesUtil2.hexToBytes(data));
                            commLink.send(pendingCommand);
                        } else {
                            // Input that is null, too short, too long or not all digits is
                            // reported as invalid. sendSelectionCommand is then still called on
                            // this thread.
                            device.reportError(ErrorCode.INPUT_INVALID, "");
                            sendSelectionCommand();
                        }

                    }
                }
            }
        }).start();
    }

    /**
     * Stores the bytes in pendingData and hands sending to sendFirmwareChunk(0) instead of
     * building a single command here. When a commandHandler is set, the call is refused as
     * unsupported.
     */
    protected void sendBytes(final byte[] bytes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                    } else {
                        pendingData = bytes;
                        sendFirmwareChunk(0);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends an amount of exactly 12 characters in DF04, or forwards the string to the
     * commandHandler when one is set.
     */
    protected void sendAmount(final String amount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!device.isConnected()) {
                    device.reportNotConnected();
                } else {
                    // wait for device to start communicating
                    if (commLink.getConnectionType() == ConnectionType2.AUDIO
                            && !commLink.deviceDetected
                            && Device.commandHandler == null) {
                        commLink.detectDevice();
                        if (!commLink.deviceDetected
                                && Device.commandHandler == null) {
                            return;
                        }
                    }

                    if (Device.commandHandler != null) {
                        Device.commandHandler.sendAmount(amount);
                    } else {
                        if (amount.length() != 12) {
                            device.reportError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }

                        // each pair of decimal digits becomes one byte
                        byte[] ba = null;
                        try {
                            ba = new byte[amount.length() / 2];
                            // Each pair of characters is parsed as a decimal number and stored as
                            // one byte. "000000001234" yields pairs 00, 00, 00, 00, 12, 34 and
                            // bytes 00 00 00 00 0C 22, so DF04 holds 6 bytes. A pair such as "1a"
                            // throws and is reported as invalid input.
                            for (int i = 0; i < amount.length() - 1; i += 2) {
                                int value = Integer.parseInt(amount.substring(i, i + 2));
                                ba[i / 2] = (byte) (value & 0xff);
                            }
                        } catch (Exception e) {
                            device.reportError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }

                        String amountStr = BytesUtil2.bytesToHex(ba);
                        String data = "DF04" + BytesUtil2.lengthToHex(amountStr.length() / 2) + amountStr;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.SEND_AMOUNT,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(data));
                        commLink.send(pendingCommand);
                    }
                }
            }
        }).start();
    }

    /**
     * Validates and encodes on the calling thread, returning false on any link or input error. It
     * returns true otherwise, including when the payload is only held and not sent.
     */
    protected boolean startTransaction(final Hashtable<String, Object> values) {
        if (commLink == null) {
            device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        } else if (!device.isConnected()) {
            device.reportNotConnected();
            return false;
        } else {

            Object amount = null;
            Object cashbackAmount = null;
            Object currencyCode = null;
            Object transactionType = null;
            Object currencyCharacters = null;
            String commandData = "";
            try {
                amount = values.get("amount");
                cashbackAmount = values.get("cashbackAmount");

                // At least one of amount and cashbackAmount must be present. Either one may be
                // missing alone.
                if (amount == null && cashbackAmount == null) {
                    device.reportError(ErrorCode.INPUT_INVALID, "");
                    return false;
                }

                currencyCode = values.get("currencyCode");
                transactionType = values.get("transactionType");

                // errorType is a one-element out parameter. A null result with errorType[0] equal
                // to 1 is reported as cashback not supported, and any other null result as invalid
                // input.
                int[] errorType = new int[1];
                String data = BytesUtil2.buildAmountData(amount, cashbackAmount, currencyCode, transactionType, errorType);
                if (data == null && errorType[0] == 1) {
                    device.reportError(ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                    return false;
                } else if (data == null) {
                    device.reportError(ErrorCode.INPUT_INVALID, "");
                    return false;
                }

                commandData += data;

                // The optional currencyCharacters value is appended as a DF32 TLV after the amount
                // data.
                currencyCharacters = values.get("currencyCharacters");
                if (currencyCharacters != null) {
                    String str = BytesUtil2.toTlv(currencyCharacters, "DF32");
                    if (str == null) {
                        device.reportError(ErrorCode.INPUT_INVALID, "");
                        return false;
                    }
                    commandData += str;
                }

            } catch (Exception e) {
                // Any exception while reading the map or building the data returns false, before
                // any thread is started or state changed.
                device.reportError(ErrorCode.INPUT_INVALID, "");
                return false;
            }

            // The payload is sent now, on a new thread, for non-audio links or when amountPending
            // is set. On an audio link without amountPending, nothing is sent.
            if (amountPending || commLink.getConnectionType() != ConnectionType2.AUDIO) {
                // Copied into a final local so the anonymous Runnable can capture it.
                final String transactionData = commandData;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (commLink == null) {
                            device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        }
                        if (!device.isConnected()) {
                            device.reportNotConnected();
                        }
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCode.START_TRANSACTION,
                                (byte) 0x00, (byte) 0x00,
                                BytesUtil2.hexToBytes(transactionData));
                        // amountPending is cleared before the send. A later audio transaction is
                        // therefore held again unless the flag is set anew.
                        amountPending = false;
                        commLink.send(pendingCommand);
                    }
                }).start();
            } else {
                // audio link: keep the data to be sent later
                lastCommandName = commandData;
            }
        }
        return true;
    }

    /**
     * Runs on the caller's thread with no link checks. While AudioCalibrator.running it reports
     * DEVICE_BUSY. Otherwise it forwards the message to any commandHandler and then always passes
     * it to AudioCalibrator.restoreSettings.
     */
    protected void sendMessage(String message) {

        if (AudioCalibrator.running) {
            device.reportError(ErrorCode.DEVICE_BUSY, "");
            return;
        }

        if (Device.commandHandler != null) {
            Device.commandHandler.sendMessage(message);
        }
        AudioCalibrator.restoreSettings(message);
    }

}

/*
 * Turns caller-supplied settings into hex TLV payloads, wraps each in an ApduCommand with P1 and
 * P2 of zero, and hands it to the shared static commLink. Every method first checks the link and
 * device readiness, lazily initializes an audio link, and refuses the command when
 * ResultCallback.delegate is set; loadCapk is the exception and forwards to the delegate instead.
 * Before each send, most methods reset commandIndex to 0 and record the command in pendingCommand,
 * which is static state shared across all instances. All methods except stopOperation do this work
 * on a fresh thread and return at once, so results arrive only through the device callbacks;
 * setEmvAppConfig hands its tag string to sendHexCommand rather than building the command itself.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.ResultCallback.ConnectionType;
import com.bbpos.bbdevice001.ResultCallback.ErrorType;

import java.util.Hashtable;

// Builds device commands (receipt settings, NFC card removal timeout, CAPK loading,
// EMV application settings and APN settings) and sends them, mostly on background threads.
class DeviceCommands {

	private static String[] stringTable;

	private static int retryCount;

	private static int dataIndex;

	private static Hashtable<Integer, String> namesByCode;

	/**
	 * Link every command goes through; while it is null each method reports
	 * COMM_LINK_UNINITIALIZED and sends nothing.
	 */
	private static CommLink commLink;

	/**
	 * Callback object that is asked isReady() before any encoding, and that receives every error
	 * and not-ready report from these methods.
	 */
	private static ResultCallback device;

	/**
	 * Last command handed to commLink.send; each method overwrites it just before sending, so it
	 * always names the most recent request.
	 */
	private static ApduCommand pendingCommand;

	private static ApduCommand previousCommand;

	/**
	 * Reset to 0 alongside pendingCommand before each send, marking the start of a new command
	 * exchange.
	 */
	private static int commandIndex;
	protected static int activeIndex = -1;
	protected static String lastError = "";
	protected static boolean active = false;

	protected int state = 0;


	/**
	 * Reads "numOfReceipt" as tag DF19 and "reprintTimeout" as DF62, in that order, skipping
	 * absent keys; with neither key present it still sends RECEIPT_SETTINGS with an empty payload.
	 */
	protected void setReceiptPrintConfig(final Hashtable<String, Object> settings) {
        new Thread(new Runnable() {
            public void run() {
                // The guards run in a fixed order: a null link is checked before readiness, so an
                // unready device with no link reports COMM_LINK_UNINITIALIZED rather than
                // onNotReady.
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    // Only an audio link is initialized on demand here. If initialization leaves
                    // it uninitialized, the method returns without any callback, so the caller
                    // hears nothing for this request.
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    // With a delegate installed, this command has no delegate route and is
                    // reported as unsupported; this check also catches the case where the audio
                    // init above was skipped because a delegate was present.
                    if (ResultCallback.delegate != null) {
                        device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    // TLV strings are appended in the order the keys are read, and that order is
                    // the byte order of the payload.
                    String dataString = "";
                    try {
                        Object numberOfReceipt = settings.get("numOfReceipt");
                        if (numberOfReceipt != null) {
                            String number = ByteEncoder.toTlv(numberOfReceipt, "DF19");
                            // A null from toTlv means the value could not be encoded under that
                            // tag; the whole command is dropped rather than sent with the field
                            // missing.
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        Object reprintTimeout = settings.get("reprintTimeout");
                        if (reprintTimeout != null) {
                            String number = ByteEncoder.toTlv(reprintTimeout, "DF62");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }
                    }
                    catch (Exception e) {
                        device.onError(ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    ApduCommand command = new ApduCommand(CommandCode.RECEIPT_SETTINGS, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
                    // Here commandIndex and pendingCommand are published together under the class
                    // lock; the other methods write the same fields without it.
                    synchronized (DeviceCommands.class) {
                        commandIndex = 0;
                        pendingCommand = command;
                    }
                    // The send happens outside the lock, so a concurrent command on another thread
                    // can replace pendingCommand before or after this send.
                    commLink.send(command);
                }
            }
        }).start();
    }

	/**
	 * Encodes the "nfcCardRemovalTimeout" value as tag DF60; if the key is absent,
	 * NFC_REMOVAL_TIMEOUT is sent with an empty payload.
	 */
	protected void setNfcRemovalTimeout(final Hashtable<String, Object> settings) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    if (ResultCallback.delegate != null) {
                        device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String dataString = "";
                    try {
                        Object timeout = settings.get("nfcCardRemovalTimeout");
                        if (timeout != null) {
                            String number = ByteEncoder.toTlv(timeout, "DF60");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }
                    }
                    catch (Exception e) {
                        device.onError(ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    // Unlike setReceiptPrintConfig, these shared fields are set without the class
                    // lock.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCode.NFC_REMOVAL_TIMEOUT, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
                    commLink.send(pendingCommand);
                }
            }
        }).start();
    }

	/**
	 * Sends ABORT with no payload, after the same link, readiness and delegate checks as the other
	 * commands.
	 */
	protected void abortOperation() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    if (ResultCallback.delegate != null) {
                        device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCode.ABORT, (byte) 0x00, (byte) 0x00, null);
                    commLink.send(pendingCommand);
                }
            }
        }).start();
    }

	/**
	 * Sends STATUS with no payload; the reply is handled by whatever consumes commLink's
	 * responses, not here.
	 */
	protected void requestStatus() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    if (ResultCallback.delegate != null) {
                        device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCode.STATUS, (byte) 0x00, (byte) 0x00, null);
                    commLink.send(pendingCommand);
                }
            }
        }).start();
    }

	/**
	 * Runs on the caller's thread rather than a new one, so the readiness check, any audio-link
	 * initialization and the send all block the caller, and error callbacks fire on that thread.
	 */
	protected void stopOperation() {
        if (commLink == null) {
            device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
        }
        else if (!device.isReady()) {
            device.onNotReady();
        }
        else {
            if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                commLink.initialize();
                if (!commLink.initialized && ResultCallback.delegate == null) {
                    return;
                }
            }

            if (ResultCallback.delegate != null) {
                device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                return;
            }

            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCode.STOP, (byte) 0x00, (byte) 0x00, null);
            commLink.send(pendingCommand);
        }
    }

	/**
	 * Has three routes. With a delegate, the CAPK is converted and sent there unchecked. Otherwise
	 * it must pass the format check and a checksum match before seven optional fields are
	 * TLV-encoded into a LOAD_CAPK payload.
	 */
	protected void loadCapk(final PendingItem capk) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    if (ResultCallback.delegate != null) {
                        // This route bypasses isValidCapk and the checksum comparison entirely and
                        // never touches pendingCommand or commandIndex.
                        ResultCallback.delegate.send(CapkAdapter.convert(capk));
                        return;
                    }
                    else if (!ByteEncoder.isValidCapk(capk)) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid input. CAPK format error");
                        return;
                    }
                    else if (!ByteEncoder.computeCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid input. CAPK checksum error");
                        return;
                    }

                    // Payload order is fixed: checksum DF824F, exponent DF824D, index 9F22, rid
                    // DF824A, modulus DF824E, exponentPrimary DF824B, keyExpiry DF8250. Null
                    // fields are simply left out.
                    String dataString = "";
                    try {
                        String checksum = capk.checksum;
                        if (checksum != null) {
                            String number = ByteEncoder.toTlv((Object) checksum, "DF824F");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        String exponent = capk.exponent;
                        if (exponent != null) {
                            String number = ByteEncoder.toTlv((Object) exponent, "DF824D");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        String index = capk.index;
                        if (index != null) {
                            String number = ByteEncoder.toTlv((Object) index, "9F22");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        String rid = capk.rid;
                        if (rid != null) {
                            String number = ByteEncoder.toTlv((Object) rid, "DF824A");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        String modulus = capk.modulus;
                        if (modulus != null) {
                            String number = ByteEncoder.toTlv((Object) modulus, "DF824E");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        String exponentPrimary = capk.exponentPrimary;
                        if (exponentPrimary != null) {
                            String number = ByteEncoder.toTlv((Object) exponentPrimary, "DF824B");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }

                        String keyExpiry = capk.keyExpiry;
                        if (keyExpiry != null) {
                            String number = ByteEncoder.toTlv((Object) keyExpiry, "DF8250");
                            if (number == null) {
                                device.onError(ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            dataString += number;
                        }
                    }
                    catch (Exception e) {
                        device.onError(ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    // The command is recorded and sent only after every field encoded, so a
                    // partial CAPK is never transmitted.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCode.LOAD_CAPK, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
                    commLink.send(pendingCommand);
                }
            }
        }).start();
    }
	
	/**
	 * "appIndex" is mandatory. Every other recognised key is optional, but must be a hex string
	 * when present. Each value becomes tag + encoded byte length + value, and the first invalid
	 * field aborts the whole request.
	 */
	protected void setEmvAppConfig(final Hashtable<String, String> appConfig) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    if (ResultCallback.delegate != null) {
                        device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                        return;
                    }
                    else if (!appConfig.containsKey("appIndex")) {
                        device.onError(ErrorType.INPUT_INVALID, "Missing appIndex");
                        return;
                    }

                    String tags = "";
                    // Hashtable rejects null values, so after the containsKey check this get
                    // always returns a non-null string.
                    String appIndex = appConfig.get("appIndex");
                    if (!ByteEncoder.isHexString(appIndex)) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (appIndex)");
                        return;
                    }
                    else if (appIndex.length() > 8) {
                        appIndex = appIndex.substring(appIndex.length()-8);
                    }

                    // The index is sent as 8 hex digits, left-padded with zeros
                    while (appIndex.length() < 8) {
                        appIndex = "0" + appIndex;
                    }
                    // The index is always 4 bytes, so with "1F" the leading tag is DF837C,
                    // encodeLength(4), then "0000001F". Because this tag is always written, the
                    // tag string is never empty after this point.
                    tags += "DF837C" + ByteEncoder.encodeLength(appIndex.length()/2) + appIndex;

                    if (appConfig.containsKey("aid")) {
                        String aid = appConfig.get("aid");
                        // An empty aid is replaced by 32 F digits, a 16-byte all-FF value, before
                        // the hex check.
                        if (aid == null || aid.equalsIgnoreCase("")) {
                            aid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                        }

                        if (!ByteEncoder.isHexString(aid)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (aid)");
                            return;
                        }
                        // The length counts hex pairs by integer division, so "A000000003" (10
                        // digits) yields a length of 5. An odd digit count would be rounded down.
                        tags += "9F06" + ByteEncoder.encodeLength(aid.length()/2) + aid;
                    }

                    if (appConfig.containsKey("appVersion")) {
                        String appVersion = appConfig.get("appVersion");
                        if (!ByteEncoder.isHexString(appVersion)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (appVersion)");
                            return;
                        }
                        tags += "9F09" + ByteEncoder.encodeLength(appVersion.length()/2) + appVersion;
                    }

                    if (appConfig.containsKey("terminalFloorLimit")) {
                        String terminalFloorLimit = appConfig.get("terminalFloorLimit");
                        if (!ByteEncoder.isHexString(terminalFloorLimit)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
                            return;
                        }
                        tags += "9F1B" + ByteEncoder.encodeLength(terminalFloorLimit.length()/2) + terminalFloorLimit;
                    }

                    // The contact terminal action codes use DF8120, DF8121 and DF8122 for default,
                    // denial and online; the contactless counterparts further down use DF20, DF21
                    // and DF22.
                    if (appConfig.containsKey("contactTACDefault")) {
                        String contactTACDefault = appConfig.get("contactTACDefault");
                        if (!ByteEncoder.isHexString(contactTACDefault)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
                            return;
                        }
                        tags += "DF8120" + ByteEncoder.encodeLength(contactTACDefault.length()/2) + contactTACDefault;
                    }

                    if (appConfig.containsKey("contactTACDenial")) {
                        String contactTACDenial = appConfig.get("contactTACDenial");
                        if (!ByteEncoder.isHexString(contactTACDenial)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
                            return;
                        }
                        tags += "DF8121" + ByteEncoder.encodeLength(contactTACDenial.length()/2) + contactTACDenial;
                    }

                    if (appConfig.containsKey("contactTACOnline")) {
                        String contactTACOnline = appConfig.get("contactTACOnline");
                        if (!ByteEncoder.isHexString(contactTACOnline)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
                            return;
                        }
                        tags += "DF8122" + ByteEncoder.encodeLength(contactTACOnline.length()/2) + contactTACOnline;
                    }

                    if (appConfig.containsKey("defaultTDOL")) {
                        String defaultTDOL = appConfig.get("defaultTDOL");
                        if (!ByteEncoder.isHexString(defaultTDOL)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
                            return;
                        }
                        // The default TDOL uses the one-byte tag 97; every other field here uses a
                        // two- or three-byte tag.
                        tags += "97" + ByteEncoder.encodeLength(defaultTDOL.length()/2) + defaultTDOL;
                    }

                    if (appConfig.containsKey("defaultDDOL")) {
                        String defaultDDOL = appConfig.get("defaultDDOL");
                        if (!ByteEncoder.isHexString(defaultDDOL)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
                            return;
                        }
                        tags += "9F49" + ByteEncoder.encodeLength(defaultDDOL.length()/2) + defaultDDOL;
                    }

                    // The contactless limits map to DF24 for the transaction limit, DF26 for the
                    // CVM-required limit, DF23 for the floor limit and DF25 for the ODCV
                    // transaction limit.
                    if (appConfig.containsKey("contactlessTransactionLimit")) {
                        String rtaTransactionLimit = appConfig.get("contactlessTransactionLimit");
                        if (!ByteEncoder.isHexString(rtaTransactionLimit)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
                            return;
                        }
                        tags += "DF24" + ByteEncoder.encodeLength(rtaTransactionLimit.length()/2) + rtaTransactionLimit;
                    }

                    if (appConfig.containsKey("contactlessCVMRequiredLimit")) {
                        String cvmRequiredLimit = appConfig.get("contactlessCVMRequiredLimit");
                        if (!ByteEncoder.isHexString(cvmRequiredLimit)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
                            return;
                        }
                        tags += "DF26" + ByteEncoder.encodeLength(cvmRequiredLimit.length()/2) + cvmRequiredLimit;
                    }

                    if (appConfig.containsKey("contactlessFloorLimit")) {
                        String floorLimit = appConfig.get("contactlessFloorLimit");
                        if (!ByteEncoder.isHexString(floorLimit)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
                            return;
                        }
                        tags += "DF23" + ByteEncoder.encodeLength(floorLimit.length()/2) + floorLimit;
                    }

                    if (appConfig.containsKey("contactlessTACDefault")) {
                        String tacDefault = appConfig.get("contactlessTACDefault");
                        if (!ByteEncoder.isHexString(tacDefault)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
                            return;
                        }
                        tags += "DF20" + ByteEncoder.encodeLength(tacDefault.length()/2) + tacDefault;
                    }

                    if (appConfig.containsKey("contactlessTACDenial")) {
                        String tacDenial = appConfig.get("contactlessTACDenial");
                        if (!ByteEncoder.isHexString(tacDenial)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
                            return;
                        }
                        tags += "DF21" + ByteEncoder.encodeLength(tacDenial.length()/2) + tacDenial;
                    }

                    if (appConfig.containsKey("contactlessTACOnline")) {
                        String tacOnline = appConfig.get("contactlessTACOnline");
                        if (!ByteEncoder.isHexString(tacOnline)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
                            return;
                        }
                        tags += "DF22" + ByteEncoder.encodeLength(tacOnline.length()/2) + tacOnline;
                    }

                    if (appConfig.containsKey("contactlessTransactionLimitODCV")) {
                        String odcvTransactionLimit = appConfig.get("contactlessTransactionLimitODCV");
                        if (!ByteEncoder.isHexString(odcvTransactionLimit)) {
                            device.onError(ErrorType.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
                            return;
                        }
                        tags += "DF25" + ByteEncoder.encodeLength(odcvTransactionLimit.length()/2) + odcvTransactionLimit;
                    }

                    if (tags.equalsIgnoreCase("")) {
                        device.onError(ErrorType.INPUT_INVALID, "");
                    }
                    else {
                        // The assembled tag string goes to sendHexCommand unchanged; this method
                        // does not itself set pendingCommand or commandIndex.
                        sendHexCommand(tags);
                    }
                }
            }
        }).start();
    }
	
	/**
	 * Needs all four keys "operator", "apn", "username" and "password". Operator and apn must be 1
	 * to 63 characters; username and password may be empty but must be under 64. The values are
	 * packed as length-prefixed ASCII hex inside a DF8238 tag, which is then wrapped in an E0
	 * template.
	 */
	protected void setGprsApnConfig(final Hashtable<String, String> serverSettings) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    device.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
                }
                else if (!device.isReady()) {
                    device.onNotReady();
                }
                else {
                    if (commLink.getConnectionType() == ConnectionType.AUDIO && !commLink.initialized && ResultCallback.delegate == null) {
                        commLink.initialize();
                        if (!commLink.initialized && ResultCallback.delegate == null) {
                            return;
                        }
                    }

                    if (ResultCallback.delegate != null) {
                        device.onError(ErrorType.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String dataString = "";

                    // The keys are checked one at a time in this order, and only the first missing
                    // one is reported.
                    if (!serverSettings.containsKey("operator")) {
                        device.onError(ErrorType.INPUT_INVALID, "Missing key \"operator\"");
                        return;
                    }
                    else if (!serverSettings.containsKey("apn")) {
                        device.onError(ErrorType.INPUT_INVALID, "Missing key \"apn\"");
                        return;
                    }
                    else if (!serverSettings.containsKey("username")) {
                        device.onError(ErrorType.INPUT_INVALID, "Missing key \"username\"");
                        return;
                    }
                    else if (!serverSettings.containsKey("password")) {
                        device.onError(ErrorType.INPUT_INVALID, "Missing key \"password\"");
                        return;
                    }

                    String operator = serverSettings.get("operator");
                    // Lengths are counted in Java chars, and these bounds also keep every one-byte
                    // length prefix below 0x41.
                    if (operator.length() <= 0) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                        return;
                    }
                    else if (operator.length() >= 64) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    String apn = serverSettings.get("apn");
                    if (apn.length() <= 0) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                        return;
                    }
                    else if (apn.length() >= 64) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    String username = serverSettings.get("username");
                    if (username.length() >= 64) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
                        return;
                    }
                    String password = serverSettings.get("password");
                    if (password.length() >= 64) {
                        device.onError(ErrorType.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
                        return;
                    }

                    // Each value is length-prefixed and ASCII-hex encoded
                    String tags = "";
                    // The operator's prefix counts one extra byte for the "01" that precedes its
                    // text. For example, "ABC" encodes as "04" "01" "414243".
                    tags += ByteEncoder.byteToHex((byte) (operator.length()+1)) + "01" + ByteEncoder.asciiToHex(operator);
                    tags += ByteEncoder.byteToHex((byte) apn.length()) + ByteEncoder.asciiToHex(apn);
                    // An empty username encodes as just "00" with no data bytes; the same holds
                    // for an empty password.
                    tags += ByteEncoder.byteToHex((byte) username.length()) + ByteEncoder.asciiToHex(username);
                    tags += ByteEncoder.byteToHex((byte) password.length()) + ByteEncoder.asciiToHex(password);
                    // The DF8238 length is the byte count of the packed values. For operator
                    // "ABC", apn "x" and both credentials empty, that is 5 + 2 + 1 + 1 = 9 bytes.
                    // The E0 wrapper then measures the whole DF8238 TLV in the same way.
                    String df8238 = "DF8238" + ByteEncoder.encodeLength(tags.length()/2) + tags;
                    df8238 = "E0" + ByteEncoder.encodeLength(df8238.length()/2) + df8238;
                    dataString = df8238;

                    // Recorded and sent only after all four values passed validation, so an
                    // invalid field never reaches the device.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCode.APN_SETTINGS, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
                    commLink.send(pendingCommand);
                }
            }
        }).start();
    }

	
}

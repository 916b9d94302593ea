/*
 * Holds one shared communication link to a card reader and decodes the framed packets that arrive
 * over it. startSession creates the link once, cancelSession asks it to cancel, and endSession
 * closes and drops it so that a later startSession can build a new one. handlePacket checks each
 * packet's length field and checksum, and answers a bad frame with status byte 0x0F. It then
 * tracks which outgoing command is pending and reports battery state. Finally it routes the packet
 * by its status byte, either to handleResponse or to an error on the shared ResultCallback.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The session state is static, so every instance works on the same link, callback and pending
 * command.
 */
class DeviceDetector {

	private static String[] keys;
	private static String[] values;
	private static String[] labels;
	private static String[] descriptions;
	private static int retryCount;
	private static int maxRetryCount;
	private static Hashtable<Integer, String> codeDescriptions;
	private static byte[] receiveBuffer;
	private static List<String> pendingMessages;
	private static Object sendLock;
	private static Object receiveLock;
	private static Object stateLock;
	private static Object resultLock;
	/**
	 * Receives the errors and battery notices raised in handlePacket and endSession.
	 */
	private static ResultCallback device;
	/**
	 * The single active link; null means no session, and getMode then reports NONE.
	 */
	private static CommLink commLink;
	/**
	 * Command awaiting an answer; handlePacket moves it into interruptedCommand when another
	 * packet arrives.
	 */
	private static ApduCommand pendingCommand;
	/**
	 * Rebuilt from the command code of a pending command that was cut off by an incoming packet
	 * other than START_EMV.
	 */
	private static ApduCommand interruptedCommand;
	private static int responseTimeout;
	private static int[] batteryLevels;
	// battery voltage for each percentage step from 0 to 100
	private static final double[] BATTERY_VOLTAGE_TABLE = {3.397, 3.442, 3.475, 3.5, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579,
			3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641, 3.644,
			3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688, 3.692,
			3.695, 3.698, 3.702, 3.706, 3.71, 3.714, 3.717, 3.721, 3.726, 3.73, 3.734, 3.738, 3.743, 3.748, 3.753,
			3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.83, 3.837,
			3.843, 3.85, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.94, 3.948,
			3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.11};
	protected static String serialNumber = "";
	protected static String firmwareVersion = "";
	protected static int terminalType = -1;
	protected static int keyIndex = -1;
	protected static String bootloaderVersion = "";
	protected static String hardwareVersion = "";
	protected static String productId = "";
	protected static int batteryPercentage = -1;
	protected static String csn = "";
	protected static boolean isUsbConnected = false;
	protected static boolean isSupportedDevice = false;
	/**
	 * In handlePacket this flag records that a low-battery notice was already sent, so the notice
	 * is not repeated.
	 */
	protected static boolean ready = false;
	protected static boolean isCharging = false;
	private static boolean isInitialized = false;
	private static String lastCommandName = "";
	private static boolean isCancelled = false;
	private static boolean isWaitingResponse = false;

	private static final String className = DeviceDetector.class.getName();

	protected int state = 0;
	protected List<PendingItem> accumulatedItems = null;

	/**
	 * Each construction replaces the static callback shared by all instances; a link created
	 * earlier was handed the previous callback.
	 */
	protected DeviceDetector(ResultCallback device) {
		DeviceDetector.device = device;
	}

	/**
	 * Creates the communication link for the given connection, unless one already exists.
	 */
	protected void startSession(ResultCallback.ConnectionType connectionType,
									BluetoothSocket mSocket, BluetoothGatt mGatt,
									BluetoothGattCharacteristic gattCharacteristic_command,
									PipedInputStream audioPlayPipedInputStream, boolean isGattServerConnected,
									Object requestBundle, Hashtable<String, String> requestBundleHashtable,
									InputStream androidStreamInputStream, OutputStream androidStreamOutputStream,
									PipedInputStream pipedInputStream_androidRecord,
									PipedOutputStream pipedOutputStream_androidRecord) {
		// While a link exists, later calls ignore all their arguments; after endSession sets it to
		// null, the next call builds a new link with this detector and the shared callback.
		if (commLink == null) {
			commLink = new CommLink(device, this, connectionType, mSocket,
					mGatt, gattCharacteristic_command, audioPlayPipedInputStream, isGattServerConnected,
					requestBundle, requestBundleHashtable,
					androidStreamInputStream, androidStreamOutputStream,
					pipedInputStream_androidRecord, pipedOutputStream_androidRecord);
		}
	}

	protected void cancelSession() {
		if (commLink != null) {
			// The link is kept after cancelling; only endSession releases it.
			commLink.cancel();
		}
	}

	/**
	 * Closes the communication link if it uses the given connection type; otherwise reports an
	 * invalid function error.
	 */
	protected void endSession(ResultCallback.ConnectionType type) {
		if (commLink != null) {
			if (type == commLink.getConnectionType()) {
				if (commLink != null) {
					commLink.close();
					commLink = null;
				}
			} else {
				// A mismatched type leaves the link open; with no link at all, nothing is
				// reported.
				device.onError(ResultCallback.ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
		}
	}

	/**
	 * @return the connection type of the current link, or ConnectionType.NONE when there is none.
	 */
	protected ResultCallback.ConnectionType getMode() {
		return (commLink != null ? commLink.getConnectionType() : ResultCallback.ConnectionType.NONE);
	}

	protected void clearPendingPacket() {
		// Drops the pending command without saving it as interruptedCommand, unlike handlePacket.
		pendingCommand = null;
	}

	protected void handlePacket(byte[] packet, boolean isGattServerConnected) {

		if (packet.length > 5) { // 5 is the size of header

			// The payload length is big-endian in bytes 3 and 4; for example 0x01 and 0x02 give
			// 258, so the packet must hold at least 264 bytes: 5 header, 258 data and 1 checksum.
			int dataLength = (packet[3] & 0xff) << 8 | packet[4] & 0xff;

			if (packet.length < dataLength + 6) { // header plus checksum byte
				this.sendStatusByte((byte) 0x0F);
			} else {
				// The checksum covers header and payload only; it must equal the byte at index
				// dataLength + 5, and any bytes after that are ignored.
				byte[] byteArrayWithoutCrc = new byte[dataLength + 5];
				System.arraycopy(packet, 0, byteArrayWithoutCrc, 0, byteArrayWithoutCrc.length);

				if (Checksum.calculate(byteArrayWithoutCrc) != packet[byteArrayWithoutCrc.length]) {
					this.sendStatusByte((byte) 0x0F);
				} else {
					ApduCommand command = new ApduCommand(packet);

					// Any incoming packet except START_EMV cancels the pending command and records
					// it as interrupted, unless a GATT server connection is active, in which case
					// the pending command is kept.
					if (!Arrays.equals(command.getCommand(), CommandCode.START_EMV) && !isGattServerConnected) {
						if (pendingCommand != null) {
							interruptedCommand = new ApduCommand(pendingCommand.getCommand(), (byte) 0x00, (byte) 0x00, null);
						}
						pendingCommand = null;
					}

					// LOW is reported on the first low packet and not again until a packet with a
					// battery status other than 1 or 2 clears the flag; a critically low packet
					// leaves the flag unchanged.
					if (command.getBatteryStatus() == 0x01) {
						// battery low: notify only once

						if (!ready) {
							device.notifyBatteryStatus(ResultCallback.BatteryStatus.LOW);
							ready = true;
						}

					} else if (command.getBatteryStatus() == 0x02) {
						// battery critically low: only these commands are still handled

						if (Arrays.equals(command.getCommand(), CommandCode.ENTER_OFFLINE_PIN)
								|| Arrays.equals(command.getCommand(), CommandCode.START_EMV) || Arrays.equals(command.getCommand(), CommandCode.INTERRUPT)
								|| Arrays.equals(command.getCommand(), CommandCode.UPDATE_EMV_CONFIG) || Arrays.equals(command.getCommand(), CommandCode.UPDATE_TERMINAL_SETTING)
								|| Arrays.equals(command.getCommand(), CommandCode.READ_TERMINAL_SETTING)) {
							// fall through
						} else {
							// Any other command stops here after the notice, so handleResponse and
							// the status checks below never see it.
							device.notifyBatteryStatus(ResultCallback.BatteryStatus.CRITICALLY_LOW);
							return;
						}
					} else {
						// battery OK
						ready = false;
					}

					// Status values not matched below fall through with no action.
					if (command.getStatus() == 0x00) {
						// normal return
						handleResponse(command, isGattServerConnected);
					} else if (command.getStatus() == 0x0F) {
						// A packet carrying status 0x0F is answered with status byte 0x00 and not
						// passed to handleResponse.
						sendStatusByte((byte) 0x00);
					} else if (command.getStatus() == 0x0D) {
						// command not supported
						device.onError(ResultCallback.ErrorType.CMD_NOT_SUPPORT, "");
					} else if (command.getStatus() == 0x0C) {
						// invalid input
						device.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
					} else if (command.getStatus() == 0x0B) {
						// device busy: report the command it is busy with, taken from tag DF59
						String commandName = "";
						// If the data is empty or DF59 has no value, the error goes out with an
						// empty message.
						byte[] data = command.getData();
						if (data != null && data.length > 0) {
							String valueHexString = TlvParser.findTag(TlvParser.parse(ByteEncoder.toHexString(data)), "DF59").value;
							if (valueHexString != null) {
								byte[] value = ByteEncoder.hexToBytes(valueHexString);
								if (Arrays.equals(value, CommandCode.CHECK_CARD)) {
									commandName = "checkCard";
								} else if (Arrays.equals(value, CommandCode.START_PIN_ENTRY)) {
									commandName = "startPinEntry";
								} else if (Arrays.equals(value, CommandCode.ENCRYPT_DATA_WITH_SETTINGS)) {
									commandName = "encryptDataWithSettings";
								} else if (Arrays.equals(value, CommandCode.ENABLE_ACCOUNT_SELECTION)) {
									commandName = "enableAccountSelection";
								} else if (Arrays.equals(value, CommandCode.ENABLE_INPUT_AMOUNT)) {
									commandName = "enableInputAmount";
								} else if (Arrays.equals(value, CommandCode.SET_AMOUNT)) {
									commandName = "setAmount";
								} else if (Arrays.equals(value, CommandCode.START_GET_PHONE_NUMBER)) {
									commandName = "startGetPhoneNumber";
								} else if (valueHexString.equalsIgnoreCase("820E")) {
									commandName = "onRequestEnablePinEntry";
								} else if (Arrays.equals(value, CommandCode.REQUEST_SET_AMOUNT)) {
									commandName = "onRequestSetAmount";
								} else if (Arrays.equals(value, CommandCode.WAITING_FOR_CARD)) {
									commandName = "onWaitingForCard";
								} else if (Arrays.equals(value, CommandCode.REQUEST_SELECT_APPLICATION)) {
									commandName = "onRequestSelectApplication";
								} else if (Arrays.equals(value, CommandCode.REQUEST_PIN_ENTRY)) {
									commandName = "onRequestPinEntry";
								} else if (Arrays.equals(value, CommandCode.REQUEST_FINAL_CONFIRM)) {
									commandName = "onRequestFinalConfirm";
								} else if (Arrays.equals(value, CommandCode.REQUEST_ONLINE_PROCESS)) {
									commandName = "onRequestOnlineProcess";
								}

								// The prefix is added even when no code matched, leaving the name
								// part empty.
								commandName = "Device busy with command or waiting for callback: " + commandName;
							}
						}

						device.onError(ResultCallback.ErrorType.DEVICE_BUSY, commandName);

					} else if (command.getStatus() == 0x0A) {
						// no action
					} else if (command.getStatus() == 0x09) {
						// hardware not supported
						device.onError(ResultCallback.ErrorType.HARDWARE_NOT_SUPPORTED, "");
					}

				}
			}
		} else {
			// Packets of five bytes or fewer cannot hold a header plus a checksum and are rejected
			// the same way as a bad frame.
			this.sendStatusByte((byte) 0x0F);
		}

	}


}

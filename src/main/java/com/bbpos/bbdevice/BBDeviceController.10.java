package com.bbpos.bbdevice;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice001.BluetoothTransport;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;

/**
 * All connection state is held in static fields, so there is one connection mode and one link for
 * the whole process, shared by every instance.
 */
public class BBDeviceController {
	private static ConnectionModeInternal connectionMode;
	private static ResponseParser connectionManager;
	private static AudioHelper audioHelper;
	private static BluetoothHandler bluetoothHandler;
	protected static BBDeviceController instance;
	private static Context context;
	/**
	 * Both btV2Controller and audioDevice start as null and must be assigned before any method
	 * that uses them is called.
	 */
	protected static BluetoothTransport btV2Controller = null;
	protected static AudioDeviceManager audioDevice = null;
	/**
	 * While true, commands and resets go to btV2Controller, and disconnects stop and close it
	 * first.
	 */
	protected static boolean bluetoothV2Active = false;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static boolean commandPending = false;
	private static final String TAG = BBDeviceController.class.getName();
	/**
	 * Prepended to every framed command and sent alone as the reset payload.
	 */
	protected static byte commandHeader;

	private boolean initialized = false;

	/**
	 * NONE is the only mode in which a scan or a connect is accepted. Every successful connect
	 * moves out of it, and every disconnect returns to it.
	 */
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	protected enum NotifyID {
		NotifyOnBTv2Disconnected, NotifyOnError
	}

	private void scanBTv2(String[] bleNameList, int duration) {
		// A scan starts only in NONE mode. Any open link, of whatever kind, blocks scanning.
		if (connectionMode == ConnectionModeInternal.NONE) {
			bluetoothHandler.startBTv2Scan(bleNameList, duration);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}
	}

	/**
	 * Stops scan for Bluetooth devices.
	 */
	public void stopBTScan() {
		Logger.log("[BBDeviceController] [stopScan]");
		// The Bluetooth permission is checked before location, so a caller missing both sees only
		// BLUETOOTH_PERMISSION_DENIED.
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
		} else if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			stopScanAndReset();

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}

	private void stopScanAndReset() {
		bluetoothHandler.stopBTv2Scan();
		notifyBluetooth2ScanStopped();
	}

	/**
	 * Connects with the selected Bluetooth device and establishes a communication pipeline between Android device and the reader.
	 *
	 * @param bluetoothDevice The chosen Bluetooth device.
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + BluetoothUtils.describeDevice(bluetoothDevice));
		Logger.log("[BBDeviceController] [connectBT] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);

		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			// The BTv2 scan is stopped before any connect, so scanning and connecting never run
			// together.
			bluetoothHandler.stopBTv2Scan();

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// An LE-typed device is first matched to a classic device, and BLE is used only
				// when no match is found. Dual-mode and unknown types always take the classic
				// path.
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					connectBTv2(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					BluetoothDevice newBluetoothDevice = bluetoothHandler.findClassicDevice(bluetoothDevice);
					if (newBluetoothDevice == null) {
						connectBTLowEnergy(bluetoothDevice);
					} else {
						connectBTv2(newBluetoothDevice);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					connectBTv2(bluetoothDevice);
				} else {
					connectBTv2(bluetoothDevice);
				}
			} else {
				connectBTv2(bluetoothDevice);
			}

		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	private void connectBTv2(BluetoothDevice bluetoothDevice) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			// The mode is set before the handler starts connecting. Any connect or scan call made
			// meanwhile sees BLUETOOTH_2 and is rejected.
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothHandler.connectBTv2(bluetoothDevice);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}
	}

	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.logInternal("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

		if (connectionMode == ConnectionModeInternal.NONE) {
			// Same guard as connectBTv2, but an already opened socket is attached instead of
			// opening a new connection.
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothHandler.attachBTv2(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Disconnects the currently connected Bluetooth device and terminates the communication pipeline between Android device and the reader.
	 */
	public void disconnectBT() {
		Logger.log("[BBDeviceController] [disconnectBT]");

		// try to disconnect BTv2 and BTv4
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			disconnectBTv2();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			// In BLUETOOTH_4 mode without BLE support, the call returns without changing the mode
			// or notifying.
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				disconnectBTLowEnergy();
			}
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}

	private void disconnectBTv2() {
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// btV2Controller is stopped and closed only while bluetoothV2Active, and stop always
			// comes before close.
			if (bluetoothV2Active) {
				btV2Controller.stop();
				btV2Controller.closeBTv2();
			}
			bluetoothHandler.disconnectBTv2(NotifyID.NotifyOnBTv2Disconnected);
			// The mode returns to NONE only after the handler disconnect has been issued, which
			// makes connect calls valid again.
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
		}
	}

	@Deprecated
	private void connectBTLowEnergy(BluetoothDevice bluetoothDevice) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// initBTv4 must run before connectBTv4 on the handler.
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				bluetoothHandler.initBTv4();
				bluetoothHandler.connectBTv4(bluetoothDevice);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
		Logger.logInternal("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Adopts an existing GATT link, characteristic and pipe; the lock object is passed
				// through unchanged to the handler.
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				bluetoothHandler.attachBTv4(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	public void internalFunction3(String command) {
		Logger.logInternal("[BBDeviceController] [internalFunction3] command : " + command);

		// Routing order matters: audio mode goes to audioDevice, then an active btV2Controller
		// takes the command. Only when neither applies is the hex string checked and framed here.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.sendCommand(command);
		} else if (bluetoothV2Active) {
			btV2Controller.sendCommand(command);
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
			notifyNoAudioDeviceDetected();
		} else {
			// Null and empty commands are rejected before hex validation, so hexStringToBytes
			// never sees them.
			if (command == null || command.equals("")) {
				notifyError(Error.INPUT_INVALID, "");
			} else if (!BluetoothUtils.isValidHexString(command)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			} else {
				// Payload is the one-byte commandHeader followed by the decoded command bytes. For
				// command "0A1B" it is [commandHeader, 0x0A, 0x1B], three bytes in all.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(commandHeader);
				byte[] bytes = ByteUtils.hexStringToBytes(command);
				data.write(bytes, 0, bytes.length);
				// A false return from sendMessage means the message was not taken, and it is
				// reported as DEVICE_BUSY rather than retried.
				if (!sendMessage((Message) new CommandMessage((byte) 0x90, data.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	public void internalFunction4() {
		Logger.logInternal("[BBDeviceController] [internalFunction4]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.sendReset();
		} else if (bluetoothV2Active) {
			btV2Controller.sendReset();
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
			notifyNoAudioDeviceDetected();
		} else {
			// Parser state is cleared before commandPending is set, so any late reply to an
			// earlier command is not read against this reset.
			connectionManager.resetState();
			commandPending = true;
			// The reset message carries only the one-byte commandHeader.
			sendMessage((Message) new CommandMessage((byte) 0x08, new byte[]{commandHeader}));
		}
	}

	@Deprecated
	private void disconnectBTLowEnergy() {
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// The same bluetoothV2Active gate as for BTv2 applies, but the transport is closed
				// with closeBTv4.
				if (bluetoothV2Active) {
					btV2Controller.stop();
					btV2Controller.closeBTv4();
				}
				// The mode resets to NONE only on this branch. When BLE is unsupported, the mode
				// stays BLUETOOTH_4.
				bluetoothHandler.disconnectBTv4();
				setConnectionMode(ConnectionModeInternal.NONE);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
		}
	}

	/**
	 * Sets whether to detect audio jack plugged in or out.
	 *
	 * @param detectDeviceChange Determines whether audio jack is plugged in or out.
	 */
	public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.log("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);

		// Delegates directly to the static audioDevice, with no check of the connection mode.
		audioDevice.setDetectAudioDevicePlugged(detectDeviceChange);
	}

	/**
	 * Checks whether it is set to detect audio jack plugged in or out.
	 *
	 * @return True if it is set to detect audio jack plugged in or out; false otherwise.
	 */
	public boolean getDetectAudioDevicePlugged() {
		// Reads the setting from audioDevice, so this needs no open connection.
		boolean result = audioDevice.getDetectAudioDevicePlugged();
		Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);

		return result;
	}

	/**
	 * Decodes string encoded TLV data into individual TLV objects.
	 *
	 * @param tlv String encoded TLV data.
	 * @return List of individual TLV objects.
	 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Logger.log("[BBDeviceController] [decodeTlv] tlv : " + tlv);
		// Static and stateless, so it can be called with no controller or connection.
		return TlvParser.parse(tlv);
	}

	/**
	 * Encodes individual TLV objects into string encoded TLV objects.
	 *
	 * @param data List of individual TLV objects.
	 * @return The string encoded TLV objects.
	 */
	public static String encodeTlv(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [encodeTlv] data : " + data);
		// Static like decodeTlv, so it needs no controller or connection.
		return BluetoothTransport.encodeTlv(data);
	}

	/**
	 * Enables or disables the outputting of debug logs to logcat.
	 *
	 * @param isEnabled enable or disable debug logs.
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		Logger.log("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);

		// Passes the static instance, which is null until a controller has been assigned to it.
		Logger.setEnabled(isEnabled, instance);
	}

	/**
	 * Check whether the outputting of debug logs to logcat is enabled.
	 *
	 * @return whether debug logs is enabled.
	 */
	public static boolean isDebugLogEnabled() {
		boolean result = Logger.isEnabled();
		Logger.log("[BBDeviceController] [isDebugLogEnabled] result : " + result);

		return result;
	}

	protected boolean hasLocationPermission() {
		// Android 6
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			// Either coarse or fine location is enough.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		}
	}

	protected boolean hasBluetoothPermission() {
		// Both BLUETOOTH and BLUETOOTH_ADMIN are required. Either one missing returns false.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
		        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean hasAudioPermission() {
		// Only RECORD_AUDIO is checked.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean hasDevicePermission() {
		// Android 5
		if (Build.VERSION.SDK_INT < 21) {
			return true;
		} else {
			if (ContextCompat.checkSelfPermission(context, "android.permission.BBPOS") == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		}
	}

}

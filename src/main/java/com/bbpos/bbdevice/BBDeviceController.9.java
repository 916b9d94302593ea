package com.bbpos.bbdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice001.BluetoothTransport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The connection mode, transports and context are static, so every instance shares one connection.
 * Each start method needs the mode to be NONE. Each stop method needs its own mode; for any other
 * mode it reports an error and changes nothing.
 */
public class BBDeviceController {
	
	private static final String TAG = BBDeviceController.class.getName();

	private static Context context = null;
	
	private static ConnectionModeInternal connectionMode;
	
	private boolean initialized = false;
	
	protected static BluetoothTransport btV2Controller = null;

	protected static AudioDeviceManager audioDevice = null;
	protected static ControllerAdapter audioListener = null;
	
	protected static BBDeviceController instance = null;
	
	protected static ChunkSender callbackHandler = null;
	
	protected static byte[] responseBuffer = null;
	protected static boolean bluetoothV2Active = false;
	
	public enum LEDMode {
		DEFAULT,
		ON,
		OFF,
		FLASH
	}
	
	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	};
	
	/**
	 * Enumeration of connection modes
	 *
	 */
	public enum ConnectionMode {
		/**
		 * No connection type has been set.
		 */
		NONE,
		/**
		 * Audio connection type
		 */
		AUDIO,
		/**
		 * Bluetooth connection type
		 */
		BLUETOOTH,
		/**
		 * Serial connection type
		 */
		SERIAL,
		/**
		 * USB connection type
		 */
		USB
	}

	/**
	 * Enumeration of internal connection modes
	 *
	 */
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}
	
	/**
	 * Controls the LED lights on the device.
	 *
	 * @param data  Hashtable of data related to LED configurations
	 */
	public void controlLED(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [controlLED] data : " + data);
		
		if (bluetoothV2Active) {
			// Keys are sorted so the LED entries are converted in a fixed order. Every key must be
			// a String, or the cast throws ClassCastException.
			Object[] keys = data.keySet().toArray();
			Arrays.sort(keys);
			for (Object key : keys) {
				if (((String)key).startsWith("ledIndex")) {
					Hashtable<String, Object> ledData = (Hashtable<String, Object>) data.get((String)key);
					if (ledData.containsKey("mode")) {
						LEDMode mode = null;
						try {
							mode = (LEDMode) ledData.get("mode");
						} catch (Exception e) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						BluetoothTransport.LedState ledMode = BluetoothUtils.toLedMode(mode);
						if (ledMode == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						// This changes the caller's table in place, replacing the LEDMode with the
						// transport's state. If a later entry is invalid, the method returns, the
						// entries already converted stay converted, and nothing is sent.
						ledData.put("mode", ledMode);
						data.put((String)key, ledData);
					}
				}
			}
			btV2Controller.controlLED(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	/**
	 * Asks the connected device to report whether it is present.
	 */
	public void isDeviceHere() {
		Logger.debug("[BBDeviceController] [isDeviceHere]");
		
		// Audio is checked before Bluetooth, so an audio connection takes precedence.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.isDeviceHere();
		} else if (bluetoothV2Active) {
			btV2Controller.isDeviceHere();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Checks whether headphone port is connected.
	 * 
	 * @return  true if headphone is connected, false otherwise
	 */
	public boolean isAudioDevicePlugged() {
		Logger.debug("[BBDeviceController] [isAudioDevicePlugged]");
		if (audioDevice != null) {
			// Without an audio manager, which is created only by startAudio, this returns false.
			return audioDevice.isDevicePlugged();
		} else {
			return false;
		}
	}

	/**
	 * Gets the current API version
	 * 
	 * @return  the current API version
	 */
	public static String getApiVersion() {
		// This is a fixed string and does not depend on the connected device.
		String versionStr = "3.2.4";
		Logger.debug("[BBDeviceController] [getApiVersion] versionStr " + versionStr);
		return versionStr;
	}

	/**
	 * Gets the current connection mode
	 * 
	 * @return	the current connection mode
	 */
	public ConnectionMode getConnectionMode() {
		// Both Bluetooth variants are reported as BLUETOOTH. A mode that was never set matches no
		// branch and is reported as NONE.
		ConnectionMode result = ConnectionMode.NONE;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			result = ConnectionMode.AUDIO;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			result = ConnectionMode.NONE;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
			result = ConnectionMode.SERIAL;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			result = ConnectionMode.USB;
		}
		Logger.debug("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}

	/**
	 * Gets the current connection mode internal.
	 * 
	 * @return	the current connection mode internal
	 */
	protected ConnectionModeInternal getConnectionModeInternal() {
		return connectionMode;
	}

	/**
	 * Converts the bitmap to a monochrome printer command. The shorter of a
	 * run-length encoded form and a column-packed form is returned.
	 *
	 * @param bm  The bitmap to print
	 * @param softGrayThreshold  gray level below which an opaque pixel is printed black
	 * @return  the printer command, or null if the bitmap is wider than 384 pixels
	 */
	public static byte[] getImageCommand(Bitmap bm, int softGrayThreshold) {
		Logger.debug("[BBDeviceController] [getImageCommand] bitmap : " + bm + ", threshold : " + softGrayThreshold);
		if (bm.getWidth() > 384) {
			return null;
		}
		
		int threshold = softGrayThreshold;
		
		byte[] result1 = null;
		int imageRepeatDataLimit = 255;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Holds one byte per pixel, 1 for black and 0 for white. The column-packed form is built
		// from it afterwards.
		byte[] tempData3 = new byte[bm.getWidth()*bm.getHeight()];

		for (int i = 0; i < bm.getHeight(); i++) {
			byte[] command = ByteUtils.hexToBytes("1B2A43");
			baos.write(command, 0, command.length);
			// The width goes out low byte first. For example, 384 is sent as 0x80, 0x01.
			baos.write((byte)bm.getWidth());
			baos.write((byte)(bm.getWidth()>>8));
			
			int currColor = 0;
			int currCount = 0;
			for (int j = 0; j < bm.getWidth(); j++) {
				int color = bm.getPixel(j,i);	// ARGB
				int a = (color>>24)&0xFF;
				int r = (color>>16)&0xFF;
				int g = (color>>8)&0xFF;
				int b = color&0xFF;
				int gray = (r + g + b)/3;

				// nearly transparent pixels are always printed white
				if (a >= 50 && gray < threshold) {
					tempData3[i*bm.getWidth() + j] = 1;
					if (currColor == 1) {
						currCount++;
						// A run longer than 255 cannot fit in one byte, so 255 is written with a
						// zero-length run of the other colour and counting goes on. For example,
						// 300 black pixels become 255, 0, 45.
						if (currCount > imageRepeatDataLimit) {
							baos.write(-1);
							baos.write(0);
							currCount = currCount-imageRepeatDataLimit;
						}
					} else {
						currColor = 1;
						// The stream always starts with a white run. A row that begins with a
						// black pixel therefore writes a white run of 0 first.
						baos.write((byte)currCount);
						currCount = 1;
					}
				} else {
					tempData3[i*bm.getWidth() + j] = 0;
					if (currColor == 0) {
						currCount++;
						if (currCount > imageRepeatDataLimit) {
							baos.write(-1);
							baos.write(0);
							currCount = currCount-imageRepeatDataLimit;
						}
					} else {
						currColor = 0;
						baos.write((byte)currCount);
						currCount = 1;
					}
				}
			}
			if (currCount > 0) {
				baos.write((byte)currCount);
				currCount = 0;
			}
			// Each row of runs ends with byte 10.
			baos.write(10);
		}
		result1 = baos.toByteArray();

		
		// Eight rows are packed into one byte per column, with the top row in bit 7. For example,
		// a height of 20 gives 3 bands, and in the last band only bits 7 to 4 can be set.
		byte[] tempData2 = new byte[bm.getWidth()*(int)Math.ceil(bm.getHeight()/8.0)];
		for (int x = 0; x < bm.getWidth(); x++) {
			for (int yb = 0; yb < (int)Math.ceil(bm.getHeight()/8.0); yb++) {
				for (int yc = 0; yc < 8; yc++) {
					if (yb*8 + yc < bm.getHeight()) {
						tempData2[yb*bm.getWidth() + x] |= (tempData3[(yb*8 + yc)*bm.getWidth() + x] << (7-yc));
					}
				}
			}
		}
		
		baos.reset();
		// Each band becomes a line of 3 command bytes, 2 width bytes, width data bytes and a
		// closing 10.
		for (int i = 0; i < tempData2.length/bm.getWidth(); i++) {
			byte[] command = ByteUtils.hexToBytes("1B2A00");
			baos.write(command, 0, command.length);
			baos.write((byte)bm.getWidth());
			baos.write((byte)(bm.getWidth()>>8));

			byte[] currLine = new byte[bm.getWidth()];
			System.arraycopy(tempData2, i*bm.getWidth(), currLine, 0, currLine.length);
			baos.write(currLine, 0, currLine.length);
			baos.write(10);
		}
		byte[] result2 = baos.toByteArray();
		
		// When both forms are the same length, the column-packed form is returned.
		if (result1.length < result2.length) {
			return result1;
		}
		return result2;
	}
	
	/**
	 * Gets the printer command to print a barcode (type "39" or "128").
	 *
	 * @param value  <ul>
	 * 				   <li>barcodeType</li>
	 *                 <li>barcodeHeight</li>
	 *                 <li>barcodeDataString</li>
	 * 				</ul>
	 * @return  byte array of barcode data
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> value) {
		Logger.debug("[BBDeviceController] [getBarcodeCommand] barcodeData : " + value);
		
		String barcodeDataString = value.get("barcodeDataString");
		String barcodeHeightString = value.get("barcodeHeight");
		String typeString = value.get("barcodeType");
		
		if (barcodeDataString == null || barcodeHeightString == null || typeString == null) {
			return null;
		} else if (barcodeDataString.equals("")) {
			return null;
		}
		
		int barcodeHeight = 0;
		try {
			// Any height that parses as an int is accepted, including zero and negative values.
			// Text that does not parse returns null.
			barcodeHeight = Integer.parseInt(barcodeHeightString);
		} catch (Exception e) {
			return null;
		}
		
		if (typeString.equals("39")) {
			// This opening pattern is the closing pattern with a one-module gap added. The same
			// gap follows every character.
			String barcodeCodeString = "1001011011010";
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				// Any character missing from the table makes the whole call return null. No
				// partial barcode is built.
				if (!BarcodeTables.code39Indices.containsKey(currentChar)) {
					return null;
				}
				int code = (Integer)BarcodeTables.code39Indices.get(currentChar);
				barcodeCodeString += BarcodeTables.code39Patterns[code] + "0";
			}
			barcodeCodeString += "100101101101";
			
			// The pattern has one character per module, and more than 384 modules is refused, the
			// same width limit as images. For Code 128, the start, checksum and stop take 35
			// modules and each character takes 11, so at most 31 characters fit.
			if (barcodeCodeString.length() > 384) {
				return null;
			}
			
			return BluetoothUtils.buildBarcodeCommand(barcodeCodeString, barcodeHeight);
		} else if (typeString.equals("128")) {
			// The checksum starts at 104 to match this start pattern. Each character adds its
			// table index times its 1-based position. For example, a single character with index
			// 33 gives (104 + 33) % 103 = 34.
			String barcodeCodeString = "11010010000";
			int checkSum = 104;

			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128Indices.containsKey(currentChar)) {
					return null;
				}
				int code = (Integer)BarcodeTables.code128Indices.get(currentChar);
				barcodeCodeString += BarcodeTables.code128Patterns[code];
				checkSum += (i+1)*code;
			}
			checkSum = checkSum%103;
			barcodeCodeString += BarcodeTables.code128Patterns[checkSum];
			barcodeCodeString += "1100011101011";
			
			if (barcodeCodeString.length() > 384) {
				return null;
			}

			return BluetoothUtils.buildBarcodeCommand(barcodeCodeString, barcodeHeight);
		} else {
			return null;
		}

	}
	
	/**
	 * Gets the printer command to print text in UTF-16
	 *
	 * @param string  the text string to print
	 * @return  the printer command
	 */
	public static byte[] getUnicodeCommand(String string) {
		Logger.debug("[BBDeviceController] [getUnicodeCommand] s : " + string);
		
		if (string == null) {
			// Null text gives an empty array, not a command with a zero length.
			return new byte[0];
		}
		
		// Each char goes out high byte first. A character outside the basic plane is sent as its
		// two surrogate chars.
		byte[] stringByte = new byte[string.length()*2];
		for (int i = 0; i < string.length(); i++) {
			char currentChar = string.charAt(i);
			stringByte[i*2] = (byte)((currentChar >> 8)&0xFF);
			stringByte[i*2 + 1] = (byte)(currentChar&0xFF);
		}
		
		byte[] result = new byte[stringByte.length+4];
		result[0] = (byte)0x1c;
		result[1] = (byte)0x55;
		// The length counts bytes, not characters, and is sent low byte first in 16 bits. For
		// example, "AB" gives 1C 55 04 00 followed by 4 data bytes.
		result[2] = (byte)(stringByte.length & 0xff);
		result[3] = (byte)((stringByte.length >> 8) & 0xff);
		System.arraycopy(stringByte, 0, result, 4, stringByte.length);
		return result;
	}

	/**
	 * Starts a serial connection to the device.
	 * Requires android.permission.BBPOS.
	 */
	public void startSerial() {
		Logger.debug("[BBDeviceController] [startSerial]");
		Logger.debug("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		if (!hasBBPOSPermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// The mode is set before connecting, so connectByMode can choose the serial path.
			setConnectionMode(ConnectionModeInternal.SERIAL);
			
			connectByMode();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		}
	}

	/**
	 * Stops the serial connection to the device.
	 * Must be called after startSerial().
	 * 
	 */
	public void stopSerial() {
		Logger.debug("[BBDeviceController] [stopSerial]");
		
		if (!hasBBPOSPermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.SERIAL) {
			// The mode returns to NONE even when no Bluetooth controller exists.
			if (btV2Controller != null) {
				btV2Controller.disconnect();
			}
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		}
	}

	/**
	 * Connects to the device through the audio jack.
	 * Requires android.permission.RECORD_AUDIO.
	 * 
	 */
	public void startAudio() {
		Logger.debug("[BBDeviceController] [startAudio]");
		Logger.debug("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		
		if (!hasAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// The mode is set before starting, so a repeated startAudio is rejected even if the
			// start has not finished.
			setConnectionMode(ConnectionModeInternal.AUDIO);

			// The listener and audio manager are created only once and reused on every later
			// start.
			if (audioListener == null) {
				audioListener = new ControllerAdapter(instance);
			}

			if (audioDevice == null) {
				audioDevice = AudioDeviceManager.getInstance(context, audioListener);
			}
			audioDevice.start();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * Disconnect from the selected device. 
	 * Must be called after startAudio().
	 * 
	 */
	public void stopAudio() {
		Logger.debug("[BBDeviceController] [stopAudio]");
		
		if (!hasAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// The session is reset before the audio device is stopped, and the mode returns to
			// NONE only after both steps.
			resetSession();
			audioDevice.stop();
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * Connects to the device over USB.
	 * Requires USB host support.
	 */
	public void startUsb() {
		Logger.debug("[BBDeviceController] [startUsb]");
		Logger.debug("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// The static context must already be set, because it is dereferenced here. USB needs API
		// level 15 or higher and the USB host feature.
		if ((Build.VERSION.SDK_INT < 15) || (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}
		
		if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			// The mode and state are set before connecting, so a second start during the attempt
			// is rejected and stopUsb sees CONNECTING.
			setConnectionMode(ConnectionModeInternal.USB);
			setConnectionState(ConnectionState.CONNECTING);
			
			// Any response bytes left from an earlier session are discarded.
			responseBuffer = new byte[0];

			// Any earlier link is closed before a new one is opened.
			closeConnection();
			connectByMode();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
		}
	}

	/**
	 * Disconnect from the selected device. 
	 * Must be called after startUsb().
	 * 
	 */
	public void stopUsb() {
		Logger.debug("[BBDeviceController] [stopUsb]");
		
		if ((Build.VERSION.SDK_INT < 15) || (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}
		
		if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			// A stop is refused while the connection is still being made. The caller has to wait
			// for the attempt to finish.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				return;
			}
			
			closeConnection();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
		}
	}

	/**
	 * Scans for Bluetooth compatible devices. 
	 * 
	 * @param deviceNamePrefixList  device name prefixes to scan for
	 * @param scanTimeout  scan timeout; negative values are treated as 0
	 */
	public void startBTScan(String[] deviceNamePrefixList, int scanTimeout) {
		Logger.debug("[BBDeviceController] [startScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefixList) + ", scanTimeout : " + scanTimeout);
		
		// The Bluetooth permissions are checked before location. Only the first missing permission
		// is reported.
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		} else if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// A negative timeout is sent as 0. Scanning does not change the connection mode.
			scanBTv2(deviceNamePrefixList, (scanTimeout < 0 ? 0 : scanTimeout));
		
			if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}

}

/*
 * Drives a POS terminal over Bluetooth Low Energy through one shared instance from getInstance:
 * scanLeDevice reports nearby devices to the listener, connect stores the target address, and
 * openDevice starts a GATT connection then polls gattState until the callbacks have found the
 * write and notify characteristics of the fixed service. Incoming notifications are appended to
 * receiveBuffer, and receiveLength is the shared fill count that read, readFrame and doTrade
 * inspect for a complete frame; onReceiveFinished empties it again. Outgoing data is split by
 * write into 16-byte characteristic writes. The quit flag set by close ends the polling loops in
 * openDevice and both response readers.
 */
package com.gardazo.xpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides Bluetooth Low Energy (BLE) data exchange with the POS device.
 */
@SuppressLint("NewApi")
public class BluetoothBle extends BasePosDevice {

	/**
	 * log的tag
	 */
	public static final String TAG = "VPosBluetoothBLE";
	/**
	 * handler中處理的消息類型,數據就緒
	 */
	public static final int MSG_DATA_READY = 1000000002;
	/**
	 * handler中處理的消息類型, 錯誤
	 */
	public static final int MSG_ERROR = 1000000003;
	/**
	 * handler中處理的消息類型,  狀態改變
	 */
	public static final int MSG_STATUS = 1000000004;
	/**
	 * handler中處理的消息類型, toast
	 */
	public static final int MSG_TOAST = 1000000005;
	/**
	 * 彈出警告框的key
	 */
	public static final String KEY_TOAST = "toast";
	/**
	 *  handler中處理的消息類型, 彈出警告框
	 */
	public static final int MSG_ALERT = 1000000006;
	/**
	 * 模式一
	 */
	public static final int MODE_ONE = 1;
	/**
	 * 模式二
	 */
	public static final int MODE_TWO = 2;

	/**
	 * Upper bound on bytes held in receiveBuffer; a notification that would push receiveLength
	 * past it is dropped whole rather than truncated.
	 */
	private static final int MAX_BUFFER_SIZE = 10 * 1024;
	/**
	 * Largest chunk that write sends per characteristic write; a 40-byte message goes out as 16,
	 * 16, then 8 bytes.
	 */
	private static final int BLOCK_SIZE = 16;
	/**
	 * 更新UI
	 */
	public static final String ACTION_NOTIFY_UI = "NOTIFY_UI";
	/**
	 * 接收到信息action
	 */
	public static final String ACTION_INCOMING_MSG = "INCOMING_MSG";
	/**
	 * 外出信息action
	 */
	public static final String ACTION_OUTGOING_MSG = "OUTGOING_MSG";
	/**
	 * 警告信息action
	 */
	public static final String ACTION_ALERT_MSG = "ALERT_MSG";
	/**
	 * 设备地址
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 *  设备连接断开地址
	 */
	public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";
	/**
	 * handler中處理的消息類型, 連接
	 */
	public static final int MSG_CONNECTED = 1000000001;
	/**
	 * Interface of QPOSService.
	 */
	private QPOSService posService;

	/**
	 * Created lazily by getInstance and reset to null by clearInstance, so the next getInstance
	 * builds a fresh object.
	 */
	private static BluetoothBle instance = null;

	/**
	 * Connect state of device connection.
	 */
	private static boolean connected = false;

	/**
	 * Context of the activity using this device.
	 */
	private Context mContext;

	/**
	 * Blutooth Adapter.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Blutooth SocketList.
	 */
	private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();


	/**
	 * Blutooth Write Characteristic.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;

	/**
	 * Blutooth Gatt Connection manager.
	 */
	private BluetoothManager bluetoothManager;

	/**
	 * Blutooth Gatt Operation.
	 */
	private BluetoothGatt bluetoothGatt;


	/**
	 * Target set by connect; empty means no device is chosen, which makes openDevice return false
	 * and disconnectOnce skip the GATT teardown.
	 */
	private String deviceAddress = "";

	/**
	 * Whether the last characteristic write was accepted; readUpdateResponse returns at once
	 * without it, and readNormalResponse needs either it or the receiver flag.
	 */
	private boolean isWriting = false;

	private Object lock = new Object();

	private boolean androidMode = true;

	/**
	 * Address of the last connectGatt call; connectTo reuses bluetoothGatt only when asked for
	 * this same address, and disconnectBLE clears it so the next attempt creates a new connection.
	 */
	private String lastAddress = "";
	/**
	 * 服务
	 */
	private String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	/**
	 * 写
	 */
	private String writeUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	/**
	 * 读通知
	 */
	private String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";

	/**
	 * Re-entry guard for disconnectOnce, set only for the duration of one teardown.
	 */
	private boolean disconnecting = false;

	private boolean addressNull = false;

	/**
	 *  设备扫描
	 */
	private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();

	/**
	 * 扫描时间
	 */
	private Runnable runnable = new Runnable() {
		// Posted by scanLeDevice for the timeout; when it fires the scan is stopped and the
		// listener is told that scanning finished.
		@Override
		public void run() {
			bluetoothAdapter.stopLeScan(leScanCallback);
			posService.onRequestDeviceScanFinished();
		}
	};
	/**
	 * 扫描到设备的回调
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int arg1, byte[] recordArg) {
			// Scan results can repeat for the same device, so only the first sighting is stored
			// and reported.
			if (!scannedDevices.contains(device)) {
				scannedDevices.add(device);
				posService.onDeviceFound(device);
			}
		}
	};
	/**
	 *  GATT连接
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The state becomes connected only after discovery locates the characteristics,
				// so openDevice keeps waiting at this point.
				gattState = GattState.ACTION_GATT_CONNECTING;
				bluetoothGatt.discoverServices();
				Log.i(TAG, "Connected to GATT server.");
			} else if (newState == 0) {
				gattState = GattState.ACTION_GATT_DISCONNECTED;
				posListener.onRequestQposDisconnected();
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("AAAAA", "onServicesDiscovered");
				boolean flag_write = false;
				boolean flag_notify = false;
				for (BluetoothGattService gattService : bluetoothGatt.getServices()) {
					String service_uuid = gattService.getUuid().toString();

					// Only the service matching serviceUuid is inspected; the loop breaks after
					// it, so any later service with the same UUID is ignored.
					if (service_uuid.equals(serviceUuid)) {
						Log.i("AAAAA", "service_uuid");
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService
								.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							if (gattCharacteristic.getUuid().toString()
									.equals(writeUuid)) {
								Log.i("AAAAA", "write_uuid");
								writeCharacteristic = gattCharacteristic;
								flag_write = true;
							}
							if (gattCharacteristic.getUuid().toString()
									.equals(notifyUuid)) {
								Log.i("AAAAA", "notify_uuid");
								// Enables local delivery of notifications from this
								// characteristic, which is what routes device data into
								// onCharacteristicChanged.
								bluetoothGatt.setCharacteristicNotification(
										gattCharacteristic, true);
								flag_notify = true;
							}
						}
						break;
					}
				}
				// If either characteristic is missing the state stays ACTION_GATT_CONNECTING, so
				// openDevice keeps polling until quit or its count limit.
				if(flag_notify && flag_write) {
					gattState = GattState.ACTION_GATT_CONNECTED;
				}
			} else {
				Log.w("VPosBluetoothBLE", "onServicesDiscovered received: " + status);
				// A failed discovery ends the wait in openDevice with connected false, after which
				// it tears the link down.
				gattState = GattState.ACTION_GATT_CONNECTFAIL;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] buf = characteristic.getValue();
			int len = buf.length;
			// Example: with 10230 bytes held, a 20-byte packet would reach 10250, above 10240, so
			// it is discarded and receiveLength stays unchanged.
			if (receiveLength + len <= MAX_BUFFER_SIZE) {
				System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
			} else {
				return;
			}

			receiveLength += len;
			byte[] temp = new byte[len];
			System.arraycopy(buf, 0, temp, 0, len);
			Logger.debug("MESSAGE_READ>>" + len + ", "+ByteUtils.byteArray2Hex(temp));

			// In receiver mode each notification triggers a parse attempt; quit is cleared first
			// so the quit check in readFrame does not blank the frame.
			if (isReceiver()) {
				setQuitRequested(false);
				doTrade();
			}
		}
	};
	/**
	 * 正在连接
	 */
	private boolean connecting = false;
	/**
	 *  ble状态
	 */
	private volatile GattState gattState = GattState.NONE;

	/**
	 * Connection progress written by the GATT callbacks, connectTo, openDevice and disconnectBLE;
	 * only ACTION_GATT_CONNECTED counts as usable for reads.
	 */
	private enum GattState {
		NONE,ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, EXTRA_DATA, ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTFAIL
	}
	/**
	 * 接收缓存
	 */
	private byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
	/**
	 * 接收缓存大小
	 */
	private volatile int receiveLength = 0;
	/**
	 * 需要接收的大小
	 */
	private int expectedLength = 0;
	/**
	 * 最后接收数据长度
	 */
	private int lastLength = 0;
	/**
	 * 读取到的报文
	 */
	private byte[] emptyBytes = new byte[0];

	/**
	 * 是否打开接收
	 */
	private boolean openReceiver = false;

	public boolean stateFlag = false;

	private Handler mHandler = new Handler();

	/**
	 * Handles one received frame in receiver mode: takes it from readFrame, decodes mode, amount
	 * and POS id, hands them to the listener, and calls onReceiveFinished on every exit path, so
	 * the buffered bytes are dropped whether or not a frame was decoded.
	 */
	private void doTrade(){
		//解析报文
		/**
		 * 1.获取接收到的指令
		 * 2.解析响应
		 * 3.读取模式
		 * 4.标志位重置
		 */

		byte[] b = readFrame();

		if (b == null) {
			Logger.debug("没有连接");
			onReceiveFinished();
			return;
		}

		if (b.length == 0) {
			Logger.debug("b.length == 0");
			onReceiveFinished();
			return;
		}

		if (b.length == 1) {
			Logger.debug("b.length ==1");
			onReceiveFinished();
			return;
		}

		// The receiver is switched off while parsing, so notifications arriving meanwhile do not
		// re-enter doTrade. It is switched back on, with the buffer reset, once the frame has
		// been handled, whether or not it parsed.
		setReceiver2(false);
		Logger.trace("doTrade()setReceiver2(false);");

		// Reset so the next readFrame recomputes them from an empty buffer.
		expectedLength = 0;
		lastLength = 0;

		PosResponse response = parseResponse(b);
		if (response == null || response.isEmpty()) {
			onReceiveFinished();
			setReceiver2(true);
			return;
		}
		int mod;
		String amount;
		String posid;
		try {
			// Offsets read here: mode at 2, amount length at 3, amount text from 4, the POS id
			// length right after the amount, then the POS id rendered as hex. Example: amount
			// length 3 puts the amount at 4 to 6, the id length at 7 and the id from 8.
			mod = ByteUtils.byteArrayToInt(response.subArray(2, 1));
			int amountLen = ByteUtils.byteArrayToInt(response.subArray(3, 1));
			if (amountLen < 0) {
				Logger.debug("invalid amount length: " + amountLen);
				onReceiveFinished();
				setReceiver2(true);
				return;
			}
			amount = new String(response.subArray(4, amountLen));
			int posidLen = ByteUtils.byteArrayToInt(response.subArray(4 + amountLen, 1));
			if (posidLen < 0) {
				Logger.debug("invalid posid length: " + posidLen);
				onReceiveFinished();
				setReceiver2(true);
				return;
			}
			posid = ByteUtils.byteArray2Hex(response.subArray(4 + amountLen + 1, posidLen));
		} catch (RuntimeException e) {
			Logger.debug("malformed frame: " + e.toString());
			onReceiveFinished();
			setReceiver2(true);
			return;
		}
		Logger.debug("mod:"+mod);
		if (posListener != null) {
			posListener.onGetPosComm(mod, amount, posid);
		}

		Logger.debug("MESSAGE_READ:" + ByteUtils.byteArray2Hex(b));
		onReceiveFinished();
		setReceiver2(true);

	}

	/**
	 * Default constructor. *CAUTION* User should use getInstance() instead
	 * this**
	 */
	@SuppressLint("NewApi")
	private BluetoothBle() {
	}

	protected void clearInstance() {
		instance = null;
	}

	/**
	 * Always true; link state is tracked through gattState and connected instead.
	 */
	@Override
	protected boolean checkConnection(){
		return true;
	}
	@Override
	protected String getAddress() {
		return this.deviceAddress;
	}

	@SuppressLint("NewApi")
	protected void disconnectBLE(){
		
		// Nothing to tear down until scanLeDevice or openDevice has fetched the adapter and a GATT
		// object exists.
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Cleared so connectTo will not try to reuse the closed GATT object on the next attempt.
		lastAddress = ""; 
		bluetoothGatt.disconnect();
		// The GATT client is released and the field nulled, so connectTo must create a new one
		// afterwards.
		closeGatt();
		gattState = GattState.ACTION_GATT_DISCONNECTED;
	}

	protected void closeGatt(){
		if (bluetoothGatt != null) {
	        bluetoothGatt.close();
	        bluetoothGatt = null;
	    }
	}

	private void disconnectOnce(){
		if(disconnecting){
			return;
		}
		disconnecting = true;
		if(deviceAddress != null  && !"".equals(deviceAddress)){
			disconnectBLE();
		}
		disconnecting = false;
	}
	@Override
	protected void onDeviceAddress(String currentAddress){
		disconnectOnce();
	}
	@Override
	protected void connect(String blueToothAddress){
		Logger.debug("[VPosBluetooth_2mode--]"+blueToothAddress);
		// A non-empty address is only stored; the connection itself starts later in openDevice.
		if (blueToothAddress != null && !"".equals(blueToothAddress)) {
			Logger.info("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
			deviceAddress = blueToothAddress;
		} else{
			// A null or empty address ends any session: quit is raised, connected cleared and GATT
			// torn down before the address is blanked, since disconnectOnce tests the old address.
			addressNull = true;
			Logger.info("[VPosBluetooth_2mode--]------address is null");
			close();
			connected = false;
			disconnectOnce();
			deviceAddress = "";
		}
	}
	/**
	 * Starts or stops scanning for BLE devices; the scan stops by itself after
	 * the timeout in seconds.
	 */

	@SuppressLint("NewApi")
	protected void scanLeDevice(final boolean enable, int timeout){
		mContext = getContext();
		posService = posListener;
		if(bluetoothManager == null){
			bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter != null){
			if (enable) {
				// timeout is in seconds, so 10 schedules the stop 10000 ms later; the stop is
				// posted before scanning starts.
				mHandler.postDelayed(runnable, timeout * 1000);
				bluetoothAdapter.startLeScan(leScanCallback);
			} else {
				// Removing the pending stop keeps an earlier timer from ending a later scan.
				mHandler.removeCallbacks(runnable);
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}
	}
	protected List<BluetoothDevice> getScannedDevices() {
		return scannedDevices != null ? scannedDevices : null;
	}
	@SuppressLint("NewApi")
	public boolean connectTo(String address) {
		// bluetoothAdapter is set only by scanLeDevice or openDevice, so calling this before
		// either fails.
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (lastAddress != null && address.equals(lastAddress)
				&& bluetoothGatt != null) {
			Log.d(TAG,
					"Trying to use an existing mBluetoothGatt for connection.");
			// Reconnects on the existing client; success is recorded as connected straight away,
			// without a new discovery.
			if (bluetoothGatt.connect()) {
				gattState = GattState.ACTION_GATT_CONNECTED;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// autoConnect true lets the stack connect when the device becomes available; progress then
		// arrives through gattCallback.
		bluetoothGatt = device.connectGatt(mContext, true,
				gattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		lastAddress = address;
		gattState = GattState.ACTION_GATT_CONNECTING;

		return true;
	}
	@SuppressLint("NewApi")
	private List<BluetoothGattService> getGattServices() {
		if (bluetoothGatt == null){
			return null;
		}
		return bluetoothGatt.getServices();
	}
	/**
	 * Returns the shared instance, creating it on first use or after clearInstance.
	 */
	protected static BluetoothBle getInstance() {
		if (instance == null) {
			instance = new BluetoothBle();
		}
		return instance;
	}

	/**
	 * Open the BLE device
	 */
	@Override
	public boolean openDevice(){
		// Marks an attempt in progress; it is reset on the disabled, no-address and failed paths,
		// and a successful open leaves it set.
		connecting = true;
		if (getContext() == null) {
			return false;
		}

		mContext = getContext();
		posService = posListener;

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		
		if (bluetoothAdapter == null) {
			return false;
		}
		// Bluetooth must be switched on; the default adapter is checked for this.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			connecting = false;
			return false;
		}
		if (deviceAddress == null || "".equals(deviceAddress)) {
			connecting = false;
			return false;
		}
		// Already connected with both characteristics found, so no new attempt is made.
		if (gattState == GattState.ACTION_GATT_CONNECTED){
			connecting = false;
			connected = true;
			return true;
		}
		// Clears any quit left from an earlier close, which would otherwise end the wait loop at
		// once.
		setQuitRequested(false);
		connectTo(deviceAddress);
		// Set after connectTo as well, so a false return from connectTo still leaves the loop
		// waiting for a callback, quit or the count limit.
		gattState = GattState.ACTION_GATT_CONNECTING;
		int count = 0;
		// Polls in 1 ms sleeps; 20000 passes give a limit of roughly 20 seconds or more, since
		// each sleep lasts at least 1 ms.
		while (true) {
			if (gattState != GattState.NONE) {
				Logger.info("!!!!!!!!BlutoothBLEStatus.NOCONNECT");
				if (gattState == GattState.ACTION_GATT_CONNECTED) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connected = true;
					break;
				} else if (gattState == GattState.ACTION_GATT_CONNECTFAIL) {
					Logger.debug("open false");
					connected = false;
					break;
				}
			}

			if (isQuitRequested()){
				connected = false;
				break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (count++ >= 20000) {
				connected = false;
				break;
			}
		}

		// A failed attempt tears down the half-open GATT connection, so the next openDevice
		// creates a new one.
		if (!connected)
			disconnectOnce();
		if(!connected)
			connecting = false;
		return connected;
	}
	protected boolean isGattConnected() {
		return (gattState == GattState.ACTION_GATT_CONNECTED);
	}
	protected boolean isAndroidMode() {
		return androidMode;
	}
	protected void setAndroidMode(boolean is) {
		androidMode = is;
	}

	@Override
	public void close() {
		Logger.info("[VPosBluetooth_ble] close()");
		// The quit flag ends the waits in openDevice and both response readers; GATT itself stays
		// up until disconnectOnce or destroy.
		setQuitRequested(true);

		if (connected) {
			synchronized (lock) {
				connected = false;
			}
		}
	}
	protected void onStart() {
	}

	@Override
	protected void onReceiveFinished() {
		// Zeroing the first four bytes removes the old header, so a stale 'M' or 'D' byte cannot
		// be matched against the next frame.
		receiveLength = 0;
		for (int i = 0; i < 4; i++) {
			receiveBuffer[i] = 0;
		}
	}

	/**
	 * Picks the framing by isUpgrading; any exception becomes an empty array, which callers get
	 * for timeout, quit or bad data alike.
	 */
	@Override
	public byte[] read(){
		byte[] response = new byte[] {};
		try {
			if(isUpgrading()){
				Logger.debug("Read:readUpdateResponse");
				response = readUpdateResponse();
			}else{
				response = readNormalResponse();
			}
		} catch (Exception e) {
			response = new byte[] {};
		}
		return response;

	}
	/**
	 * Blocks until a full upgrade frame arrives: 'D' and 'P' first, a length in bytes 4 and 5 as
	 * decoded by ByteUtils.byteArrayToInt, and 12 bytes of framing in all. Example: a decoded
	 * length of 20 waits for exactly 32 bytes.
	 */
	private byte[] readUpdateResponse() {
		byte[] response = new byte[] {};
		try {

			if(!isWriting) {
				Logger.debug("Read:!isWrite");
				return response;
			}
			int needReadLen = 0;
			byte[] lens = new byte[2];
			while (isGattConnected()) {
				if (isQuitRequested()) {
					return new byte[]{};
				}

				if (receiveLength >= 6) {
					if (receiveBuffer[0] != 'D') {
						Logger.debug("head[0] != 'D'");
						return new byte[]{};
					}
					if (receiveBuffer[1] != 'P') {
						Logger.debug("head[1] != 'P'");
						return new byte[]{};
					}

					int j = 4;
					for (int i = 0; i < lens.length; i++) {
						if (isQuitRequested()) {
							Logger.debug("超时超时超时超时超时6");
							return new byte[]{};
						}
						lens[i] = receiveBuffer[j++];
					}

					needReadLen = ByteUtils.byteArrayToInt(lens);
				}
				// needReadLen of 0 lets a body-less 12-byte frame through; otherwise at least 13
				// bytes must be present and the count must match exactly.
				if ((receiveLength >= 13 || needReadLen == 0) && receiveLength == needReadLen + 12) {
					response = new byte[needReadLen + 12];
					System.arraycopy(receiveBuffer, 0, response, 0,
							needReadLen + 12);
					Logger.debug("Read: " + ByteUtils.byteArray2Hex(response));

					// The byte at index 11 must equal the XOR of every other byte in the frame; a
					// mismatch returns an empty array.
					byte crcValue = 0;

					for (int i = 0; i < response.length; i++) {
						if(i == 11){
							continue;
						}
						crcValue ^= response[i];
					}
					Logger.debug("crc: " + crcValue +", check: "+ response[11]);
					if (crcValue != response[11]) {
						Logger.debug("-------crc error------------- " + crcValue);
						return new byte[]{};
					}
					return response;
				}
			}
			Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
			return response;
		} catch (Exception e) {
			Logger.trace("Read:" + e.toString());
			response = new byte[] {};
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Blocks for a normal frame: 'M', a body length in bytes 1 and 2, and 4 bytes of framing.
	 * Example: bytes 1 and 2 of 0x00 and 0xC8 read as 0 and -56; -56 plus 256 gives 200, so 204
	 * bytes are awaited.
	 */
	private byte[] readNormalResponse() {
		byte[] response = new byte[] {};
		try {
			if(!isReceiver() && !isWriting){
				Logger.trace("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + isWriting);
				return response;
			}
			int lastLength = 0;
			while (true) {
				if (!isGattConnected()) {
					Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[]{};
				}

				int len = receiveLength;
				if (len > 0 && len != lastLength) {
					byte[] prbuf = new byte[len];
					System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
				}
				lastLength = len;

				if (len > 3) {
					if (receiveBuffer[0] == 'M') {
						int needReadLen = receiveBuffer[2];
						if (needReadLen < 0) {
							needReadLen += 256;
						}
						needReadLen += receiveBuffer[1] * 256;
						needReadLen += 4;
						if (needReadLen == len) {
							response = new byte[len];
							System.arraycopy(receiveBuffer, 0, response, 0,
									len);
							break;
						} else {
							// More bytes than the header announces means the buffer no longer
							// holds a single frame, so the loop ends with an empty response.
							if (needReadLen < len) {
								break;
							}
						}
					} else {
						// A first byte other than 'M' ends the wait with an empty response.
						break;
					}
				}

				// Quit is checked only while the frame is incomplete, so close ends a wait for
				// data that never comes.
				if (isQuitRequested()) {
					Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
					return new byte[]{};
				}
			}
			Logger.info("Read:" + ByteUtils.byteArray2Hex(response));
		} catch (Exception e) {
			response = new byte[] {};
			e.printStackTrace();
		}
		return response;
	}
	/**
	 * A single non-blocking pass. It returns null when GATT is not connected, one byte on overrun,
	 * and otherwise emptyBytes, which holds the frame completed in this pass or nothing.
	 */
	private byte[] readFrame() {
		try {
			// Reset on each pass so a frame from an earlier call is never returned again.
			emptyBytes = new byte[0];
			if (!isGattConnected()) {
				Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			int len = receiveLength;
			if (len > 0 && len != lastLength) {
				byte[] prbuf = new byte[len];
				System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
			}
			lastLength = len;
			if (len > 3) {
				if (receiveBuffer[0] == 'M') {
					// Same length rule as readNormalResponse, kept in expectedLength so doTrade
					// can reset it.
					expectedLength = receiveBuffer[2];
					if (expectedLength < 0) {
						expectedLength += 256;
					}
					expectedLength += receiveBuffer[1] * 256;
					expectedLength += 4;
					if (expectedLength == len) {
						emptyBytes = new byte[len];
						System.arraycopy(receiveBuffer, 0, emptyBytes, 0, len);
					} else if (expectedLength < len) {
						return new byte[1];
					}
				} else {
					return emptyBytes;
				}
			}


			// A quit request discards even a frame completed in this pass.
			if (isQuitRequested()) {
				Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
				emptyBytes = new byte[]{};
			}
		} catch (Exception e) {
			emptyBytes = new byte[] {};
			e.printStackTrace();
		}
		return emptyBytes;
	}
	@Override
	public void write(byte[] msgArr) {
		// The receiver is off while sending, so notifications do not trigger doTrade; write mode
		// stays false unless the last block is accepted.
		setReceiver2(false);
		setWriteMode(false);
		Logger.trace("Write:"+ByteUtils.byteArray2Hex(msgArr));


		boolean isWrite = false;
		int len = msgArr.length;
		// Empty messages and those above 1024 bytes are not sent at all.
		if (len == 0 || len > 1024) {
			return;
		}
		// Example: 40 bytes gives times 2, two full blocks from offsets 0 and 16, then an 8-byte
		// tail from 32; a 32-byte message has no tail.
		int times = len / BLOCK_SIZE;

		int index = 0;
		while (times-- != 0) {
			byte[] buff = new byte[BLOCK_SIZE];
			System.arraycopy(msgArr, index, buff, 0, BLOCK_SIZE);
			isWrite = writeHex(ByteUtils.byteArray2Hex(buff));
			if (!isWrite) {
				setWriteMode(false);
				return;
			}
			len -= BLOCK_SIZE;
			index += BLOCK_SIZE;

			try {
				// Gap between writes sent without response, giving the link time to deliver each
				// block.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (len != 0) {
			byte[] buff = new byte[len];
			System.arraycopy(msgArr, index, buff, 0, len);
			isWrite = writeHex(ByteUtils.byteArray2Hex(buff));
		}
		setWriteMode(isWrite);
		return;
	}

	/**
	 * Clears receiveBuffer before each block, so only the reply to the latest block is collected;
	 * isWriting then tells the readers whether this write was queued.
	 */
	private boolean writeHex(String message) {
		onReceiveFinished();
		isWriting = false;
		if (message.length() > 0) {
			bluetoothGatt.setCharacteristicNotification(writeCharacteristic,
					true);
			byte[] value = ByteUtils.hexStringToBytes(message);
			writeCharacteristic.setValue(value);
			writeCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			boolean written = bluetoothGatt.writeCharacteristic(writeCharacteristic);
			isWriting = written;
		}
		return isWriting;
	}

	@Override
	protected void destroy() {
		// Raises quit first so waiting loops stop, then releases the GATT connection.
		this.close();
		disconnectOnce();
	}

	@Override
	protected Set<BluetoothSocket> getConnectedSocketList(){
		return connectedSockets;
	}

	@Override
	protected void setOpenReceiver(boolean flag) {
		openReceiver = flag;
	}
}

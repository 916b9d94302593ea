/*
 * Drives a TTY serial device through TtyDevice for JavaScript callers, with calls made in order:
 * open, then init, then readData or sendData, then close. open picks the device path from the SDK
 * level and replaces any device already open. The read, send, init and close methods each throw if
 * mTtyDevice is missing or not opened. readData polls a non-blocking read until it gets bytes,
 * hits an error, or passes the timeout plus a 20 ms margin.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

/**
 * 串口
 */
public class SerialPortBinder extends BaseService{

	/**
	 * One readData call returns at most this many bytes; longer input needs repeated calls.
	 */
	private static final int READ_BUF_LENGTH = 1024;
	private static final String TTY_DEV = "/dev/ttyGS1";	// the dev id of serial port
	private static final String TTY_DEV_P2000L = "/dev/ttyGS0";	// the dev id of serial port

	/**
	 * This is null until the first open. After close the object is kept, and the other methods
	 * rely on isOpened() to reject it.
	 */
	private TtyDevice mTtyDevice;

	/**
	 * No device is opened here; the SDK level logged here is what open uses to choose the device
	 * path.
	 */
	public SerialPortBinder(Context context) {
		androidContext = context;

		LogUtil.se(getClass(), "安卓sdk版本 " + Build.VERSION.SDK_INT);
		LogUtil.se(getClass(), "android sdk version " + Build.VERSION.SDK_INT);


	}

	/**
	 * 关闭串口，如果没有打开串口就抛出异常
	 *
	 * @return boolean
	 */
	@JavascriptInterface
	public boolean close() throws Exception {
		LogUtil.si(getClass(), "close");

		if (mTtyDevice == null || !mTtyDevice.isOpened()) {
			LogUtil.si(getClass(), "not opened");
			throw new Exception("Unopened serial port");
		}

		// Any nonzero result from ttyClose is treated as failure and raised as an exception rather
		// than returned as false.
		int ret = mTtyDevice.ttyClose();
		if (ret != 0) {
			LogUtil.si(getClass(), "init error: " + ret);
			throw new Exception("Serial port closure failed");
		}

		return true;
	}

	/**
	 * 串口初始化，如果没有打开串口就抛出异常
	 *
	 * @param botratebyte
	 * @param dataBits
	 * @param parity
	 * @param StopBits
	 * @param ifUsb
	 * @return boolean
	 */
	@JavascriptInterface
	public boolean init(int botratebyte, byte dataBits, byte parity, byte StopBits, boolean ifUsb) throws Exception {

		LogUtil.si(getClass(), "init");
		if (mTtyDevice == null || !mTtyDevice.isOpened()) {
			LogUtil.si(getClass(), "init error, not opened");
			throw new Exception("Init failed,Unopened serial port");
		}

		int ret;

		// In USB mode the baud rate, data bits, parity and stop bits are all ignored.
		if (ifUsb) {
			ret = mTtyDevice.ttyUsbInit(true);
			if (ret != 0) {
				LogUtil.si(getClass(), "open2 error: " + ret);
				throw new Exception("ttyUsbInit failed " + ret);
			}
		} else {
			// The call passes stop bits before parity, the reverse of this method's parameter
			// order.
			ret = mTtyDevice.ttyInit(botratebyte, dataBits, StopBits, parity);
			if (ret != 0) {
				LogUtil.si(getClass(), "init error: " + ret);
				throw new Exception("ttyInit failed " + ret);
			}
		}

		return true;
	}

	/**
	 * 打开串口，打开失败就抛出异常
	 *
	 * @return boolean
	 */
	@JavascriptInterface
	public boolean open() throws Exception {
		// Re-opening closes the current device first and ignores that close result.
		if (mTtyDevice != null && mTtyDevice.isOpened()) {
			mTtyDevice.ttyClose();
		}
		// SDK levels below 22 use ttyGS1; level 22 and above use ttyGS0.
		if (Build.VERSION.SDK_INT < 22) {
			LogUtil.se(getClass(), TTY_DEV + "串口");
			LogUtil.se(getClass(), TTY_DEV + " port");
			mTtyDevice = new TtyDevice(TTY_DEV);
		} else {
			LogUtil.se(getClass(), TTY_DEV_P2000L + "串口");
			LogUtil.se(getClass(), TTY_DEV_P2000L + " port");
			mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
		}

		// open tty, flags O_RDWR | O_APPEND
		int ret = mTtyDevice.ttyOpen(1026);
		// Only a negative result counts as failure; zero or positive values are accepted.
		if (ret < 0) {
			LogUtil.si(getClass(), "open1 error: " + ret);
			throw new Exception("ttyOpen failed " + ret);
		}

		return true;
	}

	/**
	 * 读数据，没有数据并且超出设定时间就抛出异常
	 *
	 * @param timeout 超时时间 毫秒
	 * @return byte[]
	 */
	@JavascriptInterface
	public byte[] readData(int timeout) throws Exception {
		LogUtil.si(getClass(), "readData ");

		validateMinNumber(timeout, "timeout", 0);

		if (mTtyDevice == null || !mTtyDevice.isOpened()) {
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}

		LogUtil.si(getClass(), "timeout:" + timeout);
		long beginTime = System.currentTimeMillis();

		byte[] readRetData, readBuf = new byte[READ_BUF_LENGTH];
		int readRet;
		do {
			// The timeout is checked before each read, so even a timeout of 0 still allows reads
			// during the first 20 ms or so.
			if (isTimeout(beginTime, timeout)) {
				throw new Exception("A serial port timeout");
			}

			// read non-blocking, timeout loop wait
			readRet = mTtyDevice.ttyRead(readBuf);

			LogUtil.si(getClass(), "readRet:" + readRet);

			if (readRet > 0) {
				LogUtil.si(getClass(), "read ok:" + readRet);

				// Only the bytes actually read are copied; for example, a 7-byte read yields a
				// 7-byte array.
				readRetData = new byte[readRet];
				System.arraycopy(readBuf, 0, readRetData, 0, readRet);

				return readRetData;
			}
		} while (readRet != -1);

		throw new Exception("ttyReadBlock error " + readRet);
	}

	/**
	 * 打开串口以后发送数据
	 *
	 * @param data
	 * @return boolean
	 */
	@JavascriptInterface
	public boolean sendData(byte[] data) throws Exception {
		LogUtil.si(getClass(), "sendData");

		validateNull(data, "data");

		if(mTtyDevice == null || !mTtyDevice.isOpened()) {
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}


		if(!mTtyDevice.isOpened() || data == null) {
			LogUtil.si(getClass(), "not opened or" + " data null");
			throw new Exception("The serial port sends the data exception not opened or data null");
		}

		int writeRet = mTtyDevice.ttyWrite(data);
		// A partial write is an error: for example, 6 bytes written out of 10 throws.
		if(writeRet != data.length) {
			LogUtil.si(getClass(), "sendData error:" + writeRet);
			throw new Exception("The serial port sends the data exception " + writeRet);
		} else {
			LogUtil.si(getClass(), "sendData:" + BCDHelper.bcdToString(data, 0, data.length));
		}
		return true;
	}

	/**
	 * 检查是否超时
	 *
	 * @param beginTime 开始时间
	 * @param timeout 超时时间
	 * @return boolean
	 */
	private boolean isTimeout(long beginTime, int timeout) {
		LogUtil.si(getClass(), "isTimeout: beginTime = " + beginTime +" timeout = " + timeout );

		// Example: with timeout 1000, this becomes true once more than 1020 ms have passed since
		// beginTime.
		return timeout >= 0 && (System.currentTimeMillis() - beginTime) > (timeout+20);
	}

}

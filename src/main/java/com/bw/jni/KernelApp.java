/*
 * Eagerly created singleton that joins a KernelFun implementation to a KernelDispatcher and holds
 * both the transaction parameters and the latest record of card data. initParams stores the
 * StartKernel parameters and passes them to the dispatcher; startTrans later queues those same
 * parameters, so initParams must come first. setPiccData supplies the record that the getTlvData
 * and getTlvDataByte methods look up tags in.
 */
package com.bw.jni;

import android.util.Log;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.BytesUtil;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;

public class KernelApp {

	private static final String TAG = "com.tormerix.fun.KernelApp";
	private static KernelApp mKernelApp = new KernelApp();
	private KernelDataRecord mDataRecord = null;
	private IKernelFun mFun;
	private KernelDispatcher dispatcher;
	private StartKernel kernel;

	private KernelApp() {
		mFun = new KernelFun();//新建IKernelFun实例对象
		// The dispatcher is given this same mFun, so a view set through setKernelView lands on the
		// object the dispatcher was built with.
		dispatcher = new KernelDispatcher(this.mFun);//新建KernelDispatcher的实例对象，并吧mFun作为参数传入
	}
	public static KernelApp getKernelApp(){
		return mKernelApp;
	}

	public void setKernelView(IKernelView mView) {
		mFun.setKernelView(mView);
	}

	public void start() {
		// Runs quit() first, clearing the kernel and quitting the dispatcher before starting it
		// again.
		this.quit();
		Log.e(TAG, "dispatcher \ufffd\ufffd\ufffd\ufffd");
		dispatcher.start();
	}

	public void clear() {
		mFun.KernelClear();
	}

	public void quit() {
		this.clear();
		dispatcher.quit();
	}

	public String callbackProcessEntryPoint(int pintype, byte[] piData,
			int piLen) {
		return dispatcher.CallbackProcessKernel(pintype, piData, piLen);
	}

	public int cleanKernel() {
		return 0;
	}

	public void initParams(StartKernel mKernel) {
		this.kernel = mKernel;
		dispatcher.initParams(this.kernel);
	}

	public void startTrans() {
		try {
			Log.e(TAG, "startTrans mQueue.put ");
			// If the thread is interrupted while queueing, the exception is printed and the
			// transaction is not queued.
			dispatcher.mQueue.put(this.kernel);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setPiccData(KernelDataRecord data) {
		this.mDataRecord = data;
	}

	public String getTlvData(String tlv) {
		// Unlike getTlvDataByte, this does not catch exceptions, so calling it before setPiccData
		// fails with NullPointerException.
		return mDataRecord.getDataTlv(tlv);
	}

	public String getTlvData(int tlv) {
		// The tag is formatted without padding and in lower case, e.g. 0x9F26 becomes "9f26".
		return mDataRecord.getDataTlv(Integer.toHexString(tlv));
	}

	public byte[] getTlvDataByte(String tlv) {
		// Logs only whether a record has been set.
		LogUtil.se(getClass(), mDataRecord == null ? "mDataRecord为null" : "mDataRecord不为null");
		String tmp;
		byte[] result = null;
		// Any exception in the lookup, including a missing record, gives null, as does a tag with
		// no value.
		try {
			tmp = mDataRecord.getDataTlv(tlv);
		} catch (Exception e) {
			return result;
		}
		LogUtil.si(getClass(), "tmp = " + tmp);
		if (tmp != null) {
			// The returned text is converted to bytes by BCDHelper.stringToBcd, which is given the
			// text's full length.
			result = BCDHelper.stringToBcd(tmp, tmp.length());
		}
		return result;
	}

	public byte[] getTlvDataByte(int tlv) {
		LogUtil.se(getClass(), mDataRecord == null ? "mDataRecord为null" : "mDataRecord不为null");
		LogUtil.se(getClass(), Integer.toHexString(tlv) == null ? "Integer.toHexString(tlv)为null"
				: "Integer.toHexString(tlv)不为null " + Integer.toHexString(tlv));
		String tmp;
		byte[] result = null;
		try {
			tmp = mDataRecord.getDataTlv(Integer.toHexString(tlv));

		} catch (Exception e) {
			return result;
		}
		LogUtil.si(getClass(), "tmp = " + tmp);
		if (tmp != null) {
			result = BCDHelper.stringToBcd(tmp, tmp.length());
		}
		return result;
	}

	public byte[] getTlvDataByte(short tlv) {
		// The short tag is turned into bytes and then into lookup text through BytesUtil and
		// BCDHelper, before the same guarded lookup as the other overloads.
		byte[] tlvdata = BytesUtil.shortToBytes(tlv);
		String tlvs = BCDHelper.bcdToString(tlvdata, 0, tlvdata.length);
		String tmp;
		byte[] result = null;
		LogUtil.se(getClass(), mDataRecord == null ? "mDataRecord为null" : "mDataRecord不为null");
		LogUtil.se(getClass(), "tlvs == " + tlvs);
		try {
			tmp = mDataRecord.getDataTlv(tlvs);
		} catch (Exception e) {
			return result;
		}
		LogUtil.si(getClass(), "tmp = " + tmp);
		if (tmp != null) {
			result = BCDHelper.stringToBcd(tmp, tmp.length());
		}
		return result;
	}

}

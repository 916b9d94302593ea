/*
 * Handles one barcode-result broadcast and forwards it to a remote callback: it reads the "code"
 * text and the "resultCode" int, unregisters itself from the stored context, then calls
 * onScanResult when the code is 0 and onFinish with the code and text otherwise. Because it
 * unregisters on its first delivery, each instance handles at most one result.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

public class BarcodeBroadcastReceiver extends BroadcastReceiver {
	private OnBarcodeCallBack barcode_callback = null;
	private Context mContext = null;

	public BarcodeBroadcastReceiver(OnBarcodeCallBack barcode_callback, Context context) {
		super();
		this.barcode_callback = barcode_callback;
		this.mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        LogUtil.si(this.getClass(), "进入BarcodeBroadcastReceiver");
        LogUtil.si(this.getClass(), "Enter the BarcodeBroadcastReceiver");
        LogUtil.si(this.getClass(), "接收广播BarcodeResultAction");
        LogUtil.si(this.getClass(), "Receive broadcast BarcodeResultAction");
		String resultString = intent.getStringExtra("code");
		// A missing "resultCode" extra defaults to 1, so such a broadcast takes the onFinish path
		// rather than being treated as a successful scan.
		int resultCode = intent.getIntExtra("resultCode", 1);

        LogUtil.si(this.getClass(), "resultString = " + resultString);
        LogUtil.si(this.getClass(), "code = " + resultCode);

		// Unregistering before the callback means a later broadcast cannot reach this receiver
		// again, even if the callback throws.
		mContext.unregisterReceiver(this);

		try {
			// 0 means a successful scan
			if (resultCode != 0) {
                LogUtil.si(this.getClass(), "onFinish");
				barcode_callback.onFinish(resultCode, resultString);
			} else {
                LogUtil.si(this.getClass(), "回调扫描结果给上层");
                LogUtil.si(this.getClass(), "The callback results are given to the upper class");
				barcode_callback.onScanResult(resultString);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}

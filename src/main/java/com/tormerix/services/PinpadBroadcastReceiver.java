/*
 * Handles one pin-pad result broadcast and forwards it to the OnPinInputListener given at
 * construction. It unregisters itself from the stored context on the first receipt. It maps result
 * code 0 to confirm, -1 to cancel and any other code to an error.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;

public class PinpadBroadcastReceiver extends BroadcastReceiver{
	private OnPinInputListener pinpad_callback = null;	
	private Context mContext;
	public PinpadBroadcastReceiver(OnPinInputListener callback , Context context){
		this.pinpad_callback = callback;

		this.mContext = context;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.si(getClass(), "进入PinpadBroadcastReceiver");
		LogUtil.si(getClass(), "Enter the PinpadBroadcastReceiver");
		LogUtil.si(getClass(), "接收广播recvpinblock");
		LogUtil.si(getClass(), "Receiving broadcast recvpinblock");
		
		// A missing resultCode defaults to -1, so it is handled as a cancel.
		int resultCode = intent.getIntExtra("resultCode",-1);
		LogUtil.si(getClass(), "resultCode = "+resultCode);
		// Unregisters through the constructor's context before dispatching, so later broadcasts do
		// not reach this receiver.
		mContext.unregisterReceiver(this);
		try {
			if(resultCode == 0){
				LogUtil.si(getClass(), "onFinish");
				byte[] data = intent.getByteArrayExtra("resultData");
				// Non-null data is confirmed with flag false; null data is confirmed with flag
				// true.
				if(data != null){
					LogUtil.si(getClass(), "存在data数据");
					LogUtil.si(getClass(), "Existing data data");
					pinpad_callback.onConfirm(data,false);
				}else{
					LogUtil.si(getClass(), "直接确认");
					LogUtil.si(getClass(), "Directly to confirm");
					pinpad_callback.onConfirm(data,true);
				}
			}else if(resultCode == -1){
				pinpad_callback.onCancel();
			}else{
				pinpad_callback.onError(resultCode);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
}

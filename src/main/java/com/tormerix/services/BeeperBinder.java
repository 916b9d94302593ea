/*
 * Exposes a beep call to JavaScript in a WebView, built on the terminal's accessory manager. The
 * constructor stores the context in the inherited androidContext, keeps the manager and writes its
 * SP version into the shared GlobalTransData for other code to read. beep rejects negative
 * arguments through the inherited validateMinNumber before it drives the beeper.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService {
	private PosAccessoryManager mPosAccessoryManager;

	public BeeperBinder(Context context) {
        LogUtil.si(this.getClass(),"获取BeeperBinder");
        LogUtil.si(this.getClass(),"Get BeeperBinder");
		androidContext = context;
		mPosAccessoryManager = PosAccessoryManager.getDefault();
		GlobalTransData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
        LogUtil.si(this.getClass(), "spVersion = " + GlobalTransData.getInstance().spVersion);
	}

	@JavascriptInterface
	public void beep(int time, int frequency, int voice) throws Exception {
        LogUtil.si(this.getClass(), "beep");
		validateMinNumber(time, "time", 0);
		validateMinNumber(frequency, "frequency", 0);
		validateMinNumber(voice, "voice", 0);
		// setBeep takes frequency before time, the reverse of beep's own parameter order.
		mPosAccessoryManager.setBeep(true, frequency, time);
	}
}

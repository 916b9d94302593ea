/*
 * A portrait barcode-scanning screen. It opens the camera through CameraManager, shows a
 * CameraPreview inside fl_preview with an animated scan line, and decodes frames through a
 * MyPreviewCallBack that supplies the crop view and container sizes. A decoded code, a failed
 * camera open or a timeout all go through sendBroadcast, which sends a "BarcodeResultAction"
 * intent limited to this package and then closes the activity. A back press or a
 * "finishBarcodeAction" broadcast also closes it. Autofocus repeats every second while
 * isPreviewing is true. onPause releases the camera and onResume reopens it.
 */
package com.tormerix.zbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormerix.base.application.BaseActivity;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.MResource;
import com.tormerix.zxing.utils.BeepManager;
import com.dtr.zbar.build.CameraManager;
import com.dtr.zbar.build.CameraPreview;
import com.dtr.zbar.build.MyPreviewCallBack;

import java.io.IOException;
import java.lang.reflect.Field;

public class ZbarScanActivity extends BaseActivity {

	private CameraPreview mPreview;
	private Camera mCamera;

	private RelativeLayout rl_container;
	private FrameLayout fl_preview;
	private ImageView img_scan_line;
	private RelativeLayout rl_crop;

	private Handler autoFocusHandler;
	private CameraManager mCameraManager;

	/**
	 * Gates the autofocus loop. It is cleared on a decode and on release so that doAutoFocus stops
	 * re-arming focus.
	 */
	private boolean isPreviewing = true;
	
	private boolean isCodeScanned = false;
	
	private BeepManager beepManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(),"layout", "activity_zbar"));
		setTimeoutSec(GlobalTransData.getInstance().ScanTimeout);
		/*----------------监听接受结束扫码事件--------------------*/
		receiver = new finishBroadcastReceiver();
		// Registered before initCamera, because a missing camera already leads to CloseBarcode,
		// and CloseBarcode unregisters this receiver.
		IntentFilter itFilter = new IntentFilter("finishBarcodeAction");
		// 注册接收器
		registerReceiver(receiver, itFilter);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		beepManager = new BeepManager(this);
		initViews();
		initCamera();
	}

	private void initCamera() {
		autoFocusHandler = new Handler();
		mCameraManager = new CameraManager(this);
		// Open failures are only printed; they show up as a null camera just below.
		try {
			mCameraManager.openDriver();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCamera = mCameraManager.getCamera();
		// With no camera, an empty code is reported, which also closes the activity, and the
		// preview and animation are skipped.
		if (mCamera == null) {
			sendBroadcast("");
			return;
		}
		mPreview = new CameraPreview(this, mCamera, mPreviewCb, autoFocusCB);
		fl_preview.addView(mPreview);
		
		//--------------------------扫描线动画效果-------------------------------------------
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.8f);

		animation.setDuration(3000);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.REVERSE);
		img_scan_line.startAnimation(animation);
	}

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	MyPreviewCallBack mPreviewCb = new MyPreviewCallBack() {

		public View getCropView() {
			return rl_crop;
		}

		public int getScreenHeight() {
			return rl_container.getHeight();
		}

		public int getScreenWidth() {
			return rl_container.getWidth();
		}

		public CameraManager getCameraManager() {
			return mCameraManager;
		}

		// Stops the autofocus loop, beeps, and then reports the code; the broadcast also finishes
		// the activity.
		public void onDecodeResult(String result) {

			isPreviewing = false;
			beepManager.playBeepSoundAndVibrate();
			sendBroadcast(result);
			isCodeScanned = true;
		}

		@Override
		public int getStatusBarHeight() {
			return getStatusHeight();
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// releaseCamera clears this flag and removes pending runs before nulling mCamera.
			if (isPreviewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
		beepManager.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// mCamera is null only after a release. The code turns preview back on, makes a new
		// BeepManager, and removes the old preview view before initCamera adds a new one.
		if (mCamera == null) {
			isPreviewing = true;
			beepManager = new BeepManager(this);
			fl_preview.removeView(mPreview);
			initCamera();
		}
	}

	/**
	 * The null check makes a second release do nothing.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			isPreviewing = false;
			autoFocusHandler.removeCallbacks(doAutoFocus);
			mCameraManager.closeDriver();
			mCamera = null;
		}
	}

	private void initViews() {
		rl_container = (RelativeLayout) findViewById(MResource.getIdByName(getApplication(),"id", "capture_container"));
		fl_preview = (FrameLayout) findViewById(MResource.getIdByName(getApplication(),"id", "capture_preview"));
		rl_crop = (RelativeLayout) findViewById(MResource.getIdByName(getApplication(),"id", "capture_crop_view"));
		img_scan_line = (ImageView) findViewById(MResource.getIdByName(getApplication(),"id", "capture_scan_line"));
	}
	
	/**
	 * Reads the platform's status_bar_height resource id by reflection and converts it to pixels.
	 * Any failure gives 0. The decoder gets this value through getStatusBarHeight.
	 */
	private int getStatusHeight() {

        int result = 0;
        try {  
            Class<?> c = Class.forName("com.android.internal.R$dimen");  
            Object o = c.newInstance();  
            Field field = c.getField("status_bar_height");  
            int x = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {  
            e.printStackTrace(); 
            result = 0;
        }
        return result;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also unregisters the finish receiver registered in onCreate.
		CloseBarcode();
	}
	
	public class finishBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.si(getClass(), "进入finishBroadcastReceiver");
			LogUtil.si(getClass(), "Enter the finishBroadcastReceiver");
			LogUtil.si(getClass(), "接收广播finishBarcodeAction");
			LogUtil.si(getClass(), "Receive the broadcast finishBarcodeAction");
			CloseBarcode();
		}
		
	}
	
	private finishBroadcastReceiver receiver=null;
	
	/**
	 * The exit path for a decode, a timeout, a missing camera, a back press and the finish
	 * broadcast.
	 */
	private void CloseBarcode(){
		LogUtil.si(getClass(), "关闭扫描Activity");
		LogUtil.si(getClass(), "Close the scan Activity");
		unregisterReceiver(receiver);
		finish();
	}
	
	/**
	 * An empty code means nothing was read, from a missing camera or a timeout. In that case the
	 * resultCode extra is left out.
	 */
	private void sendBroadcast(String code){
		LogUtil.si(getClass(), "发送广播BarcodeResultAction");
		LogUtil.si(getClass(), "Send the broadcast BarcodeResultAction");
		Intent intent = new Intent("BarcodeResultAction");
		intent.setPackage(getPackageName());
		intent.putExtra("code", code);
		if (!code.isEmpty()) {
			intent.putExtra("resultCode", 0); // a code read: the receiver reports it as the scan's result
		}
		sendBroadcast(intent);
		CloseBarcode();
	}
	
	@Override
	protected void handlerTimeoutMsg(){
		super.handlerTimeoutMsg();
		// A timeout reports an empty code, which also closes the activity.
		sendBroadcast("");
	}
}

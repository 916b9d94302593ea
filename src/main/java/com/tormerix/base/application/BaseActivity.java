/*
 * Base activity that finishes itself after a period without user activity. A single delayed
 * Handler message is the timer: resuming, touches, key releases and returning activity results
 * restart it through resetTimeOut, while pausing, destroying, saving state and leaving the
 * activity cancel it. When the message fires, handlerTimeoutMsg runs on the handler's thread and
 * by default calls finish. Subclasses can change the delay with setTimeoutSec, which restarts the
 * timer at once.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

public class BaseActivity extends Activity {

	/**
	 * Message code of the timeout; removing messages with this code cancels a pending finish.
	 */
	private static final int MSG_TIME_OUT = 0x1e;

	protected GlobalTransData mApp;

	/**
	 * Timeout in seconds; resetTimeOut multiplies it by 1000 to get the delay in milliseconds.
	 */
	private long mTimeoutSec = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = GlobalTransData.getInstance();

		if (mApp.mTerm != null) {
			// 0x3c is 60 seconds; otherwise the value stays 0 and resetTimeOut posts the timeout
			// message with no delay.
			mTimeoutSec = 0x3c;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

	}

	@Override
	protected void onDestroy() {
		LogUtil.si(this.getClass(), "onDestroy");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtil.si(BaseActivity.class, "onPause");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtil.si(this.getClass(), "onResume");
		resetTimeOut();
		super.onResume();
	}

	/**
	 * Removing first keeps at most one timeout message pending; with 60 seconds the message is
	 * posted 60000 ms ahead.
	 */
	public void resetTimeOut() {
		mHandler.removeMessages(MSG_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, mTimeoutSec * 1000);
	}

	/**
	 * Override to react to the timeout in another way than closing the activity.
	 */
	protected void handlerTimeoutMsg() {
		finish();
	}

	public void setTimeoutSec(long timeoutSec) {
		this.mTimeoutSec = timeoutSec;
		LogUtil.si(this.getClass(), "setTimeoutSec" + timeoutSec);
		resetTimeOut();
	}

	protected long getTimeoutSec() {
		return mTimeoutSec;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.si(this.getClass(), "onSaveInstanceState");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onUserLeaveHint() {
		LogUtil.si(this.getClass(), "onUserLeaveHint");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onUserLeaveHint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.si(this.getClass(), "onTouchEvent");
		resetTimeOut();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// dispatchTouchEvent sees every touch before child views consume it, so touches handled by
		// views also restart the timer, which onTouchEvent alone would miss.
		resetTimeOut();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LogUtil.si(this.getClass(), "onKeyUp" + keyCode);
		resetTimeOut();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		resetTimeOut();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created while the activity is constructed, so it binds to that thread's looper; messages
	 * other than MSG_TIME_OUT are ignored.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIME_OUT:
				handlerTimeoutMsg();
				break;
			default:
				break;
			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

}

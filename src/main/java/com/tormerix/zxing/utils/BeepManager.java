/*
 * Signals a scanned code with a 150 ms beep on the notification stream and a 200 ms vibration;
 * after close only the vibration remains.
 */
package com.tormerix.zxing.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/** The scan screen's signal for a code read: a short beep and vibration. */
public class BeepManager {

	private final Activity activity;
	private ToneGenerator tone;

	public BeepManager(Activity activity) {
		this.activity = activity;
		tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	public synchronized void playBeepSoundAndVibrate() {
		if (tone != null) {
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
		// The vibrator is fetched through the activity on each call; a device with none returns
		// null and is skipped.
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(200L);
		}
	}

	public synchronized void close() {
		if (tone != null) {
			tone.release();
			tone = null;
		}
	}
}

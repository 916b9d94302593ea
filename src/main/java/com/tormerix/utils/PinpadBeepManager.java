/*
 * Plays the PIN pad key click from one shared instance: the sound file when it exists, otherwise a
 * system tone that InitRadio must have created first.
 */
package com.tormerix.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.io.File;

/** The PIN pad's key click: the sound file set by setPinpadClickBeepAssert, else a short tone. */
public class PinpadBeepManager {

	private static final String BEEP_FILE = "/sdcard/pinpadService/raw/beep.wav";
	private static final PinpadBeepManager instance = new PinpadBeepManager();

	private ToneGenerator tone;

	public static PinpadBeepManager getInstance() {
		return instance;
	}

	public synchronized void InitRadio() {
		if (tone == null) {
			tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		}
	}

	public synchronized void beep() {
		// The file is looked up at each beep, so adding or removing it takes effect at once; a
		// failure to play it falls through to the tone.
		if (new File(BEEP_FILE).exists()) {
			android.media.MediaPlayer player = new android.media.MediaPlayer();
			try {
				player.setDataSource(BEEP_FILE);
				player.setOnCompletionListener(android.media.MediaPlayer::release);
				player.prepare();
				player.start();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				player.release();
			}
		}
		if (tone != null) {
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
		}
	}
}

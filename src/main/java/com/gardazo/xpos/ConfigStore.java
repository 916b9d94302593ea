package com.gardazo.xpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/** The SDK's settings (its version, the last communication mode) and the volume an audio-jack reader needs. */
public class ConfigStore {
    private static Context context;
    private static SharedPreferences preferences;

    public static void init(Context appContext, String sdkVersion) {
        if (appContext == null) return;
        context = appContext.getApplicationContext();
        preferences = context.getSharedPreferences("pos_sdk", Context.MODE_PRIVATE);
        preferences.edit().putString("sdk_version", sdkVersion).apply();
    }

    public static void saveCommunicationMode(String mode) {
        if (preferences != null) preferences.edit().putString("communication_mode", mode).apply();
    }

    /** The audio-jack reader is driven by the music stream at full volume. */
    public static void adjustVolume() {
        if (context == null) return;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
}

// Stand-in for the BBPOS audio-jack reader SDK (com.bbpos.bb03z.AudioDeviceManager): the reader on the phone's audio
// jack, which can't be had here. No reader is plugged in: the link starts and stops, and every command that needs
// the reader is answered with "no audio device detected".
package com.bbpos.bb03z;

import android.content.Context;

import java.util.Hashtable;

public class AudioDeviceManager {
    /** What the reader on the jack reports. */
    public interface Listener {
        void onNoDeviceDetected();
    }

    private static AudioDeviceManager instance;

    private final Listener listener;
    private boolean detectPlugged;
    private boolean started;

    private AudioDeviceManager(Listener listener) {
        this.listener = listener;
    }

    public static AudioDeviceManager create(Context context, Listener listener) {
        instance = new AudioDeviceManager(listener);
        return instance;
    }

    public static AudioDeviceManager getInstance(Context context, Listener listener) {
        return instance != null ? instance : create(context, listener);
    }

    /**
     * Every reader command lands here and calls onNoDeviceDetected at once, on the caller's
     * thread, without sending anything, as though no reader were on the jack.
     */
    private void absent() {
        listener.onNoDeviceDetected();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        started = false;
    }

    /**
     * Always false here, whether or not anything is plugged into the jack.
     */
    public boolean isDevicePlugged() {
        return false;
    }

    public boolean isSessionInitialized() {
        return false;
    }

    public void setDetectAudioDevicePlugged(boolean detect) {
        detectPlugged = detect;
    }

    public boolean getDetectAudioDevicePlugged() {
        return detectPlugged;
    }

    public void bypassPinEntry() {
        absent();
    }

    public void cancelAudioAutoConfig() {
        absent();
    }

    public void cancelCheckCard() {
        absent();
    }

    public void cancelPinEntry() {
        absent();
    }

    public void cancelSelectApplication() {
        absent();
    }

    public void cancelSetAmount() {
        absent();
    }

    public void getCAPKList() {
        absent();
    }

    public void getDeviceInfo() {
        absent();
    }

    public void getEmvCardData() {
        absent();
    }

    public void getEmvCardNumber() {
        absent();
    }

    public void getEmvReportList() {
        absent();
    }

    public void getKsn() {
        absent();
    }

    public void isDeviceHere() {
        absent();
    }

    public void powerOffIcc() {
        absent();
    }

    public void powerOnIcc() {
        absent();
    }

    public void resetAudioConfig() {
        absent();
    }

    public void resetSession() {
        absent();
    }

    public void sendReset() {
        absent();
    }

    public void startAudioAutoConfig() {
        absent();
    }

    public void startSwipe() {
        absent();
    }

    public void checkCard(Hashtable<String, Object> data) {
        absent();
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data) {
        absent();
    }

    public void encryptPin(Hashtable<String, Object> data) {
        absent();
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        absent();
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
        absent();
    }

    public void startEmvTransaction(Hashtable<String, Object> data) {
        absent();
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
        absent();
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
        absent();
    }

    public void getCAPKDetail(String value) {
        absent();
    }

    public void getEmvReport(String value) {
        absent();
    }

    public void initSession(String value) {
        absent();
    }

    public void readTerminalSetting(String value) {
        absent();
    }

    public void sendOnlineProcessResult(String value) {
        absent();
    }

    public void sendPinEntryResult(String value) {
        absent();
    }

    public void sendTerminalTime(String value) {
        absent();
    }

    public void updateTerminalSetting(String value) {
        absent();
    }

    public void sendApduWithoutLength(String value) {
        absent();
    }

    public void setAudioAutoConfig(String value) {
        absent();
    }

    public void selectApplication(int index) {
        absent();
    }

    public void sendApdu(String apdu, int length) {
        absent();
    }

    public void sendCommand(String command) {
        absent();
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        absent();
    }

    public void sendFinalConfirmResult(boolean confirmed, String cardTransactionData) {
        absent();
    }

    public void sendServerConnectivity(boolean connected) {
        absent();
    }

    public void updateCAPK(AudioCapk capk) {
        absent();
    }

    /**
     * Answers no device and returns false for every amount, so no amount ever reaches a reader.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioController.AudioTransactionType type) {
        absent();
        return false;
    }
}

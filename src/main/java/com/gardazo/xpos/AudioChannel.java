/*
 * Carries command and response frames to a POS device through the phone's audio path, with the
 * A01Kernel object turning bytes into sound and back. openDevice loads settings, initialises the
 * kernel and starts two worker threads. One is a player that pulls PCM from the kernel and plays
 * it on an AudioTrack; the other is a recorder that feeds microphone samples to the kernel for
 * decoding. write configures the link once, sends a command and checks the kernel status until the
 * send completes, and only then does read collect decoded bytes into one frame sized by its
 * header. close sets the quit flags and joins both threads.
 */
package com.gardazo.xpos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class AudioChannel extends BasePosDevice {
    /**
     * Single shared instance, built on the first getInstance call and dropped by clearInstance.
     */
    private static AudioChannel instance = null;
    private final static boolean debugEnabled = true;
    // RecorderTask
    private AudioRecord audioRecord = null;
    /**
     * Every byte sent or received passes through this object: it turns commands into PCM for the
     * player and recorded samples back into bytes.
     */
    private A01Kernel kernel = null;
    private int recordMinBufSize;

    // PlayerTask
    private AudioTrack audioTrack = null;
    private int playMinBufSize;

    // Worker thread
    private boolean opened = false;
    private Thread playThread = null;
    private Thread recordThread = null;

    /**
     * The two stopped flags end the worker loops. dataReady is true only after a configure or
     * write has completed, and read checks it first. needConfig stays true until configDevice
     * succeeds once after open.
     */
    private boolean recordStopped = false;
    private boolean playStopped = false;
    private boolean dataReady = false;
    private boolean needConfig = false;

    private final int frequency = 44100;
    private final int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private final int channelMode = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /**
     * Replaced by PLAY_BUF_SIZE_COO in applyConfig, then multiplied by the AudioTrack minimum
     * buffer size in startPlayer.
     */
    private int bufMultiplier = 2;
    private BassBoost bassBoost = null;
    private byte[] configParams = new byte[0];

    /**
     * Set by close and by a failing worker. The configure and write polling loops return as soon
     * as they see it.
     */
    private boolean closed = false;
    private AudioChannel() {
        kernel = A01Kernel.getInstance();
        needConfig = true;
    }

    public static AudioChannel getInstance(){
        if(instance == null)
            instance = new AudioChannel();

        return instance;
    }

    /**
     * Reads the shared parameter table on every openDevice call. Each cast to Integer or Boolean
     * unboxes, so a missing key throws NullPointerException out of openDevice. audioControl, set
     * here, decides in startPlayer whether a bass boost is attached.
     */
    private void applyConfig(){
        // Load configuration
        Hashtable<String, Object> params = RequestBuilder.getParams();
        bufMultiplier = (Integer)params.get("PLAY_BUF_SIZE_COO");
        int paraIndex = (Integer)params.get("audio_decode_config_index");

        int jumpThresholdPositive = (Integer)params.get("positive");
        int jumpThresholdNegatvie = (Integer)params.get("negatvie");

        audioControl = (Boolean)params.get("audioControl");
        configParams = (byte[])params.get("paras");

        Logger.logInfo(
                "PLAY_BUF_SIZE_COO" + "=" + bufMultiplier + ", "
                + "positive=" + jumpThresholdPositive
                + ", " + "negatvie=" + jumpThresholdNegatvie
                + ", " + "audioControl=" + audioControl);

        Logger.logInfo("paras[" + paraIndex + "]: " + ByteUtils.byteArray2Hex(configParams));

        kernel.java_set_jump_threshold_positive(jumpThresholdPositive, jumpThresholdNegatvie);
    }

    /**
     * Settings are reloaded even when already open, but the kernel and threads start only on the
     * first call after close. needConfig is reset so that the next write reconfigures the link. If
     * starting either worker throws, the player is stopped, opened is cleared and false is
     * returned.
     */
    @Override
    public boolean openDevice(){
        boolean ret = true;
        applyConfig();
        if(!opened) {
            kernel.java_mobile_init();
            opened = true;
            dataReady = false;
            needConfig = true;

            Logger.logDebug("VposAudio: open");
            try {
                startPlayer(frequency, channelMode, encoding, 0.9f);
                startRecorder(frequency, channelMode, encoding);
            }catch (Exception e){
                Logger.logDebug("VposAudio: open Exception");
                e.printStackTrace();
                ret = false;
                stopPlayer();
                opened = false;
            }
        }
        return ret;
    }

    /**
     * The flags are set before the joins, so that the loops in read, write and configDevice stop
     * waiting. Stopping the recorder and the player then blocks until both workers have ended.
     */
    @Override
    public void close(){
        Logger.logDebug("VposAudio: close");
        closed = true;
        setQuitRequested(true);
        stopRecorder();
        stopPlayer();
        opened = false;
        setWriteMode(false);
    }

    /**
     * Returns one whole frame, header included, or an empty array when no write has completed,
     * quit was requested, data would overflow the 2048-byte buffer, the header gives a bad length,
     * or anything throws. After a 100 ms pause it polls every 500 ms, with no limit other than the
     * quit flag.
     */
    @Override
    public byte[] read(){
        int len = 0, backLen = 0, waitCount = 0;
        byte[] lens = new byte[3];
        byte[] rArrs = new byte[2048];
        try {
            if(!dataReady) {
                Logger.logDebug("VposAudio: write error");
                return new byte[0];
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            Logger.logDebug("VposAudio: read >>>>" + this.isQuitRequested());
            kernel.java_mobile_init_receive();

            while (true) {
                if (isQuitRequested()) {
                    Logger.logDebug("VposAudio: read is need Quit");
                    return new byte[0];
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                byte[] byteData = kernel.java_mobile_get_string();

                if (byteData != null&&byteData.length>0) {
                    waitCount = 0;
                    // Checks the room left, so appending never writes past the end of rArrs.
                    if (byteData.length > rArrs.length - backLen) {
                        Logger.logDebug("VposAudio: read data exceeds buffer");
                        return new byte[0];
                    }
                    System.arraycopy(byteData, 0, rArrs, backLen, byteData.length);
                    backLen += byteData.length;
                } else {
                    // waitCount is never below zero, so every empty poll resets it and asks the
                    // kernel to continue receiving.
                    if(waitCount>=0){
                        waitCount = 0;
                        kernel.java_mobile_conntinue_receive();
                    }else
                        waitCount++;
                }
                // Frame header: 'M', then a two-byte big-endian payload length
                if (backLen > 3 && rArrs[0] == 'M') {
                    Logger.logDebug("backlen = "+backLen);
                    System.arraycopy(rArrs, 0, lens, 0, 3);
                    // lens[2] is mapped from a signed byte to 0..255 before the high byte is
                    // added. Example: for a header M 01 02, len is 1*256+2 = 258, and then 258+1+3
                    // = 262 bytes for the whole frame.
                    len = lens[2];
                    if (len < 0)
                        len = 256 + len;
                    len += (lens[1] * 256);
                    Logger.logDebug("len = "+len);
                    len += 1;
                    len += 3;
                    // The whole frame must fit in the 2048-byte buffer. Example: a header M 08 00
                    // asks for 8*256+0+4 = 2052 bytes and ends the read with an empty array.
                    if (len <= 0 || len > rArrs.length) {
                        Logger.logDebug("VposAudio: read invalid frame length");
                        return new byte[0];
                    }
                }

                // len stays 0 until a header is seen. Any bytes buffered past len are dropped.
                if(len != 0 && backLen >= len)
                    break;
            }

            byte[] respData = new byte[len];
            System.arraycopy(rArrs, 0, respData, 0, len);

            return respData;
        } catch (Exception e) {
            Logger.logDebug("VposAudio: read Exception");
        }
        return new byte[0];
    }

    /**
     * Sends the configuration table and polls the status every 100 ms until it reads 4, which sets
     * dataReady and returns true. waitCount++ == 10 is true on the eleventh poll, so each attempt
     * lasts about 1.1 s. The table is resent after the first and second timeouts, and the third
     * timeout ends the loop with false, about 3.3 s in all. close stops it early.
     */
    private boolean configDevice(){

        Logger.logDebug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");

        dataReady = false;
        closed = false;
        try {
            kernel.java_mobile_init();
            kernel.java_mobile_para_cfg(configParams);

            int waitCount = 0, retryCount = 3;
            while (retryCount != 0 && !closed) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Decoded bytes are pulled on each poll but not kept; only the status read after
                // them is used.
                kernel.java_mobile_get_string();

                int retState = kernel.java_mobile_pull_status();
                if (retState == 4) {
                    Logger.logDebug("VposAudio: config state = "+ retState);
                    dataReady = true;
                    return true; // SUCCESS
                }

                if (waitCount++ == 10){ // Time out
                    Logger.logDebug("VposAudio: config error time out" );
                    waitCount = 0;
                    retryCount--;
                    if(retryCount != 0) {
                        Logger.logDebug("VposAudio: config java_mobile_continue_send_data ");
                        kernel.java_mobile_para_cfg(configParams);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Configures the link on the first write after open, then sends cmd and polls every 100 ms
     * until the status reads 3. Six attempts of eleven polls allow about 6.6 s, with a
     * continue-send request after each of the first five timeouts. Success sets dataReady and
     * write mode, which read relies on; every other exit leaves dataReady false.
     */
    @Override
    public void write(byte[] cmd){
        Logger.logInfo("Write: " + ByteUtils.byteArray2Hex(cmd));
        // Cleared first, so write mode is true only after this send has completed.
        setWriteMode(false);
        Logger.logDebug("VposAudio: write>>>>>>>>>>>>>>>>");

        try {
            if(needConfig){
                if(!configDevice()) {
                    dataReady = false;
                    return;
                }
                needConfig = false;
            }

            dataReady = false;
            closed = false;
            kernel.java_mobile_init();
            kernel.java_mobile_send_data(cmd);

            int waitCount = 0, retryCount = 6;
            while (retryCount != 0) {
                if(closed){
                    return;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                kernel.java_mobile_get_string();
                int retState = kernel.java_mobile_pull_status();

                if (retState == 3) {
                    Logger.logInfo("VposAudio: write state = "+ retState);
                    dataReady = true;
                    setWriteMode(true);
                    return; // SUCCESS
                }

                if (waitCount++ == 10) {
                    Logger.logInfo("VposAudio: write error time out");
                    waitCount = 0;
                    retryCount--;
                    if(retryCount != 0) {
                        Logger.logInfo("VposAudio: write java_mobile_continue_send_data ");
                        kernel.java_mobile_continue_send_data();
                    }
                }

            }
        } catch (Exception e) {
            Logger.logDebug("VposAudio: write Exception");
        }
        dataReady = false;
    }

    /**
     * Runs until stopPlayer. Each non-empty PCM chunk from the kernel is played, written, given
     * 100 ms, then stopped. On any exception it releases the track and marks the channel closed,
     * quit and not opened, so read, write and checkConnection all see the failure.
     */
    private class PlayerTask implements Runnable{
        private AudioTrack track;

        protected PlayerTask(AudioTrack audioTrack){
            track = audioTrack;
        }

        public void run(){
            try {
                while(!playStopped){
                    byte[] pcmBytes = kernel.java_mobile_pull_audio_data();
                    if(pcmBytes != null && pcmBytes.length > 0 ){
                        Logger.logInfo("play audio len = " + pcmBytes.length);
                        track.play();
                        int n = track.write(pcmBytes, 0, pcmBytes.length);
                        if(n != pcmBytes.length)
                            Logger.logInfo("[VposAudio] audio play error: " + n);
                        Thread.sleep(100);
                        track.stop();
                    }

                }

                track.release();
                Logger.logDebug("VposAudio: PlayAudioThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug("VposAudio: PlayAudioThread Exception");
                track.release();
                closed = true;
                setQuitRequested(true);
                opened = false;
                setWriteMode(false);
            }

            track = null;
        }
    }

    /**
     * The buffer is the platform minimum times bufMultiplier. When audioControl is set, a bass
     * boost with strength 0 is attached to this track's session.
     */
    private void startPlayer(int frequency,
                             int channelConfiguration,
                             int audioEncoding,
                             float playerVolumeSize) {

        playMinBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                frequency,
                channelConfiguration,
                audioEncoding,
                playMinBufSize * bufMultiplier,
                AudioTrack.MODE_STREAM);

        if(audioControl){
            Logger.logDebug("----------------audio control is working now!----------------");
            bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
            bassBoost.setStrength((short)0);
            bassBoost.setEnabled(true);
        }
        playStopped = false;
        playThread = new Thread(new PlayerTask(audioTrack));
        playThread.start();
    }

    /**
     * The flag ends the loop, and interrupt cuts short the worker's 100 ms sleep. An interrupted
     * sleep throws, so the worker may leave through its exception path, which also releases the
     * track and sets the closed and quit flags. join waits for the worker before the bass boost is
     * released.
     */
    private void stopPlayer() {
        playStopped = true;
        if (playThread != null) {
            try {
                playThread.interrupt();
                playThread.join();
                playThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(bassBoost != null)
            bassBoost.release();

        audioTrack = null;
    }

    /**
     * Runs at urgent-audio priority until stopRecorder, reading up to bufSize bytes per call. The
     * kernel gets a copy trimmed to the count actually read. A failure releases the recorder and
     * marks the channel closed, as the player does.
     */
    private class RecorderTask implements Runnable{
        private AudioRecord recorder;
        private int bufSize;

        protected RecorderTask(AudioRecord audioRecord, int recBufSize){
            recorder = audioRecord;
            bufSize = recBufSize;
        }

        public void run(){
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                recorder.startRecording();

                while(!recordStopped){
                    byte[] audioBuffer = new byte[bufSize];
                    int bufferReadResult = 0;
                    bufferReadResult = recorder.read(audioBuffer, 0, bufSize);
                    if (bufferReadResult > 0) {
                        byte[] tmpBuf = new byte[bufferReadResult];
                        System.arraycopy(audioBuffer, 0, tmpBuf, 0, bufferReadResult);
                        kernel.java_mobile_decode_audio(tmpBuf);
                    }
                }

                recorder.stop();
                recorder.release();
                Logger.logDebug("VposAudio: RecorderThread worker stopped");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug("VposAudio: RecorderThread Exception");
                recorder.release();
                closed = true;
                setQuitRequested(true);
                opened = false;
                setWriteMode(false);
            }
            recorder = null;
        }
    }

    /**
     * The minimum buffer is raised to at least 4096 bytes, and each read asks for ten times that.
     * Example: a platform minimum of 3000 becomes 4096, giving reads of up to 40960 bytes.
     */
    private void startRecorder(int frequency,
                               int channelConfiguration,
                               int audioEncoding) {
        recordMinBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        Logger.logDebug("startRecorder recBufSize=" + Integer.toString(recordMinBufSize));

        if (recordMinBufSize < 4096)
            recordMinBufSize = 4096;

        recordStopped = false;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                channelConfiguration, audioEncoding,recordMinBufSize);

        recordThread = new Thread(new RecorderTask(audioRecord, recordMinBufSize * 10));
        recordThread.start();
    }

    /**
     * Interrupts and joins the worker, which stops and releases the recorder on its way out.
     */
    private void stopRecorder(){
        recordStopped = true;
        if (recordThread != null) {
            try {
                recordThread.interrupt();
                recordThread.join();
                recordThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        audioRecord = null;
    }

    /**
     * Appends messageArray to /sdcard/ plus messageName, creating the directory and the file when
     * missing. Does nothing when external storage isn't mounted, and logs any I/O error.
     */
    private void writeFileToSdcard(byte[] messageArray, String messageName){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Log.i("voicemodem", "SD card is not avaiable/writeable right now.");
            return;
        }
        String pathName="/sdcard/";
        Date currenttime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        formatter.format(currenttime);
        String fileName=messageName;
        File dirFile=new File(pathName);
        File file=new File(pathName+fileName);

        try {
            if (!dirFile.exists()) {
                //Create a new directory
                Log.i("voicemodem", "Create the path:" + pathName);
                dirFile.mkdir();
            }
            if (!file.exists()) {
                //create a new file
                Log.i("voicemodem", "Create the file:" + fileName);
                file.createNewFile();
            }
            FileOutputStream fos=new FileOutputStream(file,true);
            fos.write(messageArray);
            fos.close();
        }
        catch (Exception e) {
            Log.e("voicemodem", "Error on writeFilToSD.");
            e.printStackTrace();
        }
    }

    /**
     * Same append as writeFileToSdcard, but under the external storage directory and always to the
     * file VoiceModem_fskencoded_.
     */
    private void saveFskToSd(byte[] messageArray){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Log.i("voicemodem", "SD card is not avaiable/writeable right now.");
            return;
        }

        String pathName= Environment.getExternalStorageDirectory() + "/";
        Date currenttime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        formatter.format(currenttime);
        String fileName="VoiceModem_fskencoded_";
        File dirFile=new File(pathName);
        File file=new File(pathName+fileName);

        try {
            if (!dirFile.exists()) {
                //Create a new directory
                Log.i("voicemodem", "Create the path:" + pathName);
                dirFile.mkdir();
            }
            if (!file.exists()) {
                //create a new file
                Log.i("voicemodem", "Create the file:" + fileName);
                file.createNewFile();
            }
            FileOutputStream fos=new FileOutputStream(file,true);//Appending mode
            fos.write(messageArray);
            fos.close();
        }
        catch (Exception e) {
            Log.e("voicemodem", "Error on writeFilToSD.");
            e.printStackTrace();
        }
    }

    /**
     * Only drops the shared reference. This channel is not closed, and the next getInstance builds
     * a new one.
     */
    protected void clearInstance(){
        instance = null;
    }

    @Override
    protected void connect(String inf){

    }

    @Override
    protected String getAddress(){
        return null;
    }

    /**
     * Reports only the opened flag, which a failing worker also clears.
     */
    @Override
    protected boolean checkConnection() {
        return opened;
    }

    @Override
    protected void destroy() {

    }
}

// Stand-in for the reader vendor's native kernel (A01Kernel, a JNI library that can't be had here): the EMV kernel
// and the audio-jack modem. The service runs the reader's own EMV, never this kernel (kernel mode 0, no console),
// and nothing opens the audio channel; were they asked, this kernel has no EMV files and its modem hears nothing:
// it keeps what it is given and starts nothing.
package com.gardazo.xpos;

public class A01Kernel {
    private static final A01Kernel instance = new A01Kernel();

    private volatile int emvStatus;
    private byte[] tempBuf = new byte[0];

    public static A01Kernel getInstance() {
        return instance;
    }

    public void java_set_data_encryption_mode(byte[] mode, int length) {
    }

    /** No EMV files: -1. */
    public int java_initializeEMVFile() {
        return -1;
    }

    public int java_initializeEMVOper() {
        return -1;
    }

    public void java_initEMVSession() {
    }

    public void java_set_start_with_force_online(int force) {
    }

    public void java_set_trans_datatime(byte[] time, int length) {
    }

    public void java_set_amount(byte[] amount, int length) {
    }

    public void java_set_trans_currency_code(byte[] code, int length) {
    }

    public void java_set_emv_app(int index) {
    }

    public void java_set_emv_pin(byte[] pin, int length) {
    }

    public void java_a01kernel_init() {
    }

    public void java_startEmvApp(int transactionType) {
    }

    public void java_a01kernel_release() {
    }

    public byte[] java_get_icc_card_no(int type, byte function) {
        return new byte[0];
    }

    public byte[] java_get_tag(byte[] tag) {
        return new byte[0];
    }

    public byte[] java_get_packet_emv_online_data(byte[] data) {
        return new byte[0];
    }

    public void java_set_emv_status(int status) {
        emvStatus = status;
    }

    public int java_get_emv_status() {
        return emvStatus;
    }

    public void java_set_jni_temp_buf(byte[] buf, int length) {
        tempBuf = java.util.Arrays.copyOf(buf, Math.min(buf.length, Math.max(0, length)));
    }

    public byte[] java_get_jni_temp_buf() {
        return tempBuf;
    }

    public int java_get_jni_temp_buf_len() {
        return tempBuf.length;
    }

    // The audio modem

    public void java_set_jump_threshold_positive(int positive, int negative) {
    }

    public void java_mobile_init() {
    }

    public void java_mobile_init_receive() {
    }

    public void java_mobile_conntinue_receive() {
    }

    public void java_mobile_para_cfg(byte[] params) {
    }

    /** Nothing heard: 0. */
    public int java_mobile_pull_status() {
        return 0;
    }

    public byte[] java_mobile_get_string() {
        return new byte[0];
    }

    public void java_mobile_send_data(byte[] data) {
    }

    public void java_mobile_continue_send_data() {
    }

    public byte[] java_mobile_pull_audio_data() {
        return new byte[0];
    }

    public void java_mobile_decode_audio(byte[] audio) {
    }
}

/*
 * Adapts the bb03z SDK's callback interface to a Device: each SDK event is passed on to a method
 * of the reader given at construction, or to the static Device.statusCallback. SDK enum values are
 * converted with TypeMapper.map before they are forwarded, and raw strings and lengths are packed
 * into Hashtable tag maps where the reader expects one. Progress updates read and change the
 * shared static Device.progress. Several SDK events have empty bodies and are dropped, and one
 * only sets the stopped flag.
 */
package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 *
 * Implementation of bb03z SDK callbacks
 *
 */
class ReaderCallbacks implements com.bbpos.bb03z.l.h {

    /**
     * Receives every forwarded event except those sent to Device.statusCallback; it is set once,
     * in the constructor.
     */
    private Device reader;
    /**
     * Set to true by b() and never reset in this class.
     */
    protected boolean stopped = false;

    protected ReaderCallbacks(Device reader) {
        this.reader = reader;
    }

    @Override
    public void a(boolean connected, String serialNumber) {
        reader.d(connected, serialNumber);
    }

    @Override
    public void a(com.bbpos.bb03z.l.a error) {
        reader.a(TypeMapper.map(error));
    }

    @Override
    public void a(final double percentage) {
        // a lower reported value still advances the progress by one step, staying below 100
        if (percentage < Device.progress) {
            // Example: with progress at 40, a reported 25 sends 41; with progress at 99, it
            // becomes 100 and then drops back to 99, so the value sent stays capped at 99.
            Device.progress++;
            if(Device.progress >= 100)
                Device.progress--;
            reader.a(Device.progress);
        } else {
            // A value at or above the stored progress is passed through unchanged, and
            // Device.progress is not updated here.
            reader.a(percentage);
        }
    }

    /**
     * Empty bodies like this one drop the SDK event entirely, so nothing reaches the reader.
     */
    @Override
    public void a() {

    }

    @Override
    public void a(com.bbpos.bb03z.l.b error) {
        reader.a(TypeMapper.map(error));
    }

    @Override
    public void a(boolean capkLoadingResult) {
        reader.m(capkLoadingResult);
    }

    @Override
    public void b() {
        // Only records the flag; the reader is not told.
        stopped = true;
    }

    @Override
    public void c() {

    }

    @Override
    public void a(com.bbpos.bb03z.l.m serviceCode, String track) {
        reader.a(TypeMapper.map(serviceCode), track);
    }

    @Override
    public void d() {
        reader.t();
    }

    @Override
    public void e() {

    }

    @Override
    public void f() {
        reader.x();
    }

    @Override
    public void a(final String btle) {

    }

    @Override
    public void g() {
        // Goes to the static Device.statusCallback rather than the reader, so it throws
        // NullPointerException if that field is still null.
        Device.statusCallback.a(true);
    }

    @Override
    public void h() {
        reader.m();
    }

    @Override
    public void a(com.bbpos.bb03z.l.f paymentMethod) {
        reader.a(TypeMapper.map(paymentMethod));
    }

    @Override
    public void i() {
        reader.n();
    }

    @Override
    public void b(final String cardNumber) {
        reader.b(cardNumber);
    }

    @Override
    public void j() {
        // The SDK event carries no data, so the keypad type is always PHONE.
        reader.a(Device.KeypadType.PHONE);
    }

    @Override
    public void c(String cardNumber) {
        // The card number is ignored; an APPROVED status goes to Device.statusCallback as the
        // SDK's own enum, without TypeMapper.
        Device.statusCallback.a(com.bbpos.bb03z.l.q.APPROVED);
    }

    @Override
    public void a(ArrayList<String> aids) {
        // Forwards the AID list with a fixed false flag.
        reader.a(aids, false);
    }

    @Override
    public void k() {
        reader.p();
    }

    @Override
    public void l() {
        reader.q();
    }

    @Override
    public void d(String amount) {
        reader.c(amount);
    }

    @Override
    public void a(boolean isOnlineProcess, String tlv, int tlvLength) {
        // Hashtable rejects null values, so a null tlv throws NullPointerException here.
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("apdu", tlv);
        // The length is stored as a decimal string, so 12 becomes "12".
        tags.put("apduLength", "" + tlvLength);
        reader.a(isOnlineProcess, tags);
    }

    @Override
    public void b(boolean result, String tlv) {
        // Unlike the three-argument variant, only the "apdu" entry is set, with no length.
        Hashtable<String,String> tags = new Hashtable<String,String>();
        tags.put("apdu",tlv);
        reader.a(result,tags);
    }

    @Override
    public void e(String status) {
        reader.d(status);
    }

    @Override
    public void a(com.bbpos.bb03z.c cardType) {
        reader.a(TypeMapper.map(cardType));
    }

    @Override
    public void a(List<com.bbpos.bb03z.c> cardTypes) {
        // Maps each SDK card type in order, so the reader's list matches the SDK's list index for
        // index; an empty input gives an empty list.
        List<PendingItem> types = new ArrayList<>();
        for (int i = 0; i < cardTypes.size(); i++) {
            types.add(TypeMapper.map(cardTypes.get(i)));
        }
        reader.b(types);
    }

    @Override
    public void f(String status) {
        reader.e(status);
    }

    @Override
    public void b(boolean isScanning) {
        reader.b(isScanning);
    }

    @Override
    public void a(final com.bbpos.bb03z.l.d dataType, final Hashtable<String, String> tlv) {
        reader.a(TypeMapper.map(dataType), tlv);
    }

    @Override
    public void a(Hashtable<String, String> tlv) {
        reader.b(tlv);
    }

    @Override
    public void c(boolean result, String serialNumber) {
        reader.a(result, serialNumber);
    }

    @Override
    public void d(boolean isCharging, String batteryLevel) {
        reader.b(isCharging, batteryLevel);
    }

    @Override
    public void e(boolean result, String batteryLevel) {
        reader.c(result, batteryLevel);
    }

    @Override
    public void a(String[] apduData) {

    }

    @Override
    public void g(String number) {
        reader.f(number);
    }

    @Override
    public void b(Hashtable<String, String> tlv) {
        reader.c(tlv);
    }

    @Override
    public void b(String[] bytes) {

    }

    @Override
    public void a(boolean result, Hashtable<String, String> tags) {
        reader.b(result,tags);
    }

    @Override
    public void b(boolean result, Hashtable<String, String> tags) {
        reader.c(result, tags);
    }

    @Override
    public void c(Hashtable<String, String> data) {
        reader.d(data);
    }

    @Override
    public void c(boolean isCorrectKey) {
        reader.k(isCorrectKey);
    }

    @Override
    public void a(boolean flag, String ksn, String atr, int atrLength) {
        // The ATR length goes in as a decimal string beside ksn and atr; a null ksn or atr throws
        // NullPointerException from Hashtable.
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("ksn", ksn);
        tags.put("atr", atr);
        tags.put("atrLength", "" + atrLength);
        reader.h(flag, tags);
    }

    @Override
    public void a(com.bbpos.bb03z.l.t smcOperationSecondaryStatus,String smcOperationSecondaryStatusData) {
        reader.a(TypeMapper.map(smcOperationSecondaryStatus), smcOperationSecondaryStatusData);
    }

    @Override
    public void h(String battery) {
        reader.g(battery);
    }

    @Override
    public void a(com.bbpos.bb03z.l.s primaryCommand, String btleDeviceName) {

    }

    @Override
    public void i(String err) {

    }

    @Override
    public void a(com.bbpos.bb03z.l.u batchDataOperationResult, Hashtable<String, String> batchInformation) {
        // Only the result is mapped and forwarded; batchInformation is dropped.
        reader.a(TypeMapper.map(batchDataOperationResult));
    }

    @Override
    public void d(boolean result) {
        reader.l(result);
    }

    @Override
    public void a(com.bbpos.bb03z.l.t smcOperationCompleteResult) {
        reader.a(TypeMapper.map(smcOperationCompleteResult));
    }

    @Override
    public void d(Hashtable<Integer, String> data) {
        // This table is keyed by Integer, unlike the String-keyed tag maps above.
        reader.g(data);
    }

    @Override
    public void j(String sp) {
        reader.h(sp);
    }

    @Override
    public void m() {

    }

    @Override
    public void a(com.bbpos.bb03z.l.c cardType) {
        reader.a(TypeMapper.map(cardType));
    }

    @Override
    public void n() {

    }

    @Override
    public void o() {

    }

    @Override
    public void c(boolean result, Hashtable<String, String> data) {

    }

    @Override
    public void a(com.bbpos.bb03z.l.o batchDataOperationResult, Hashtable<String, Object> batchInfo) {

    }

    @Override
    public void p() {

    }

    @Override
    public void a(com.bbpos.bb03z.l.r command, String commandData) {

    }

    @Override
    public void e(Hashtable<String, Object> tlv) {

    }

    @Override
    public void f(Hashtable<String, com.bbpos.bb03z.l.t> smcOpenStatus) {

    }

    @Override
    public void q() {
        // These three no-argument events forward with no data; t() below is ignored.
        reader.y();
    }

    @Override
    public void r() {
        reader.z();
    }

    @Override
    public void s() {
        reader.B();
    }

    @Override
    public void a(com.bbpos.bb03z.l.w batchDataOperationResult, Hashtable<String, Object> batchInfo) {

    }

    @Override
    public void t() {

    }
}

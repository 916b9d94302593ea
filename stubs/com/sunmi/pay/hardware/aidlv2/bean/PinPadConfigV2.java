// Stand-in for the Sunmi pay SDK's PIN pad settings.
package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * Unlike the SDK bean, which crosses the AIDL boundary and so implements Parcelable, this one only
 * keeps the values set.
 */
public class PinPadConfigV2 {
    private int pinPadType, pinType, algorithmType, keySystem, timeout, pinKeyIndex, maxInput, minInput;
    private boolean orderNumKey;
    private byte[] pan;

    public void setPinPadType(int pinPadType) {
        this.pinPadType = pinPadType;
    }

    public void setPinType(int pinType) {
        this.pinType = pinType;
    }

    public int getPinType() {
        return pinType;
    }

    public void setOrderNumKey(boolean orderNumKey) {
        this.orderNumKey = orderNumKey;
    }

    public void setAlgorithmType(int algorithmType) {
        this.algorithmType = algorithmType;
    }

    public void setKeySystem(int keySystem) {
        this.keySystem = keySystem;
    }

    /** The 12 PAN digits, as ASCII, that the PIN block is made with. */
    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPinKeyIndex(int pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }

    public void setMaxInput(int maxInput) {
        this.maxInput = maxInput;
    }

    public int getMaxInput() {
        return maxInput;
    }

    public void setMinInput(int minInput) {
        this.minInput = minInput;
    }

    public int getMinInput() {
        return minInput;
    }
}

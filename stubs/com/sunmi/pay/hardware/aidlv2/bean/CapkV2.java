// Stand-in for the Sunmi pay SDK's certification authority public key.
package com.sunmi.pay.hardware.aidlv2.bean;

public class CapkV2 {
    public byte[] rid, modul, exponent, expDate, checkSum;
    public byte index, hashInd, arithInd;
}

// Stand-in for the terminal's EMV core SDK: a certification authority public key.
package com.pos.sdk.emvcore;

public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte[] Modul = new byte[248];
    public int ModulLen;
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    public byte[] CheckSum = new byte[20];
}

// Stand-in for the terminal's EMV core SDK: one application (AID) that the terminal supports, with its risk
// parameters. dDOL and tDOL hold their length in byte 0.
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public int AidLen;
    public byte[] Version = new byte[2];
    public byte SelFlag;
    public byte[] dDOL = new byte[256];
    public byte[] tDOL = new byte[256];
    public byte[] TACDefault = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte[] TACOnline = new byte[5];
    public int Threshold;
    public int TargetPer;
    public int MaxTargetPer;
    public int FloorLimit;
    public int TermLeastTransLimit;
    public int ContactlessTransMoneyLimit;
    public int ContactlessOfflineTransMoneyLimit;
    public int TermDoCvmMoneyLimit;
}

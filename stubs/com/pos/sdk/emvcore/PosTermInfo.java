// Stand-in for the terminal's EMV core SDK: the options of the transaction the kernel runs (type, EC, forced
// online, exception file, PIN bypass, holder confirmation, PSE selection).
package com.pos.sdk.emvcore;

public class PosTermInfo {
    public byte bTransType;
    public byte bTermEcSpt;
    public byte bForcedOnline;
    public byte bExceptionFile;
    public byte bBypassPIN;
    public byte bHolderConfirm;
    public byte bSurportPSESel;
}

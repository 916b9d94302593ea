// Stand-in for the terminal's EMV core SDK: the terminal parameters that the EMV kernel keeps (tags 9F35, 9F33,
// 9F40, 9F1C, 9F1A, 9F16, 9F15, 9F4E, 5F2A, 5F36, 9F3C, 9F3D).
package com.pos.sdk.emvcore;

public class PosEmvParam {
    public byte TerminalType;
    public byte[] Capability = new byte[3];
    public byte[] ExCapability = new byte[5];
    public byte[] TermId = new byte[8];
    public byte[] CountryCode = new byte[2];
    public byte[] MerchId = new byte[15];
    public byte[] MerchCateCode = new byte[2];
    public byte[] MerchName = new byte[128];
    public byte[] TransCurrCode = new byte[2];
    public byte TransCurrExp;
    public byte[] ReferCurrCode = new byte[2];
    public int ReferCurrCon;
    public byte ReferCurrExp;
}

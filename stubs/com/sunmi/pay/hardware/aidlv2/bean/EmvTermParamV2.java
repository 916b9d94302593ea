// Stand-in for the Sunmi pay SDK's EMV terminal parameters (tags 9F35, 9F1A, 9F33, 9F40, 9F66 as hex).
package com.sunmi.pay.hardware.aidlv2.bean;

public class EmvTermParamV2 {
    public String terminalType;
    public String countryCode;
    public String capability;
    public String addCapability;
    public String TTQ;
}

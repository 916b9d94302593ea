// Stand-in for the Sunmi pay SDK's EMV transaction data: amount in minor units, type, flow and card type.
package com.sunmi.pay.hardware.aidlv2.bean;

public class EMVTransDataV2 {
    public String amount;
    public String transType;
    public int flowType;
    public int cardType;
}

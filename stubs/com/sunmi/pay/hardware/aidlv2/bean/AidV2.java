// Stand-in for the Sunmi pay SDK's EMV application (AID) parameters.
package com.sunmi.pay.hardware.aidlv2.bean;

public class AidV2 {
    public byte[] cvmLmt, termClssLmt, termClssOfflineFloorLmt, termOfflineFloorLmt, aid, floorLimit, threshold,
            TACDenial, TACOnline, TACDefault, AcquierId, dDOL, version, merchName, merchCateCode, merchId,
            referCurrCode;
    public byte selFlag, targetPer, maxTargetPer, referCurrExp;
}

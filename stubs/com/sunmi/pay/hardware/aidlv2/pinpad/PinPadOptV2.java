// Stand-in for the Sunmi pay SDK's PIN pad interface.
package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;

public interface PinPadOptV2 {
    void initPinPad(PinPadConfigV2 config, PinPadListenerV2 listener) throws RemoteException;
}

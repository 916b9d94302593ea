// Stand-in for the Sunmi pay SDK's PIN pad callbacks.
package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

public interface PinPadListenerV2 {
    void onPinLength(int len) throws RemoteException;

    void onConfirm(int type, byte[] pinBlock) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int code) throws RemoteException;

    abstract class Stub implements PinPadListenerV2 {
    }
}

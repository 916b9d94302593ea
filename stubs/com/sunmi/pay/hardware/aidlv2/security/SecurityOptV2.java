// Stand-in for the Sunmi pay SDK's key store interface.
package com.sunmi.pay.hardware.aidlv2.security;

import android.os.RemoteException;

public interface SecurityOptV2 {
    int savePlaintextKey(int keyType, byte[] keyValue, byte[] checkValue, int keyAlgType, int keyIndex)
            throws RemoteException;

    int saveCiphertextKey(int keyType, byte[] keyValue, byte[] checkValue, int encryptIndex, int keyAlgType,
                          int keyIndex) throws RemoteException;
}

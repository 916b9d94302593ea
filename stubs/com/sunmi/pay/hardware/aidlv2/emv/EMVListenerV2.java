// Stand-in for the Sunmi pay SDK's EMV kernel callbacks: each step waits for the matching import on EMVOptV2.
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;

import java.util.List;

public interface EMVListenerV2 {
    void onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) throws RemoteException;

    void onAppFinalSelect(String tag9F06value) throws RemoteException;

    void onConfirmCardNo(String cardNo) throws RemoteException;

    void onRequestShowPinPad(int pinType, int remainTime) throws RemoteException;

    void onCertVerify(String certType, String certInfo) throws RemoteException;

    void onOnlineProc() throws RemoteException;

    void onTransResult(int code, String desc) throws RemoteException;

    abstract class Stub implements EMVListenerV2 {
    }
}

// Stand-in for the Sunmi pay SDK's EMV kernel interface.
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;

/**
 * Unlike the AIDL interface it imitates, this one does not extend android.os.IInterface, so it has
 * no asBinder.
 */
public interface EMVOptV2 {
    int addAid(AidV2 aid) throws RemoteException;

    int addCapk(CapkV2 capk) throws RemoteException;

    int deleteAid(String aid) throws RemoteException;

    int deleteCapk(String rid, String index) throws RemoteException;

    int setTerminalParam(EmvTermParamV2 param) throws RemoteException;

    void initEmvProcess() throws RemoteException;

    void setTlvList(int opCode, String[] tags, String[] values) throws RemoteException;

    void transactProcess(EMVTransDataV2 data, EMVListenerV2 listener) throws RemoteException;

    void importAppSelect(int index) throws RemoteException;

    void importAppFinalSelectStatus(int status) throws RemoteException;

    void importCardNoStatus(int status) throws RemoteException;

    void importCertStatus(int status) throws RemoteException;

    void importPinInputStatus(int pinType, int status) throws RemoteException;

    void importOnlineProcStatus(int status) throws RemoteException;

    int getTlvList(int opCode, String[] tags, byte[] out) throws RemoteException;
}

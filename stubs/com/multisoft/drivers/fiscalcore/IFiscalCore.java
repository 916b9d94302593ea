// Stand-in for the vendor's fiscal core AIDL interface, with the members that the fiscal register plugin calls.
// Each call that fails reports its error through the IExceptionCallback it is given.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares the calls of the fiscal core; all of them except IsReady and FDI_GetDocJSON take the
 * IExceptionCallback that receives their error.
 */
public interface IFiscalCore extends IInterface {
    boolean IsReady() throws RemoteException;

    String GetRegNum(IExceptionCallback cb) throws RemoteException;

    String GetSerial(IExceptionCallback cb) throws RemoteException;

    int GetDayNumber(IExceptionCallback cb) throws RemoteException;

    int FNGetLastFDNumber(IExceptionCallback cb) throws RemoteException;

    String GetFiscalModuleVersion(IExceptionCallback cb) throws RemoteException;

    String FNGetNumber(IExceptionCallback cb) throws RemoteException;

    int GetDayState(IExceptionCallback cb) throws RemoteException;

    int GetRecState(IExceptionCallback cb) throws RemoteException;

    void OpenDay(String userName, IExceptionCallback cb) throws RemoteException;

    void CloseDay(String userName, IExceptionCallback cb) throws RemoteException;

    void SetUserName(String userName, IExceptionCallback cb) throws RemoteException;

    void SetTaxationUsing(int taxSystem, IExceptionCallback cb) throws RemoteException;

    void OpenRec(int type, IExceptionCallback cb) throws RemoteException;

    void SetShowTaxes(boolean show, IExceptionCallback cb) throws RemoteException;

    void SetItemTaxes(int tax, IExceptionCallback cb) throws RemoteException;

    void SetTagAttribute(int tag, String value, IExceptionCallback cb) throws RemoteException;

    void PrintRecItem(String quantity, String price, String name, String code, IExceptionCallback cb) throws RemoteException;

    void SendClientAddress(String address, IExceptionCallback cb) throws RemoteException;

    void PrintRecTotal(IExceptionCallback cb) throws RemoteException;

    void PrintRecItemPay(int type, String amount, String label, IExceptionCallback cb) throws RemoteException;

    void CloseRec(IExceptionCallback cb) throws RemoteException;

    void RecVoid(IExceptionCallback cb) throws RemoteException;

    void PrintXReport(IExceptionCallback cb) throws RemoteException;

    int OFDGetQueuedMessagesCount(IExceptionCallback cb) throws RemoteException;

    int OFDGetFirstQueuedDocNumber(IExceptionCallback cb) throws RemoteException;

    String OFDGetLastNotSentDocTime(IExceptionCallback cb) throws RemoteException;

    int FNGetRegistrationsMade(IExceptionCallback cb) throws RemoteException;

    int FNGetRegTaxSystemByNum(int number, IExceptionCallback cb) throws RemoteException;

    int FNGetRegFDByNum(int number, IExceptionCallback cb) throws RemoteException;

    void QueryFiscalDocInfo(int documentNumber, IExceptionCallback cb) throws RemoteException;

    String FDI_GetDocJSON() throws RemoteException;

    void FNPrintDocFromArchive(int documentNumber, IExceptionCallback cb) throws RemoteException;

    void PrintQRCode(String data, int size, IExceptionCallback cb) throws RemoteException;

    void PrintLine(int font, String text, IExceptionCallback cb) throws RemoteException;

    void FNMakeCorrectionRec(int orderType, String cash, String ecash, String prepayment, String credit, String exchange,
                             int tax, int correctionType, String description, String date, String number,
                             IExceptionCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IFiscalCore {
        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IFiscalCore";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service runs in this process here, so the binder is the core itself. */
        public static IFiscalCore asInterface(IBinder binder) {
            // AIDL-generated code wraps a binder from another process in a proxy, but this gives
            // null for any binder with no local interface under the descriptor. The Stub also has
            // no onTransact, so no call can arrive over a transaction.
            return binder == null ? null : (IFiscalCore) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

// Stand-in for the vendor's fiscal core AIDL callback: the service reports the error of a call through it.
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExceptionCallback extends IInterface {
    void HandleException(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IExceptionCallback {
        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IExceptionCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

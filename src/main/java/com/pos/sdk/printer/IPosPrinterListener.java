/*
 * Defines the callbacks through which a printer reports info codes, error codes and cursor
 * rectangle changes, and carries them across process boundaries over Binder. An implementation
 * subclasses Stub, which unpacks each incoming transaction and calls the matching method. A caller
 * holding only an IBinder gets a Proxy from asInterface; the Proxy packs the arguments into a
 * Parcel and sends them with the same transaction code. Both ends must agree on the descriptor
 * string, the transaction codes and the order of the ints in each Parcel.
 */
package com.pos.sdk.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a printer reports.
 */
public interface IPosPrinterListener extends IInterface {
    void onInfo(int what, int extra) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    void onCursorChanged(int x, int y, int width, int height) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterListener {
        /**
         * Interface token that Proxy writes first and enforceInterface checks; it is also the key
         * for queryLocalInterface, so it must match on both ends.
         */
        private static final String DESCRIPTOR = "IPosPrinterListener";

        /**
         * These offsets from FIRST_CALL_TRANSACTION are the wire contract with the peer; changing
         * or reordering them makes calls land on the wrong method.
         */
        static final int TRANSACTION_onInfo_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onError_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCursorChanged_3 = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface called in the same process
            // gets this object back instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosPrinterListener asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosPrinterListener ? (IPosPrinterListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the standard interface query with the descriptor; no token check is made
            // because such a query carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onInfo_1: {
                    // Checks the interface token at the head of the Parcel before any argument is
                    // read; a mismatch throws instead of dispatching.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads what, then extra, in the order Proxy.onInfo wrote them.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    onInfo(arg0, arg1);
                    // Marks the reply as successful, so readException on the calling side returns
                    // without throwing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    onError(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCursorChanged_3: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads x, y, width and height in the order Proxy.onCursorChanged wrote them.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    onCursorChanged(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Any code not handled here goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosPrinterListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onInfo(int what, int extra) throws RemoteException {
                // Both Parcels come from a shared pool, and the finally block returns them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(extra);
                    // Flags 0 makes this a blocking two-way call that waits until the remote
                    // onTransact has filled the reply.
                    remote.transact(TRANSACTION_onInfo_1, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply; otherwise
                    // it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int what, int extra) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(extra);
                    remote.transact(TRANSACTION_onError_2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCursorChanged(int x, int y, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    remote.transact(TRANSACTION_onCursorChanged_3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Defines the callbacks through which the accessory service reports info, errors and raw command
 * replies, plus the Binder plumbing that carries them between processes. A Stub subclass receives
 * calls: onTransact unpacks each incoming parcel and invokes the matching method. A Proxy wraps a
 * remote binder and packs each call into a parcel. asInterface picks between the two, returning
 * the object itself when it lives in this process. Every callback is sent as a two-way
 * transaction, so the sender waits until the receiver's method has returned.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the accessory service reports.
 */
public interface IPosAccessoryListener extends IInterface {
    void onInfo(int what, int extra) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    void onTransmitRawCmdRet(byte[] data) throws RemoteException;

    /**
     * Base for a listener living in this process; a subclass implements the three callbacks and is
     * handed to the service as a binder.
     */
    abstract class Stub extends Binder implements IPosAccessoryListener {
        /**
         * Interface token that each proxy call writes first and each onTransact case checks with
         * enforceInterface, so both ends must carry the same string.
         */
        private static final String DESCRIPTOR = "IPosAccessoryListener";

        /**
         * One code per method in declaration order; both processes must agree on these values, so
         * renumbering misroutes calls from a peer still using the old numbers.
         */
        static final int TRANSACTION_onInfo_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onError_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onTransmitRawCmdRet_3 = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object and skip the proxy for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosAccessoryListener asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosAccessoryListener ? (IPosAccessoryListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before the method switch and before any
            // token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onInfo_1: {
                    // Each case reads arguments in the exact order the proxy wrote them, because a
                    // Parcel is read sequentially, then writes only the no-exception marker since
                    // the callbacks return nothing.
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    onInfo(arg0, arg1);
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
                case TRANSACTION_onTransmitRawCmdRet_3: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray gives null when the sender wrote a null array, so an
                    // onTransmitRawCmdRet implementation can receive null.
                    byte[] arg0 = data.createByteArray();
                    onTransmitRawCmdRet(arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes outside this table go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the listener lives in another process: each call packs its arguments into
         * pooled parcels and sends them through remote.
         */
        private static class Proxy implements IPosAccessoryListener {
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
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(extra);
                    // Flags 0 makes a blocking two-way call; readException rethrows any exception
                    // the receiving side reported, and the finally block recycles both parcels
                    // even when transact throws.
                    remote.transact(TRANSACTION_onInfo_1, _data, _reply, 0);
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
            public void onTransmitRawCmdRet(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_onTransmitRawCmdRet_3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

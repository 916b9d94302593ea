/*
 * Carries three event callbacks that send only int values across processes. The nested Stub
 * receives parceled calls and dispatches them to a subclass's onInfo, onError and onCardDetected.
 * The private Proxy wraps a remote binder and writes each call as the interface token followed by
 * the arguments in parameter order. IPosCardService hands one of these to the service through
 * registerListener and asInterface. Both sides must agree on the descriptor and the three
 * transaction codes, because onTransact rejects a foreign token and routes a call solely by its
 * code.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the card service reports.
 */
public interface IPosCardListener extends IInterface {
    /**
     * Each callback sends only ints. The Proxy waits for the reply, so the sending thread is held
     * until the receiving implementation has returned.
     */
    void onInfo(int what, int extra) throws RemoteException;

    void onError(int what, int extra) throws RemoteException;

    void onCardDetected(int cardType) throws RemoteException;

    abstract class Stub extends Binder implements IPosCardListener {
        private static final String DESCRIPTOR = "IPosCardListener";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order. Stub and Proxy share
         * them, so both ends of a call need the same numbering.
         */
        static final int TRANSACTION_onInfo_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onError_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCardDetected_3 = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Attaching under the descriptor lets queryLocalInterface in this process return this
         * object directly.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosCardListener asInterface(IBinder binder) {
            if (binder == null) return null;
            // A hit means the listener lives in this process and is called without parceling. Any
            // other binder is wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosCardListener ? (IPosCardListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onInfo_1: {
                    // Throws if the parcel's token differs from the descriptor, so no arguments
                    // are read from a call meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the Proxy's write order: what, then extra.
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
                case TRANSACTION_onCardDetected_3: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    onCardDetected(arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes this interface does not define go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Wraps a remote listener binder and turns each method into one synchronous transact.
         */
        private static class Proxy implements IPosCardListener {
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
                    // Flags 0 makes this a two-way call. It returns only after the remote onInfo
                    // has run, and a dead remote process shows up as RemoteException.
                    remote.transact(TRANSACTION_onInfo_1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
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
            public void onCardDetected(int cardType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    remote.transact(TRANSACTION_onCardDetected_3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

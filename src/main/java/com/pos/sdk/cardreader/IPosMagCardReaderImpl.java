/*
 * Defines the binder contract for a magnetic stripe reader: opening it with track, mode and
 * timeout settings, detecting a card, reading reader info, fetching the data of one track and
 * closing. Stub decodes five transaction codes in onTransact, calls the abstract method and writes
 * the reply; Proxy mirrors each method, writing the token and arguments, transacting and reading
 * an exception marker then the result. Reader info crosses the boundary behind a 1 or 0 flag so
 * that a null result survives, and track data travels as a length-prefixed byte array that may be
 * null. Unlike the contact reader, open and close carry no client binder.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A magnetic stripe card reader.
 */
public interface IPosMagCardReaderImpl extends IInterface {
    /**
     * Passes three ints, in this order, to the service and returns its int result; their meaning
     * and valid ranges are set by the implementation.
     */
    int open(int tracks, int mode, int timeout) throws RemoteException;

    int detect() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    /**
     * Returns the raw bytes of the given track as produced by the service, or null if the service
     * returned null.
     */
    byte[] getTraceData(int track) throws RemoteException;

    int close() throws RemoteException;

    abstract class Stub extends Binder implements IPosMagCardReaderImpl {
        /**
         * The token Proxy writes and Stub checks; both must match or the call is rejected.
         */
        private static final String DESCRIPTOR = "IPosMagCardReaderImpl";

        /**
         * Codes run from 1 to 5, following FIRST_CALL_TRANSACTION at 1; Stub and Proxy must use
         * the same numbers.
         */
        static final int TRANSACTION_open_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_detect_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCardReaderInfo_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getTraceData_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_close_5 = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface hand same-process callers this object
            // instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosMagCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process, or one with no matching local interface, is wrapped
            // in a Proxy.
            return local instanceof IPosMagCardReaderImpl ? (IPosMagCardReaderImpl) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Replies to the framework's descriptor query with no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_open_1: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: tracks, mode, then
                    // timeout.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = open(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_detect_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = detect();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getCardReaderInfo_3: {
                    data.enforceInterface(DESCRIPTOR);
                    PosCardReaderInfo result = getCardReaderInfo();
                    reply.writeNoException();
                    // A 1 flag followed by the object, or a lone 0, lets the proxy return null for
                    // a missing info object.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getTraceData_4: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    byte[] result = getTraceData(arg0);
                    reply.writeNoException();
                    // writeByteArray writes a length prefix and the bytes, or a null marker that
                    // createByteArray on the proxy side turns back into null.
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_close_5: {
                    data.enforceInterface(DESCRIPTOR);
                    // close takes no arguments, so only the token is read before the call.
                    int result = close();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unlisted codes go to Binder's default handling, which returns false for ones
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosMagCardReaderImpl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int open(int tracks, int mode, int timeout) throws RemoteException {
                // Both parcels are pooled and recycled in finally, including when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tracks);
                    _data.writeInt(mode);
                    _data.writeInt(timeout);
                    remote.transact(TRANSACTION_open_1, _data, _reply, 0);
                    // Rethrows any exception the service recorded, before the result is read.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int detect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_detect_2, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public PosCardReaderInfo getCardReaderInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCardReaderInfo_3, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag yields null without reading further; otherwise CREATOR rebuilds the
                    // info from the reply.
                    PosCardReaderInfo result = _reply.readInt() != 0 ? PosCardReaderInfo.CREATOR.createFromParcel(_reply) : null;
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getTraceData(int track) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(track);
                    remote.transact(TRANSACTION_getTraceData_4, _data, _reply, 0);
                    _reply.readException();
                    // Returns a new array holding the reply bytes, or null when the service sent
                    // null.
                    byte[] result = _reply.createByteArray();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; the service's int result comes back after
                    // the exception marker.
                    remote.transact(TRANSACTION_close_5, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

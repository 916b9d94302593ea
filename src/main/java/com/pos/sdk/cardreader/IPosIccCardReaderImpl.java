/*
 * Defines the binder contract for a contact card reader: opening it for a client, detecting and
 * resetting the card, reading reader info, tuning APDU exchange and closing. Stub decodes each of
 * eight transaction codes in onTransact, calls the abstract method and writes the reply; Proxy
 * mirrors every method by writing the token and arguments, transacting and reading the reply in
 * the same order. Two reply shapes need care: getCardReaderInfo sends a 1 or 0 flag before an
 * optional parcelable so null can cross the boundary, and transmitApdu returns its response and
 * status through PosByteArray out-parameters that the service fills and sends back after the int
 * result. open and close both carry a client binder from the caller.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * A contact (ICC) card reader.
 */
public interface IPosIccCardReaderImpl extends IInterface {
    /**
     * Sends the parameter bytes and a client binder to the service and returns its int result; how
     * the service uses the client binder is not defined here.
     */
    int open(byte[] params, IBinder client) throws RemoteException;

    int detect() throws RemoteException;

    int reset() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int setTransmitApduTimeout(long timeout) throws RemoteException;

    int setTransmitApduGetRspType(int type) throws RemoteException;

    /**
     * response and status are out-parameters: Proxy sends only the APDU bytes and fills these two
     * from the reply, never sending their current contents.
     */
    int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray status) throws RemoteException;

    int close(IBinder client) throws RemoteException;

    abstract class Stub extends Binder implements IPosIccCardReaderImpl {
        /**
         * The token both sides must share; enforceInterface rejects calls carrying any other
         * token.
         */
        private static final String DESCRIPTOR = "IPosIccCardReaderImpl";

        /**
         * With FIRST_CALL_TRANSACTION at 1, these codes run 1 to 8 in declaration order;
         * reordering or renumbering them on one side only would send calls to the wrong method.
         */
        static final int TRANSACTION_open_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_detect_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reset_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCardReaderInfo_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setTransmitApduTimeout_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setTransmitApduGetRspType_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_transmitApdu_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_close_8 = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registers this object so that asInterface can return it directly to a caller in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosIccCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers reach the Stub with no parceling; for them, response and status
            // are the caller's own objects rather than copies read from a reply.
            return local instanceof IPosIccCardReaderImpl ? (IPosIccCardReaderImpl) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_open_1: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length-prefixed array written by writeByteArray,
                    // giving null when a null array was sent.
                    byte[] arg0 = data.createByteArray();
                    // The client binder comes back as a strong reference that the implementation
                    // can keep or compare.
                    IBinder arg1 = data.readStrongBinder();
                    int result = open(arg0, arg1);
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
                case TRANSACTION_reset_3: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = reset();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getCardReaderInfo_4: {
                    data.enforceInterface(DESCRIPTOR);
                    PosCardReaderInfo result = getCardReaderInfo();
                    reply.writeNoException();
                    // Writes 1 and the object, or only 0, so the proxy can tell a null result from
                    // an empty one; Proxy reads this flag before calling CREATOR.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setTransmitApduTimeout_5: {
                    data.enforceInterface(DESCRIPTOR);
                    long arg0 = data.readLong();
                    int result = setTransmitApduTimeout(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setTransmitApduGetRspType_6: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int result = setTransmitApduGetRspType(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_transmitApdu_7: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    // The service always starts from fresh, empty holders, because the proxy never
                    // sends the caller's response or status.
                    PosByteArray arg1 = new PosByteArray();
                    PosByteArray arg2 = new PosByteArray();
                    int result = transmitApdu(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Each out-parameter is written as a 1 flag then its contents, after the int
                    // result; for example the reply holds the no-exception marker, the result, 1,
                    // the response, 1, the status.
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    reply.writeInt(1);
                    arg2.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_close_8: {
                    data.enforceInterface(DESCRIPTOR);
                    // close receives the client binder, just as open does.
                    IBinder arg0 = data.readStrongBinder();
                    int result = close(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Any code not listed falls through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosIccCardReaderImpl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int open(byte[] params, IBinder client) throws RemoteException {
                // Parcels are taken from the pool and recycled in finally whether or not the call
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray accepts null and writes a marker that createByteArray on the
                    // Stub side turns back into null.
                    _data.writeByteArray(params);
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_open_1, _data, _reply, 0);
                    // readException rethrows any exception the service wrote, so the result is
                    // read only on success.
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
            public int reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reset_3, _data, _reply, 0);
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
                    remote.transact(TRANSACTION_getCardReaderInfo_4, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service returned null, and nothing further is read.
                    PosCardReaderInfo result = _reply.readInt() != 0 ? PosCardReaderInfo.CREATOR.createFromParcel(_reply) : null;
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setTransmitApduTimeout(long timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(timeout);
                    remote.transact(TRANSACTION_setTransmitApduTimeout_5, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setTransmitApduGetRspType(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_setTransmitApduGetRspType_6, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(apdu);
                    remote.transact(TRANSACTION_transmitApdu_7, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // When the caller passes a null response, the contents are still read into a
                    // throwaway holder so that the read position moves past them before the status
                    // flag is read.
                    if (_reply.readInt() != 0) (response != null ? response : new PosByteArray()).readFromParcel(_reply);
                    // The status is read last, so when status is null its bytes are left unread
                    // and no later read is shifted.
                    if (_reply.readInt() != 0 && status != null) status.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int close(IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the client binder so the service can match this close to the caller.
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_close_8, _data, _reply, 0);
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

/*
 * Defines a Binder IPC contract for a contactless card reader, with a Stub that receives calls and
 * a Proxy that makes them. The call flow matches the Mifare reader: the Proxy writes the token,
 * its arguments and a code, and onTransact replies with a no-exception header, an int result and
 * any flagged out-parameters. Here transmitApdu returns two out-parameters, response then status,
 * in that fixed order. The Proxy must consume them in sequence even when the caller does not want
 * one.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * A contactless (PICC) card reader.
 */
public interface IPosPiccCardReaderImpl extends IInterface {
    int open(IBinder client) throws RemoteException;

    int detect(String params) throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray status) throws RemoteException;

    int transmitRawCmd(byte[] cmd, PosByteArray response) throws RemoteException;

    int getCurrentOperation() throws RemoteException;

    int removeCard(int mode, int timeout) throws RemoteException;

    int close(IBinder client) throws RemoteException;

    abstract class Stub extends Binder implements IPosPiccCardReaderImpl {
        /**
         * This descriptor differs from the Mifare reader's. asInterface on a Mifare binder
         * therefore yields a Proxy whose calls fail enforceInterface.
         */
        private static final String DESCRIPTOR = "IPosPiccCardReaderImpl";

        /**
         * The codes are numbered independently of the Mifare interface; close is
         * FIRST_CALL_TRANSACTION + 7 here but + 9 there.
         */
        static final int TRANSACTION_open_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_detect_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCardReaderInfo_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_transmitApdu_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_transmitRawCmd_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCurrentOperation_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_removeCard_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_close_8 = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registration under DESCRIPTOR is what lets asInterface find this object locally.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosPiccCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process Stub is returned as-is; other binders are wrapped in a Proxy.
            return local instanceof IPosPiccCardReaderImpl ? (IPosPiccCardReaderImpl) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_open_1: {
                    // A token mismatch stops the call before the client binder is read.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder arg0 = data.readStrongBinder();
                    int result = open(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_detect_2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel's readString returns null when the Proxy wrote null, so detect may
                    // receive null params.
                    String arg0 = data.readString();
                    int result = detect(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getCardReaderInfo_3: {
                    data.enforceInterface(DESCRIPTOR);
                    PosCardReaderInfo result = getCardReaderInfo();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_transmitApdu_4: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    // Two fresh out-objects are created here; the caller's objects never travel to
                    // this side.
                    PosByteArray arg1 = new PosByteArray();
                    PosByteArray arg2 = new PosByteArray();
                    int result = transmitApdu(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Response is written before status, each behind a flag of 1. The Proxy relies
                    // on this order to parse them.
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    reply.writeInt(1);
                    arg2.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_transmitRawCmd_5: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    // There is one out-parameter, returned after the result behind a flag, as in
                    // transmitApdu.
                    PosByteArray arg1 = new PosByteArray();
                    int result = transmitRawCmd(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_getCurrentOperation_6: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments are sent beyond the token; only the int result comes back.
                    int result = getCurrentOperation();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_removeCard_7: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    // Mode and timeout are read in the order the Proxy writes them.
                    int result = removeCard(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_close_8: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder arg0 = data.readStrongBinder();
                    int result = close(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unlisted codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling-side half: each method makes one blocking transact on the wrapped binder and
         * unpacks the reply in the Stub's write order.
         */
        private static class Proxy implements IPosPiccCardReaderImpl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int open(IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_open_1, _data, _reply, 0);
                    // This rethrows an exception the other side sent in place of the no-exception
                    // header, before the result is read.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int detect(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(params);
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
                    // A flag of 0 gives null, which callers must expect.
                    PosCardReaderInfo result = _reply.readInt() != 0 ? PosCardReaderInfo.CREATOR.createFromParcel(_reply) : null;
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
                    remote.transact(TRANSACTION_transmitApdu_4, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // When the caller passes no response, the bytes are still read into a
                    // throwaway object. Status follows in the same reply, and skipping this read
                    // would make status parse the response's bytes instead.
                    if (_reply.readInt() != 0) (response != null ? response : new PosByteArray()).readFromParcel(_reply);
                    // Status is the last field, so skipping it for a null status leaves nothing
                    // misread.
                    if (_reply.readInt() != 0 && status != null) status.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int transmitRawCmd(byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    remote.transact(TRANSACTION_transmitRawCmd_5, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // The raw-command response is copied into the caller's object only when one
                    // was passed and the flag is nonzero.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentOperation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCurrentOperation_6, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeCard(int mode, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    _data.writeInt(timeout);
                    // Mode and timeout are sent unchanged, in the order onTransact reads them.
                    remote.transact(TRANSACTION_removeCard_7, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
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
                    _data.writeStrongBinder(client);
                    // The same kind of client binder that open sent goes back to the Stub here.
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

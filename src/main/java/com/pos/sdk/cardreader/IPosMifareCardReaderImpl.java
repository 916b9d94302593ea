/*
 * Defines a Binder IPC contract for a Mifare card reader. Stub is the receiving side, and Proxy is
 * the calling side. A Proxy method writes the DESCRIPTOR token, then its arguments, then sends one
 * transaction code synchronously. Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the implementation, and writes a no-exception header and the int result. For
 * out-parameters it also writes a presence flag and the filled object, which Proxy reads back into
 * the caller's object. Both sides must agree on the descriptor, the codes and the field order.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * A Mifare card reader.
 */
public interface IPosMifareCardReaderImpl extends IInterface {
    int open(int cardType, IBinder client) throws RemoteException;

    int detect() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int transmitApdu(byte[] apdu, PosByteArray response) throws RemoteException;

    int auth(int keyType, int block, byte[] key, byte[] uid) throws RemoteException;

    int read(int cardType, int block, int length, PosByteArray data) throws RemoteException;

    int write(int cardType, int block, byte[] data) throws RemoteException;

    int operate(int operation, int block, int value, int toBlock, byte[] data) throws RemoteException;

    int removeCard(int mode, int timeout) throws RemoteException;

    int close(IBinder client) throws RemoteException;

    abstract class Stub extends Binder implements IPosMifareCardReaderImpl {
        /**
         * Each Proxy call writes this as the interface token, and enforceInterface checks it. It
         * is also the key attachInterface registers and queryLocalInterface looks up, so both
         * processes must use the identical string.
         */
        private static final String DESCRIPTOR = "IPosMifareCardReaderImpl";

        /**
         * Each Proxy method sends one of these codes and onTransact switches on it. Detect, for
         * example, is FIRST_CALL_TRANSACTION + 1 on both sides. Renumbering or reordering on only
         * one side routes calls to the wrong method without any error.
         */
        static final int TRANSACTION_open_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_detect_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCardReaderInfo_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_transmitApdu_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_auth_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_read_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_write_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_operate_8 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_removeCard_9 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_close_10 = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly when the caller lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosMifareCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder whose local interface is this type is used directly, so calls skip
            // parceling. Any other binder, including one registered under a different descriptor,
            // gets wrapped in a Proxy.
            return local instanceof IPosMifareCardReaderImpl ? (IPosMifareCardReaderImpl) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A descriptor query is answered before the switch and without an interface-token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_open_1: {
                    // The token the Proxy wrote first is checked here, so a caller using another
                    // descriptor is stopped before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The caller's binder is read as a strong reference and handed to open
                    // unchanged; close receives one the same way.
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
                case TRANSACTION_getCardReaderInfo_3: {
                    data.enforceInterface(DESCRIPTOR);
                    PosCardReaderInfo result = getCardReaderInfo();
                    reply.writeNoException();
                    // The presence flag is 1 followed by the object, or 0 alone for null. The
                    // Proxy reads this flag to decide whether to call CREATOR.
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
                    // The out-parameter is a fresh, empty PosByteArray created on this side, so
                    // nothing from the caller's object is sent. The implementation fills it, and
                    // after the result it is written back behind a flag of 1.
                    PosByteArray arg1 = new PosByteArray();
                    int result = transmitApdu(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_auth_5: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    // Parcel's createByteArray returns null when the sender wrote a null array.
                    // The implementation can therefore receive a null key or uid.
                    byte[] arg2 = data.createByteArray();
                    byte[] arg3 = data.createByteArray();
                    int result = auth(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_read_6: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    // Only the ints cardType, block and length arrive from the caller. The data
                    // comes back solely through arg3, written after the result as for
                    // transmitApdu.
                    PosByteArray arg3 = new PosByteArray();
                    int result = read(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg3.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_write_7: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    byte[] arg2 = data.createByteArray();
                    int result = write(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_operate_8: {
                    data.enforceInterface(DESCRIPTOR);
                    // All four ints are read positionally in the order operation, block, value,
                    // toBlock, matching the Proxy's writes. Since they share one type, a swap on
                    // either side would go unnoticed and pass values to the wrong parameters.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    byte[] arg4 = data.createByteArray();
                    int result = operate(arg0, arg1, arg2, arg3, arg4);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_removeCard_9: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int result = removeCard(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_close_10: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder arg0 = data.readStrongBinder();
                    int result = close(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling-side half wraps the remote binder. Each method builds a request parcel,
         * makes one blocking transact, and reads the reply in the order onTransact wrote it.
         */
        private static class Proxy implements IPosMifareCardReaderImpl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the wrapped binder, not the proxy, lets this object be sent onward in
                // a parcel as the same remote.
                return remote;
            }

            @Override
            public int open(int cardType, IBinder client) throws RemoteException {
                // Both parcels come from Parcel's pool, and the finally block recycles them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    _data.writeStrongBinder(client);
                    // Flags of 0 make this a two-way call, so it blocks until onTransact has
                    // written the reply.
                    remote.transact(TRANSACTION_open_1, _data, _reply, 0);
                    // This consumes the header written by writeNoException. If the other side sent
                    // an exception there instead, it is rethrown here before any result is read.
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
                    // A flag of 0 yields null, so callers must handle a null reader info.
                    PosCardReaderInfo result = _reply.readInt() != 0 ? PosCardReaderInfo.CREATOR.createFromParcel(_reply) : null;
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int transmitApdu(byte[] apdu, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(apdu);
                    remote.transact(TRANSACTION_transmitApdu_4, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // The caller's response is filled in place only when the flag is nonzero and
                    // an object was passed. Skipping the read for a null response is harmless
                    // because nothing else follows in the reply.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int auth(int keyType, int block, byte[] key, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyType);
                    _data.writeInt(block);
                    _data.writeByteArray(key);
                    _data.writeByteArray(uid);
                    remote.transact(TRANSACTION_auth_5, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int read(int cardType, int block, int length, PosByteArray data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    _data.writeInt(block);
                    _data.writeInt(length);
                    remote.transact(TRANSACTION_read_6, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Read data is copied into the caller's PosByteArray the same way. The int
                    // result is returned separately, whether or not data was supplied.
                    if (_reply.readInt() != 0 && data != null) data.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int write(int cardType, int block, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    _data.writeInt(block);
                    // The block data is sent length-prefixed, and a null array arrives as null in
                    // the implementation.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_write_7, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int operate(int operation, int block, int value, int toBlock, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(operation);
                    _data.writeInt(block);
                    _data.writeInt(value);
                    _data.writeInt(toBlock);
                    // Arguments go out in the order onTransact reads them; data is last and may be
                    // null.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_operate_8, _data, _reply, 0);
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
                    // The mode and timeout ints are passed through with no conversion on either
                    // side.
                    remote.transact(TRANSACTION_removeCard_9, _data, _reply, 0);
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
                    // The caller's binder is sent as a strong binder, mirroring open, and is read
                    // back with readStrongBinder.
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_close_10, _data, _reply, 0);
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

/*
 * Defines the remote calls of a PSAM card reader and carries them across an Android binder between
 * processes. A caller gets an implementation from Stub.asInterface, which returns the in-process
 * object directly or wraps a remote binder in Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends them under a fixed transaction code and reads back the
 * result plus any out values. On the receiving side Stub.onTransact switches on that code, reads
 * the same fields in the same order, calls the abstract method a subclass supplies and writes the
 * reply. Both sides must agree on codes, argument order and the 1/0 markers placed before
 * parcelable results.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * A PSAM card reader with its slots.
 */
public interface IPosPsamCardReaderImpl extends IInterface {
    int getNumberOfSlots() throws RemoteException;

    /**
     * slot and params are sent unchanged. client crosses as a binder reference rather than a copy,
     * so the implementation receives an IBinder standing for the caller's object; close takes the
     * same kind of argument.
     */
    int open(int slot, byte[] params, IBinder client) throws RemoteException;

    int detect() throws RemoteException;

    int reset() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    /**
     * The timeout is sent as a full long (writeLong/readLong), so no value is narrowed on the way;
     * neither side checks its range.
     */
    int setTransmitApduTimeout(long timeout) throws RemoteException;

    int setTransmitApduGetRspType(int type) throws RemoteException;

    /**
     * response and status are out parameters: only apdu is sent, and their incoming contents never
     * leave the caller. After the call the Proxy fills them from the reply, except that a null
     * status is simply not read and a null response is read into a discarded object.
     */
    int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray status) throws RemoteException;

    int close(IBinder client) throws RemoteException;

    /**
     * slot is written before params and read back in that order; nothing else travels with this
     * call.
     */
    int switchSlot(int slot, byte[] params) throws RemoteException;

    /**
     * Server-side base: a subclass implements the interface methods, and this class turns incoming
     * transactions into calls on them. It is both the Binder handed to other processes and the
     * implementation, which is why asBinder returns this.
     */
    abstract class Stub extends Binder implements IPosPsamCardReaderImpl {
        /**
         * Interface token written first in every request and checked by enforceInterface before
         * any argument is read. A request carrying any other token is refused by enforceInterface
         * and never reaches the method.
         */
        private static final String DESCRIPTOR = "IPosPsamCardReaderImpl";

        /**
         * One code per method, as consecutive offsets from FIRST_CALL_TRANSACTION; the Proxy sends
         * them and onTransact switches on them. Both must use the same numbers; for example
         * transmitApdu is FIRST_CALL_TRANSACTION + 7 on each side, and a peer with different
         * numbering would have its calls dispatched to the wrong method.
         */
        static final int TRANSACTION_getNumberOfSlots_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_open_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_detect_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_reset_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCardReaderInfo_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setTransmitApduTimeout_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setTransmitApduGetRspType_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_transmitApdu_8 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_close_9 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_switchSlot_10 = IBinder.FIRST_CALL_TRANSACTION + 9;

        /**
         * attachInterface records this object under DESCRIPTOR, which is what lets
         * queryLocalInterface in asInterface find it within the same process and skip the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosPsamCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) return null;
            // In the process that owns the Stub the lookup returns the Stub itself, so calls
            // become plain method calls with no parceling; for a binder from another process it
            // returns null and a Proxy is built instead.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosPsamCardReaderImpl ? (IPosPsamCardReaderImpl) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming call. INTERFACE_TRANSACTION is answered
         * with the descriptor so a peer can ask which interface this is, and codes not listed fall
         * through to Binder's default handling. Each case writes the no-exception header before
         * the result, because the Proxy calls readException before reading anything else.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getNumberOfSlots_1: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getNumberOfSlots();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_open_2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order the Proxy's open wrote them: int
                    // slot, byte array, then binder. Reading them in another order would
                    // misinterpret the bytes.
                    int arg0 = data.readInt();
                    // createByteArray reads a length-prefixed array; a null array written by the
                    // Proxy arrives as null, not as an empty array.
                    byte[] arg1 = data.createByteArray();
                    IBinder arg2 = data.readStrongBinder();
                    int result = open(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_detect_3: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = detect();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_reset_4: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = reset();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getCardReaderInfo_5: {
                    data.enforceInterface(DESCRIPTOR);
                    PosCardReaderInfo result = getCardReaderInfo();
                    reply.writeNoException();
                    // A leading 1 or 0 tells the Proxy whether a PosCardReaderInfo follows; a null
                    // result is sent as the 0 alone, with nothing after it.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setTransmitApduTimeout_6: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a long to match the Proxy's writeLong; reading an int here would
                    // take only part of the value and shift everything after it.
                    long arg0 = data.readLong();
                    int result = setTransmitApduTimeout(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setTransmitApduGetRspType_7: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int result = setTransmitApduGetRspType(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_transmitApdu_8: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    // The out arguments start as fresh empty objects here, since the request
                    // carries no data for them; the implementation fills them during the call.
                    PosByteArray arg1 = new PosByteArray();
                    PosByteArray arg2 = new PosByteArray();
                    int result = transmitApdu(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Reply layout after the header: result int, then marker 1 and response, then
                    // marker 1 and status. The markers are always 1 here because both objects
                    // exist, and the Proxy reads the fields in exactly this order.
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    reply.writeInt(1);
                    arg2.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_close_9: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is the one the Proxy's close wrote, so the
                    // implementation gets the caller's object back as an IBinder.
                    IBinder arg0 = data.readStrongBinder();
                    int result = close(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_switchSlot_10: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    byte[] arg1 = data.createByteArray();
                    int result = switchSlot(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handler instead of being treated as an
                    // error here.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosPsamCardReaderImpl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getNumberOfSlots() throws RemoteException {
                // Both parcels come from the shared pool and are handed back in the finally block,
                // so they are recycled even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getNumberOfSlots_1, _data, _reply, 0);
                    // readException consumes the header written by writeNoException and throws if
                    // the remote side reported an exception instead, so the int below is read only
                    // on success.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int open(int slot, byte[] params, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    // A null params array is written as length -1 and arrives as null on the other
                    // side.
                    _data.writeByteArray(params);
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_open_2, _data, _reply, 0);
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
                    remote.transact(TRANSACTION_detect_3, _data, _reply, 0);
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
                    remote.transact(TRANSACTION_reset_4, _data, _reply, 0);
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
                    remote.transact(TRANSACTION_getCardReaderInfo_5, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker yields null without reading further; a non-zero marker means a
                    // full PosCardReaderInfo follows and is built through its CREATOR.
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
                    // The full 64-bit timeout is written; the Stub reads it back with readLong.
                    _data.writeLong(timeout);
                    remote.transact(TRANSACTION_setTransmitApduTimeout_6, _data, _reply, 0);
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
                    remote.transact(TRANSACTION_setTransmitApduGetRspType_7, _data, _reply, 0);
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
                    // Only the command bytes are sent; the response and status objects supplied by
                    // the caller are not written.
                    _data.writeByteArray(apdu);
                    remote.transact(TRANSACTION_transmitApdu_8, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // A null response is still read, into a throwaway object, because the response
                    // bytes sit in front of the status bytes; leaving them unread would make
                    // status read from the wrong position. status comes last, so when it is null
                    // nothing after it needs consuming.
                    if (_reply.readInt() != 0) (response != null ? response : new PosByteArray()).readFromParcel(_reply);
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
                    // The same client object passed to open should be passed here for the
                    // implementation to match it; the Proxy itself keeps no record of it.
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_close_9, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int switchSlot(int slot, byte[] params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // slot then params, the order the Stub's switchSlot case reads them.
                    _data.writeInt(slot);
                    _data.writeByteArray(params);
                    remote.transact(TRANSACTION_switchSlot_10, _data, _reply, 0);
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

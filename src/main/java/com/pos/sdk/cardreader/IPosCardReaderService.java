/*
 * Defines the binder contract through which a client asks the card reader service which reader
 * types it has and gets the binder for one of them. Stub is the service side: onTransact checks
 * the interface token, decodes each transaction code, calls the matching abstract method and
 * writes the result into the reply. Proxy is the client side: each method writes the token and
 * arguments, sends the same code, then reads an exception marker and the result in the order Stub
 * wrote them.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The card reader service: the types of reader it has, and the binder of each.
 */
public interface IPosCardReaderService extends IInterface {
    /**
     * Returns the supported reader types packed into one int; the encoding is set by the
     * implementing service, not here.
     */
    int getSupportTypes() throws RemoteException;

    /**
     * The reader binder travels as a strong binder, so the caller receives a usable reference to
     * the reader object; the reply carries whatever the implementation returns, including null.
     */
    IBinder getCardReaderByType(int type) throws RemoteException;

    abstract class Stub extends Binder implements IPosCardReaderService {
        /**
         * Proxy writes this token first and Stub checks it, so both sides must hold the same
         * string.
         */
        private static final String DESCRIPTOR = "IPosCardReaderService";

        /**
         * FIRST_CALL_TRANSACTION is 1, so these codes are 1 and 2; Stub and Proxy must agree on
         * every code.
         */
        static final int TRANSACTION_getSupportTypes_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getCardReaderByType_2 = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller runs in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosCardReaderService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process caller gets the Stub itself and calls it directly without parceling;
            // any other binder is wrapped in a Proxy.
            return local instanceof IPosCardReaderService ? (IPosCardReaderService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before the switch, without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getSupportTypes_1: {
                    // enforceInterface throws a SecurityException if the caller did not write this
                    // interface's token first.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getSupportTypes();
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getCardReaderByType_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    IBinder result = getCardReaderByType(arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                default:
                    // Binder's default handling takes all other codes and returns false for ones
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosCardReaderService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getSupportTypes() throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSupportTypes_1, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of a result.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getCardReaderByType(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_getCardReaderByType_2, _data, _reply, 0);
                    _reply.readException();
                    IBinder result = _reply.readStrongBinder();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

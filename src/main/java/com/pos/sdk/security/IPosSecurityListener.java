/*
 * Defines a Binder callback interface that carries events across processes: info and error codes,
 * keyboard key layout and key presses, PIN block and PIN verification results, hardware self-check
 * and sensor reports, and key management results. The receiving side subclasses Stub, and its
 * onTransact unpacks each incoming call by transaction code and invokes the matching method. The
 * sending side gets a listener from Stub.asInterface, which returns either the local object or a
 * Proxy that packs the arguments into a Parcel. Both sides must agree on the descriptor, the
 * transaction codes and the order in which each method's arguments are written and read.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosSecurityListener extends IInterface {
    public void onInfo(int what, int extra) throws RemoteException;
    public void onError(int what, int extra) throws RemoteException;
    /**
     * keys travels as a byte array and keyNum as an int. Proxy writes them in that order and Stub
     * reads them back in that order.
     */
    public void onKeyboardShow(byte[] keys, int keyNum) throws RemoteException;
    public void onKeyboardInput(int keyNum) throws RemoteException;

    public void onPedPinBlockRet(int ret, byte[] pinBlock) throws RemoteException;
    public void onPedVerifyPin(int ret, byte[] plainPinInfo) throws RemoteException;

    public void onHwSelfCheckRet(int selfCheckRet, int tamperStatus) throws RemoteException;
    public void onHwSensorTriggered(int status, byte[] sensorReg, byte[] detectTime) throws RemoteException;

    public void onPedKeyManageRet(int ret) throws RemoteException;

    /**
     * Receiving-side base class. An implementation extends Stub and supplies the nine callbacks,
     * and its Binder is handed to the remote caller, whose calls arrive through onTransact.
     */
    public abstract static class Stub extends Binder implements IPosSecurityListener {

        /**
         * Interface token that Proxy writes before the arguments and Stub checks with
         * enforceInterface. Both ends must use the same string, or every call is rejected with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "IPosSecurityListener";
        /**
         * Transaction codes run from FIRST_CALL_TRANSACTION + 0 through + 8, one per method. Proxy
         * and Stub must number each method the same way, because a peer with a different numbering
         * would have its calls dispatched to another method or treated as unknown.
         */
        static final int TRANSACTION_onInfo = IBinder.FIRST_CALL_TRANSACTION +0;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION +1;
        static final int TRANSACTION_onKeyboardShow = IBinder.FIRST_CALL_TRANSACTION +2;
        static final int TRANSACTION_onKeyboardInput = IBinder.FIRST_CALL_TRANSACTION +3;

        static final int TRANSACTION_onPedPinBlockRet = IBinder.FIRST_CALL_TRANSACTION +4;
        static final int TRANSACTION_onPedVerifyPin = IBinder.FIRST_CALL_TRANSACTION +5;

        static final int TRANSACTION_onHwSelfCheckRet = IBinder.FIRST_CALL_TRANSACTION +6;
        static final int TRANSACTION_onHwSensorTriggered = IBinder.FIRST_CALL_TRANSACTION +7;
        static final int TRANSACTION_onPedKeyManageRet = IBinder.FIRST_CALL_TRANSACTION +8;


        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface in the same process returns the object itself instead of wrapping it in
            // a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a Binder from elsewhere into a listener. A null Binder yields null, a Binder
         * living in this process yields its local implementation, and a remote Binder yields a
         * Proxy that packs every call into a Parcel.
         */
        public static IPosSecurityListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps a local object that is registered under this descriptor
            // but has another type from being cast.
            if (((iin!=null) && (iin instanceof IPosSecurityListener))) {
                return ((IPosSecurityListener)iin);
            }

            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case reads the arguments in exactly the order the matching Proxy method wrote
            // them, calls the implementation, then writes a no-exception marker to the reply.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION is the system's query for the descriptor, and it is
                    // answered without calling any callback.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onInfo:
                    // enforceInterface consumes the leading token and throws if it does not match
                    // DESCRIPTOR, so no arguments are read from a parcel sent for another
                    // interface.
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    int extra = data.readInt();
                    this.onInfo(what, extra);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    // what and extra were declared in the onInfo case. Unbraced cases share the
                    // switch's scope, so this case reassigns them instead of declaring them again.
                    what = data.readInt();
                    extra = data.readInt();
                    this.onError(what, extra);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onKeyboardShow:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns null when the sender wrote a null array, so keys can
                    // reach onKeyboardShow as null. The array is read before keyNum because Proxy
                    // writes it first.
                    byte[] keys = data.createByteArray();
                    int keyNum = data.readInt();
                    this.onKeyboardShow(keys, keyNum);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onKeyboardInput:
                    data.enforceInterface(DESCRIPTOR);
                    keyNum = data.readInt();
                    this.onKeyboardInput(keyNum);
                    reply.writeNoException();
                    return true;

                // From this case on, each case has its own braces, which lets result be declared
                // again in the next case without a clash.
                case TRANSACTION_onPedPinBlockRet: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = data.readInt();
                    byte[] pinBlock = data.createByteArray();
                    this.onPedPinBlockRet(result, pinBlock);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onPedVerifyPin: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = data.readInt();
                    byte[] plainPinInfo = data.createByteArray();
                    this.onPedVerifyPin(result, plainPinInfo);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onHwSelfCheckRet: {
                    data.enforceInterface(DESCRIPTOR);
                    int selfCheckRet = data.readInt();
                    int tamperStatus = data.readInt();
                    this.onHwSelfCheckRet(selfCheckRet, tamperStatus);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onHwSensorTriggered: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    // sensorReg must be read before detectTime to mirror Proxy's write order;
                    // reading them the other way would swap the two arrays.
                    byte[] sensorReg = data.createByteArray();
                    byte[] detectTime = data.createByteArray();
                    this.onHwSensorTriggered(status, sensorReg, detectTime);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onPedKeyManageRet: {
                    data.enforceInterface(DESCRIPTOR);
                    int ret = data.readInt();
                    this.onPedKeyManageRet(ret);
                    reply.writeNoException();
                    return true;
                }

            }
            // Codes not matched above go to Binder's own handling, which deals with the built-in
            // system transactions and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Sending-side wrapper around a remote Binder. Each method packs its arguments into a
         * pooled Parcel and sends it under that method's transaction code.
         */
        private static class Proxy implements IPosSecurityListener {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote Binder, not this wrapper, so passing the proxy on hands over
                // the underlying connection.
                return mRemote;
            }

            /**
             * Reports the same token that this proxy writes at the head of every call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onInfo(int what, int extra) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block, so
                // they go back to the pool even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    data.writeInt(extra);
                    // Flag 0x01 is IBinder.FLAG_ONEWAY, so transact queues the call and returns
                    // without waiting for the listener's method to run.
                    mRemote.transact(Stub.TRANSACTION_onInfo, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int what, int extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    data.writeInt(extra);
                    mRemote.transact(Stub.TRANSACTION_onError, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onKeyboardShow(byte[] keys, int keyNum) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The array goes first, then keyNum, and Stub's onKeyboardShow case reads them
                    // in this same order.
                    data.writeByteArray(keys);
                    data.writeInt(keyNum);
                    mRemote.transact(Stub.TRANSACTION_onKeyboardShow, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onKeyboardInput(int keyNum) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyNum);
                    mRemote.transact(Stub.TRANSACTION_onKeyboardInput, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPedPinBlockRet(int ret, byte[] pinBlock) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Here the int comes before the array, the reverse of onKeyboardShow, to match
                    // how Stub's onPedPinBlockRet case reads them.
                    data.writeInt(ret);
                    data.writeByteArray(pinBlock);
                    mRemote.transact(Stub.TRANSACTION_onPedPinBlockRet, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPedVerifyPin(int ret, byte[] plainPinInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ret);
                    data.writeByteArray(plainPinInfo);
                    mRemote.transact(Stub.TRANSACTION_onPedVerifyPin, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }



            @Override
            public void onHwSelfCheckRet(int selfCheckRet, int tamperStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(selfCheckRet);
                    data.writeInt(tamperStatus);
                    mRemote.transact(Stub.TRANSACTION_onHwSelfCheckRet, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onHwSensorTriggered(int status, byte[] sensorReg, byte[] detectTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    data.writeByteArray(sensorReg);
                    data.writeByteArray(detectTime);
                    mRemote.transact(Stub.TRANSACTION_onHwSensorTriggered, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onPedKeyManageRet(int ret) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ret);
                    mRemote.transact(Stub.TRANSACTION_onPedKeyManageRet, data, _reply, 0x01);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


        }
    }
}

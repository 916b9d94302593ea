/*
 * Defines the Binder contract through which a client asks a system service which optional terminal
 * features it supports, and gets the count that getNumberOfSp reports. Stub.asInterface returns
 * the service object itself when it lives in the caller's process, and otherwise wraps the binder
 * in Proxy. Each Proxy call writes the interface token and any argument into a Parcel, sends it
 * with a fixed transaction code, then reads an exception header followed by one int.
 * Stub.onTransact does the reverse on the service side: it checks the token, calls the matching
 * method, and writes the same header and int. Both sides must therefore agree on the codes and on
 * this order.
 */
package com.pos.sdk.servicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Servicemanager 的系统检测，主要用于监测系统支持的特性
 */
public interface IPosServiceManagerService extends IInterface {
    /**
     * Service implementations extend this class. The constructor registers the object under
     * DESCRIPTOR, so queryLocalInterface can find it when the caller is in the same process.
     */
    public static abstract class Stub extends Binder implements IPosServiceManagerService {
        /**
         * Proxy writes this first into every request, and onTransact checks it with
         * enforceInterface. A caller and a service that use different values reject each other's
         * calls.
         */
        private static final String DESCRIPTOR = "IPosServiceManagerService";

        /**
         * Client-side object used when the service lives in another process. It holds no state
         * beyond the remote binder. Each call is a transact with flags 0, so it waits for the
         * service's reply.
         */
        private static class Proxy implements IPosServiceManagerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * A reply int of 0 maps to false and any other value maps to true. The result starts
             * as true and is cleared only when the int is 0.
             */
            public boolean isSupportHwKeypad() throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written before any argument, because the service side
                    // checks it before reading anything else.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isSupportHwKeypad, _data, _reply, 0);
                    // If the service wrote an exception into the reply header, it is rethrown
                    // here, before the int result is read.
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Same request shape as isSupportHwKeypad. _i becomes 1 only when the reply int is
             * nonzero, and only then is the result set to true.
             */
            public boolean isSupportMultiUsersCallback() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _i = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isSupportMultiUsersCallback, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _i = 1;
                    }
                    if (_i != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean isSupportSetPrtParamByBatteryLevel() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _i = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isSupportSetPrtParamByBatteryLevel, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _i = 1;
                    }
                    if (_i != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean isSupportSetPrtParamByBatteryVoltage() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _i = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isSupportSetPrtParamByBatteryVoltage, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _i = 1;
                    }
                    if (_i != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean isSupportCardHotSwapNewKeyEvent() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _i = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isSupportCardHotSwapNewKeyEvent, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _i = 1;
                    }
                    if (_i != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * This is the only call that takes an argument. keyStr goes right after the token, and
             * onTransact reads it back with readString at that same position.
             */
            public boolean isSupportFeature(String keyStr) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _i = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(keyStr);
                    this.mRemote.transact(Stub.TRANSACTION_isSupportFeature, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _i = 1;
                    }
                    if (_i != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Unlike the boolean calls, this returns the reply int unchanged. The finally block
             * recycles both Parcels whether transact succeeds or throws.
             */
            public int getNumberOfSp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getNumberOfSp, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * These are the codes Proxy sends and onTransact switches on. Each value must match on
         * both sides, or a client and service built with different values call the wrong method.
         */
        private static final int TRANSACTION_isSupportCardHotSwapNewKeyEvent = 5;
        private static final int TRANSACTION_isSupportFeature = 6;
        private static final int TRANSACTION_getNumberOfSp = 7;
        private static final int TRANSACTION_isSupportHwKeypad = 1;
        private static final int TRANSACTION_isSupportMultiUsersCallback = 2;
        private static final int TRANSACTION_isSupportSetPrtParamByBatteryLevel = 3;
        private static final int TRANSACTION_isSupportSetPrtParamByBatteryVoltage = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. queryLocalInterface finds the registered object only in
         * the service's own process, so calls there skip Parcels entirely. Any other binder is
         * wrapped in a new Proxy on each call.
         */
        public static IPosServiceManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IPosServiceManagerService)) {
                return new Proxy(obj);
            }
            return (IPosServiceManagerService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for every code it handles and passes any other code to Binder.onTransact.
         * Each handled case checks the token, calls the implementation, then writes a no-exception
         * header and the result, in the order Proxy reads them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            boolean _result2 = true;
            switch (code) {
                case TRANSACTION_isSupportHwKeypad /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSupportHwKeypad();
                    reply.writeNoException();
                    // Writes 1 for true, since the constant's value is 1, and 0 for false. This is
                    // the same encoding the other boolean cases use.
                    reply.writeInt(_result ? TRANSACTION_isSupportHwKeypad : 0);
                    return true;
                case TRANSACTION_isSupportMultiUsersCallback /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSupportMultiUsersCallback();
                    reply.writeNoException();
                    // Only one case runs per call, so _result2 starts at true and always ends
                    // equal to _result before it is written.
                    if (!_result) {
                        _result2 = false;
                    }
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_isSupportSetPrtParamByBatteryLevel /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSupportSetPrtParamByBatteryLevel();
                    reply.writeNoException();
                    if (!_result) {
                        _result2 = false;
                    }
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_isSupportSetPrtParamByBatteryVoltage /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSupportSetPrtParamByBatteryVoltage();
                    reply.writeNoException();
                    if (!_result) {
                        _result2 = false;
                    }
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_isSupportCardHotSwapNewKeyEvent /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSupportCardHotSwapNewKeyEvent();
                    reply.writeNoException();
                    if (!_result) {
                        _result2 = false;
                    }
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_isSupportFeature /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the string at the position Proxy.isSupportFeature wrote it, right
                    // after the token.
                    _result = isSupportFeature(data.readString());
                    reply.writeNoException();
                    if (!_result) {
                        _result2 = false;
                    }
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_getNumberOfSp /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    int count = getNumberOfSp();
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                // Answers this code with DESCRIPTOR alone, without checking a token or writing an
                // exception header.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Implemented by the service through Stub and on the client by Proxy. Each method has its own
     * transaction code in Stub.
     */
    boolean isSupportCardHotSwapNewKeyEvent() throws RemoteException;

    boolean isSupportFeature(String str) throws RemoteException;

    boolean isSupportHwKeypad() throws RemoteException;

    boolean isSupportMultiUsersCallback() throws RemoteException;

    boolean isSupportSetPrtParamByBatteryLevel() throws RemoteException;

    boolean isSupportSetPrtParamByBatteryVoltage() throws RemoteException;

    int getNumberOfSp() throws RemoteException;
}

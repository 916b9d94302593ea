/*
 * Declares the terminal's accessory service and the Binder plumbing that carries its calls between
 * processes. On the server side a Stub subclass implements the methods; onTransact checks the
 * interface token, reads a call's arguments in order, invokes the method and writes a no-exception
 * marker followed by the result. On the client side a Proxy writes the same arguments in the same
 * order, sends them under the method's code and reads the reply. Methods taking a PosByteArray
 * return extra data through it: the stub fills a fresh one and the proxy copies it into the
 * caller's object.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * The accessory service of the terminal's secure processor: clock, versions, LEDs, beeper, RF front end,
 * raw commands (the printer), factory flags and properties.
 */
public interface IPosAccessoryService extends IInterface {
    int setDateTime(byte[] dateTime) throws RemoteException;

    byte[] getDateTime() throws RemoteException;

    String getSpVersion() throws RemoteException;

    String getApVersion() throws RemoteException;

    String getSdkVersion() throws RemoteException;

    String getVersion(int type) throws RemoteException;

    int setLed(int index, boolean on) throws RemoteException;

    int setLedFlash(int index, int onMs, int offMs) throws RemoteException;

    int setScannerLed(int index, boolean on) throws RemoteException;

    int setBeep(boolean on, int time, int frequency) throws RemoteException;

    int setRFRegister(int type, int address, int value) throws RemoteException;

    int getRFRegister(byte[] request, PosByteArray response) throws RemoteException;

    int getAttackedLogs(byte[] request, PosByteArray response) throws RemoteException;

    int switchI2CInteractive(byte[] request, PosByteArray response) throws RemoteException;

    int transmitRawCmd(boolean sync, byte[] request, PosByteArray response) throws RemoteException;

    int transmitRawCmdEx(int spIndex, boolean sync, byte[] request, PosByteArray response) throws RemoteException;

    int getRFRegisterValue(int type, int address) throws RemoteException;

    int setFactoryFlag(int flag) throws RemoteException;

    int getFactoryFlag(int flag) throws RemoteException;

    int clearFactoryFlag(int flag) throws RemoteException;

    int setRFRegisterRaw(byte[] request) throws RemoteException;

    int setRFTempRegisterRaw(byte[] request) throws RemoteException;

    int getRFTempRegisterValueRaw(byte[] request, PosByteArray response) throws RemoteException;

    int setParameters(byte[] request, PosByteArray response) throws RemoteException;

    int setProperty(String key, String value) throws RemoteException;

    void registerListener(IPosAccessoryListener listener) throws RemoteException;

    void unregisterListener(IPosAccessoryListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IPosAccessoryService {
        /**
         * Interface token written first by every proxy method and checked by enforceInterface in
         * every onTransact case; a peer with a different string has its calls rejected.
         */
        private static final String DESCRIPTOR = "IPosAccessoryService";

        /**
         * Codes are numbered in declaration order from FIRST_CALL_TRANSACTION, and a peer process
         * must use the same numbering: inserting a method in the middle shifts every later code,
         * so an old client's setLed call, say, would arrive as a different method.
         */
        static final int TRANSACTION_setDateTime_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getDateTime_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSpVersion_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getApVersion_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getSdkVersion_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getVersion_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLed_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setLedFlash_8 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setScannerLed_9 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setBeep_10 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setRFRegister_11 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getRFRegister_12 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getAttackedLogs_13 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_switchI2CInteractive_14 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_transmitRawCmd_15 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_transmitRawCmdEx_16 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getRFRegisterValue_17 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setFactoryFlag_18 = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getFactoryFlag_19 = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_clearFactoryFlag_20 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setRFRegisterRaw_21 = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_setRFTempRegisterRaw_22 = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getRFTempRegisterValueRaw_23 = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setParameters_24 = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setProperty_25 = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_registerListener_26 = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_unregisterListener_27 = IBinder.FIRST_CALL_TRANSACTION + 26;

        public Stub() {
            // Attaching this object under DESCRIPTOR is what lets asInterface hand it straight
            // back to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosAccessoryService asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy wrapping nothing.
            if (binder == null) return null;
            // queryLocalInterface finds an object only when the binder was attached in this
            // process; calls on it then run directly, with no parceling and no transaction.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosAccessoryService ? (IPosAccessoryService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so passing it to another process lets that process call
            // into this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before any token check or method dispatch.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // Every case below checks the interface token first, then reads arguments in the
                // order the proxy wrote them; reading out of order would hand the method the wrong
                // bytes without any error.
                case TRANSACTION_setDateTime_1: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    int result = setDateTime(arg0);
                    // The result follows writeNoException, matching the proxy's readException then
                    // readInt sequence; swapping them would make the proxy misread the header.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDateTime_2: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null array from the implementation is written as null and comes back null
                    // from the proxy's createByteArray, so callers of getDateTime can see null.
                    byte[] result = getDateTime();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_getSpVersion_3: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null String from the implementation reaches the caller as null, since
                    // writeString and readString carry null across.
                    String result = getSpVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getApVersion_4: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getApVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getSdkVersion_5: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getSdkVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getVersion_6: {
                    data.enforceInterface(DESCRIPTOR);
                    // The single int type is the only argument read before calling getVersion; the
                    // reply is one string.
                    int arg0 = data.readInt();
                    String result = getVersion(arg0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setLed_7: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Booleans travel as ints: the proxy writes 1 or 0 and any nonzero value reads
                    // as true, so a peer writing 2 still calls setLed with on set to true.
                    boolean arg1 = data.readInt() != 0;
                    int result = setLed(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setLedFlash_8: {
                    data.enforceInterface(DESCRIPTOR);
                    // Three ints arrive as index, onMs, offMs; swapping them on either side would
                    // pass the wrong timing without any error.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = setLedFlash(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setScannerLed_9: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Same layout as setLed: an index int, then a boolean sent as an int.
                    boolean arg1 = data.readInt() != 0;
                    int result = setScannerLed(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setBeep_10: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the boolean comes first, then time and frequency, mirroring setBeep's
                    // parameter order rather than setLed's.
                    boolean arg0 = data.readInt() != 0;
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = setBeep(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setRFRegister_11: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads type, address and value as three ints; the int result goes back
                    // unchanged.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = setRFRegister(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getRFRegister_12: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    // Output parameter pattern: the stub creates an empty PosByteArray, lets the
                    // implementation fill it, then writes the result int, a marker and the array's
                    // own parceled form. The proxy checks the marker before copying the data into
                    // the caller's object.
                    PosByteArray arg1 = new PosByteArray();
                    int result = getRFRegister(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The marker is always 1 here because the array created above is never null on
                    // this side; the proxy still reads it to stay in step with the reply.
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_getAttackedLogs_13: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as getRFRegister: a request byte array in, then a status int,
                    // the marker and a filled PosByteArray out.
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = getAttackedLogs(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_switchI2CInteractive_14: {
                    data.enforceInterface(DESCRIPTOR);
                    // Follows the same request and output-array layout as getRFRegister.
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = switchI2CInteractive(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_transmitRawCmd_15: {
                    data.enforceInterface(DESCRIPTOR);
                    // The sync flag is read before the request bytes, matching the proxy's write
                    // order; the reply carries the status int, the marker and the response array.
                    boolean arg0 = data.readInt() != 0;
                    byte[] arg1 = data.createByteArray();
                    PosByteArray arg2 = new PosByteArray();
                    int result = transmitRawCmd(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg2.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_transmitRawCmdEx_16: {
                    data.enforceInterface(DESCRIPTOR);
                    // Adds an spIndex int ahead of the sync flag; the rest is laid out like
                    // transmitRawCmd, including the output array.
                    int arg0 = data.readInt();
                    boolean arg1 = data.readInt() != 0;
                    byte[] arg2 = data.createByteArray();
                    PosByteArray arg3 = new PosByteArray();
                    int result = transmitRawCmdEx(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg3.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_getRFRegisterValue_17: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike getRFRegister, the answer is a single int result with no output
                    // array.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int result = getRFRegisterValue(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setFactoryFlag_18: {
                    data.enforceInterface(DESCRIPTOR);
                    // The three factory flag calls share one layout: a single int flag in, a
                    // single int out.
                    int arg0 = data.readInt();
                    int result = setFactoryFlag(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getFactoryFlag_19: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Same single-int layout as setFactoryFlag, under its own code.
                    int result = getFactoryFlag(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_clearFactoryFlag_20: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Same single-int layout as setFactoryFlag.
                    int result = clearFactoryFlag(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setRFRegisterRaw_21: {
                    data.enforceInterface(DESCRIPTOR);
                    // Raw register writes send only the request bytes and get back a status int,
                    // with no output array.
                    byte[] arg0 = data.createByteArray();
                    int result = setRFRegisterRaw(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setRFTempRegisterRaw_22: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as setRFRegisterRaw.
                    byte[] arg0 = data.createByteArray();
                    int result = setRFTempRegisterRaw(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getRFTempRegisterValueRaw_23: {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the output-array layout, so the reply carries the status, the marker
                    // and the PosByteArray.
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = getRFTempRegisterValueRaw(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_setParameters_24: {
                    data.enforceInterface(DESCRIPTOR);
                    // Though named a setter, it also returns data through the output array, in the
                    // same layout as the other PosByteArray calls.
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = setParameters(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_setProperty_25: {
                    data.enforceInterface(DESCRIPTOR);
                    // Key then value, in the order the proxy wrote them; either arrives as null if
                    // the proxy sent null.
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    int result = setProperty(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerListener_26: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder yields the caller's callback binder, which asInterface
                    // wraps in a proxy when it comes from another process, so later calls on it
                    // become transactions back to the caller; a null binder gives a null listener.
                    IPosAccessoryListener arg0 = IPosAccessoryListener.Stub.asInterface(data.readStrongBinder());
                    registerListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener_27: {
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface builds a new Proxy on each call, so this listener is not the
                    // same instance passed to registerListener; only its asBinder() result matches
                    // the earlier one.
                    IPosAccessoryListener arg0 = IPosAccessoryListener.Stub.asInterface(data.readStrongBinder());
                    unregisterListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes outside this table, such as those from a peer with different
                    // numbering, fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side over a remote binder. Every method obtains a request and a reply parcel,
         * writes the token and arguments, makes a blocking two-way transact with flags 0, calls
         * readException and then reads the result; the finally block recycles both parcels whether
         * or not an exception escaped.
         */
        private static class Proxy implements IPosAccessoryService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, so passing this proxy onward hands over the
                // original service binder.
                return remote;
            }

            @Override
            public int setDateTime(byte[] dateTime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The date-time bytes are sent as given; a null array reaches the stub as
                    // null.
                    _data.writeByteArray(dateTime);
                    remote.transact(TRANSACTION_setDateTime_1, _data, _reply, 0);
                    // readException must come before readInt: it consumes the exception header and
                    // rethrows any error the service reported, so the result is never read from an
                    // error reply.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getDateTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getDateTime_2, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray allocates a new array sized from the reply, or returns null
                    // if the service wrote null.
                    byte[] result = _reply.createByteArray();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSpVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSpVersion_3, _data, _reply, 0);
                    _reply.readException();
                    // No arguments follow the token; the string is read only after the exception
                    // header.
                    String result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getApVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getApVersion_4, _data, _reply, 0);
                    _reply.readException();
                    // Same shape as getSpVersion apart from the transaction code.
                    String result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSdkVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSdkVersion_5, _data, _reply, 0);
                    _reply.readException();
                    // Same shape as getSpVersion apart from the transaction code.
                    String result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getVersion(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // type is the single argument the stub reads before calling getVersion.
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_getVersion_6, _data, _reply, 0);
                    _reply.readException();
                    String result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setLed(int index, boolean on) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    // on is sent as 1 or 0; the stub reads any nonzero int as true.
                    _data.writeInt(on ? 1 : 0);
                    remote.transact(TRANSACTION_setLed_7, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setLedFlash(int index, int onMs, int offMs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    // index, onMs and offMs must be written in the order the stub reads them; the
                    // parcel carries no names.
                    _data.writeInt(onMs);
                    _data.writeInt(offMs);
                    remote.transact(TRANSACTION_setLedFlash_8, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setScannerLed(int index, boolean on) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    // Encoded exactly like setLed: index first, then the flag as 1 or 0.
                    _data.writeInt(on ? 1 : 0);
                    remote.transact(TRANSACTION_setScannerLed_9, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setBeep(boolean on, int time, int frequency) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag goes first here, unlike setLed, because setBeep's first parameter
                    // is the on flag.
                    _data.writeInt(on ? 1 : 0);
                    _data.writeInt(time);
                    _data.writeInt(frequency);
                    remote.transact(TRANSACTION_setBeep_10, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setRFRegister(int type, int address, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Three ints in parameter order; the result int is returned unchanged.
                    _data.writeInt(type);
                    _data.writeInt(address);
                    _data.writeInt(value);
                    remote.transact(TRANSACTION_setRFRegister_11, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRFRegister(byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_getRFRegister_12, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // The second int is the stub's marker; only when it is nonzero and the caller
                    // passed a response object does readFromParcel copy the output into it. With a
                    // null response the output stays unread and is discarded when the reply is
                    // recycled.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAttackedLogs(byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_getAttackedLogs_13, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Same output handling as getRFRegister: response is filled in place and the
                    // int result is returned.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int switchI2CInteractive(byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_switchI2CInteractive_14, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Same output handling as getRFRegister.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int transmitRawCmd(boolean sync, byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // sync travels as 1 or 0 ahead of the request bytes, matching the stub's read
                    // order.
                    _data.writeInt(sync ? 1 : 0);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_transmitRawCmd_15, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // A caller must pass a non-null response to receive the returned bytes;
                    // otherwise only the int result comes back.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int transmitRawCmdEx(int spIndex, boolean sync, byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // spIndex is written first, then sync and the request, the order the stub
                    // reads them.
                    _data.writeInt(spIndex);
                    _data.writeInt(sync ? 1 : 0);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_transmitRawCmdEx_16, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRFRegisterValue(int type, int address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(address);
                    remote.transact(TRANSACTION_getRFRegisterValue_17, _data, _reply, 0);
                    _reply.readException();
                    // The whole answer is the int after the exception header; there is no output
                    // array.
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setFactoryFlag(int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One int flag out, one int back; getFactoryFlag and clearFactoryFlag follow
                    // the same layout under their own codes.
                    _data.writeInt(flag);
                    remote.transact(TRANSACTION_setFactoryFlag_18, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getFactoryFlag(int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same single-int layout as setFactoryFlag.
                    _data.writeInt(flag);
                    remote.transact(TRANSACTION_getFactoryFlag_19, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int clearFactoryFlag(int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same single-int layout as setFactoryFlag.
                    _data.writeInt(flag);
                    remote.transact(TRANSACTION_clearFactoryFlag_20, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setRFRegisterRaw(byte[] request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the request bytes are sent, and only a status int comes back.
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_setRFRegisterRaw_21, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setRFTempRegisterRaw(byte[] request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as setRFRegisterRaw under its own code.
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_setRFTempRegisterRaw_22, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRFTempRegisterValueRaw(byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_getRFTempRegisterValueRaw_23, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Filled into response under the same marker rule as getRFRegister.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setParameters(byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(request);
                    remote.transact(TRANSACTION_setParameters_24, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Though a setter, it copies output into response under the same marker rule
                    // as getRFRegister.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setProperty(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // key then value, the order the stub reads them; a null string is carried as
                    // null.
                    _data.writeString(key);
                    _data.writeString(value);
                    remote.transact(TRANSACTION_setProperty_25, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerListener(IPosAccessoryListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder, not the object: a local Stub is its own binder,
                    // so the service process gets a reference it can call back through. A null
                    // listener goes as a null binder and reaches the service as null.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener_26, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterListener(IPosAccessoryListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The binder sent here must be the one sent at registration, because the
                    // service side sees only a fresh proxy around it.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterListener_27, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

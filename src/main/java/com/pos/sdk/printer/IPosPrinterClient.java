/*
 * Defines the remote calls of a printer client and carries them across an Android binder: listener
 * registration, release, a parameter string, a print state query, adding text, bitmap paths and
 * raw bytes to a cache, and print calls. Stub.asInterface gives the in-process implementation or a
 * Proxy. Each Proxy method writes the interface token and arguments, sends them under a fixed code
 * and reads back the result where there is one, while Stub.onTransact reads the same fields in the
 * same order and calls the abstract method. Neither Stub nor Proxy holds cache or printer state;
 * Proxy keeps only the remote binder.
 */
package com.pos.sdk.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One printer: its cache of text and bitmaps, and printing it.
 */
public interface IPosPrinterClient extends IInterface {
    /**
     * The listener crosses as its binder; the Stub turns it back into an IPosPrinterListener
     * through that interface's own Stub.asInterface before calling the implementation.
     */
    void registerListener(IPosPrinterListener listener) throws RemoteException;

    void unregisterListener(IPosPrinterListener listener) throws RemoteException;

    /**
     * Returns nothing, so the reply carries only the exception header.
     */
    void release() throws RemoteException;

    /**
     * The parameter text is passed as one String, unparsed by these classes; the int result is
     * whatever the implementation returns.
     */
    int setParameters(String params) throws RemoteException;

    String getParameters() throws RemoteException;

    /**
     * info is out-only: nothing is sent for it, and the Proxy fills the caller's object from the
     * reply when it is non-null.
     */
    int getPrintStateInfo(PosPrintStateInfo info) throws RemoteException;

    int setCursor(int x, int y) throws RemoteException;

    /**
     * text, x and y travel in that order; the Stub reads them back string, int, int.
     */
    int addTextToCache(String text, int x, int y) throws RemoteException;

    /**
     * Three ints sent in the order lines, mode, dots; swapping the order on one side would swap
     * their meaning on the other.
     */
    int setPrintCtrlFeed(int lines, int mode, int dots) throws RemoteException;

    int addTextToCurCache(String text) throws RemoteException;

    /**
     * Only the path string crosses the binder; the bitmap bytes themselves are not sent.
     */
    int addBmpToCache(String path, int x, int y) throws RemoteException;

    int addBmpToCurCache(String path) throws RemoteException;

    int cleanCache() throws RemoteException;

    int print() throws RemoteException;

    int printText(String text) throws RemoteException;

    int printBmp(String path) throws RemoteException;

    /**
     * The bytes are sent as one length-prefixed array; a null array arrives as null.
     */
    int addRawDataToCache(byte[] data) throws RemoteException;

    int printRawData(byte[] data) throws RemoteException;

    /**
     * Server-side base: a subclass implements the printer methods and this class dispatches
     * incoming transactions to them. It is both the Binder handed out and the implementation, so
     * asBinder returns this.
     */
    abstract class Stub extends Binder implements IPosPrinterClient {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface before
         * any argument is read.
         */
        private static final String DESCRIPTOR = "IPosPrinterClient";

        /**
         * Eighteen consecutive codes from FIRST_CALL_TRANSACTION + 0 to + 17, one per method; the
         * Proxy and onTransact must share this numbering, e.g. print is FIRST_CALL_TRANSACTION +
         * 13 on both sides, or calls reach the wrong method.
         */
        static final int TRANSACTION_registerListener_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterListener_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_release_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setParameters_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getParameters_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getPrintStateInfo_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setCursor_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_addTextToCache_8 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setPrintCtrlFeed_9 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_addTextToCurCache_10 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_addBmpToCache_11 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_addBmpToCurCache_12 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_cleanCache_13 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_print_14 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_printText_15 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_printBmp_16 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_addRawDataToCache_17 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_printRawData_18 = IBinder.FIRST_CALL_TRANSACTION + 17;

        /**
         * Registering this object under DESCRIPTOR lets asInterface find it in the same process
         * and skip parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosPrinterClient asInterface(IBinder binder) {
            if (binder == null) return null;
            // Found locally means a direct call on the object; otherwise a Proxy forwards each
            // call over the binder.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosPrinterClient ? (IPosPrinterClient) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Answers INTERFACE_TRANSACTION with the descriptor and hands unknown codes to Binder.
         * Each known case checks the token, reads arguments in the matching Proxy method's write
         * order, calls the method and writes the no-exception header before any result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerListener_1: {
                    data.enforceInterface(DESCRIPTOR);
                    // The raw binder is wrapped back into an IPosPrinterListener, so the
                    // implementation receives a listener object rather than an IBinder.
                    IPosPrinterListener arg0 = IPosPrinterListener.Stub.asInterface(data.readStrongBinder());
                    registerListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener_2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same conversion as registration, so the implementation gets a listener built
                    // from the same binder the caller passed.
                    IPosPrinterListener arg0 = IPosPrinterListener.Stub.asInterface(data.readStrongBinder());
                    unregisterListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release_3: {
                    data.enforceInterface(DESCRIPTOR);
                    // Void call: only the exception header is written, which is all the Proxy's
                    // release reads.
                    release();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setParameters_4: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read with readString to match the Proxy's writeString; a null string
                    // round-trips as null.
                    String arg0 = data.readString();
                    int result = setParameters(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getParameters_5: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getParameters();
                    reply.writeNoException();
                    // The parameter string is written as returned, null included.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getPrintStateInfo_6: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fresh empty out object, since the request carries no data for it; the
                    // implementation fills it.
                    PosPrintStateInfo arg0 = new PosPrintStateInfo();
                    int result = getPrintStateInfo(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The marker is always 1 here because the out object always exists; the Proxy
                    // reads it before the state data.
                    reply.writeInt(1);
                    arg0.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_setCursor_7: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int result = setCursor(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addTextToCache_8: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order string, int, int matches the Proxy's addTextToCache write order
                    // text, x, y.
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = addTextToCache(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setPrintCtrlFeed_9: {
                    data.enforceInterface(DESCRIPTOR);
                    // lines, mode, dots in the order the Proxy wrote them.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = setPrintCtrlFeed(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addTextToCurCache_10: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike addTextToCache, no coordinates follow the text for this code.
                    String arg0 = data.readString();
                    int result = addTextToCurCache(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addBmpToCache_11: {
                    data.enforceInterface(DESCRIPTOR);
                    // Path string, then x and y, the same layout as addTextToCache under a
                    // different code.
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int result = addBmpToCache(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addBmpToCurCache_12: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int result = addBmpToCurCache(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_cleanCache_13: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token for this code.
                    int result = cleanCache();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_print_14: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments; only the int result comes back.
                    int result = print();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_printText_15: {
                    data.enforceInterface(DESCRIPTOR);
                    // A single string argument and an int result, the same shape as
                    // addTextToCurCache under its own code.
                    String arg0 = data.readString();
                    int result = printText(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_printBmp_16: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int result = printBmp(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addRawDataToCache_17: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length-prefixed array; a length of -1 from a null
                    // array gives null.
                    byte[] arg0 = data.createByteArray();
                    int result = addRawDataToCache(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_printRawData_18: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same reading as addRawDataToCache; only the implementation method called
                    // differs.
                    byte[] arg0 = data.createByteArray();
                    int result = printRawData(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handler.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosPrinterClient {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerListener(IPosPrinterListener listener) throws RemoteException {
                // Parcels come from the shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder instead of calling asBinder on it.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener_1, _data, _reply, 0);
                    // No result follows for void calls, but readException still runs so an
                    // exception reported by the remote side is thrown here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterListener(IPosPrinterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same null handling as registration, so a null listener reaches the Stub as a
                    // null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterListener_2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_release_3, _data, _reply, 0);
                    // Only the exception header is read; release has no result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setParameters(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, which reaches the Stub as null.
                    _data.writeString(params);
                    remote.transact(TRANSACTION_setParameters_4, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getParameters() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getParameters_5, _data, _reply, 0);
                    _reply.readException();
                    // The string is taken as written by the Stub, null included.
                    String result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPrintStateInfo(PosPrintStateInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPrintStateInfo_6, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // info is the last field in the reply, so when the caller passes null the
                    // remaining bytes can be left unread; otherwise the caller's object is
                    // overwritten with the reported state.
                    if (_reply.readInt() != 0 && info != null) info.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setCursor(int x, int y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // x then y, matching the Stub's two readInt calls.
                    _data.writeInt(x);
                    _data.writeInt(y);
                    remote.transact(TRANSACTION_setCursor_7, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addTextToCache(String text, int x, int y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // text, x, y in the order the Stub reads them.
                    _data.writeString(text);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    remote.transact(TRANSACTION_addTextToCache_8, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setPrintCtrlFeed(int lines, int mode, int dots) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // lines, mode, dots; the Stub reads the three ints in this same order.
                    _data.writeInt(lines);
                    _data.writeInt(mode);
                    _data.writeInt(dots);
                    remote.transact(TRANSACTION_setPrintCtrlFeed_9, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addTextToCurCache(String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the text is written; this code carries no coordinates.
                    _data.writeString(text);
                    remote.transact(TRANSACTION_addTextToCurCache_10, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addBmpToCache(String path, int x, int y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The path is sent as a string, followed by x and y.
                    _data.writeString(path);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    remote.transact(TRANSACTION_addBmpToCache_11, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addBmpToCurCache(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the path is sent; the Stub calls addBmpToCurCache with it.
                    _data.writeString(path);
                    remote.transact(TRANSACTION_addBmpToCurCache_12, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int cleanCache() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the int that comes back is the implementation's
                    // return value.
                    remote.transact(TRANSACTION_cleanCache_13, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int print() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments travel with this call; the caller waits for the int result.
                    remote.transact(TRANSACTION_print_14, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int printText(String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The text is sent as one string under the printText code.
                    _data.writeString(text);
                    remote.transact(TRANSACTION_printText_15, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int printBmp(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The path string is the only argument; the bitmap bytes are not sent.
                    _data.writeString(path);
                    remote.transact(TRANSACTION_printBmp_16, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addRawDataToCache(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null array is written as length -1 and arrives as null at the Stub.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_addRawDataToCache_17, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int printRawData(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same wire shape as addRawDataToCache but under its own code, so the two
                    // differ only in which implementation method the Stub calls.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_printRawData_18, _data, _reply, 0);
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

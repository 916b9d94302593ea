/*
 * Gives clients of the printer service a way to count its printers, read a printer's info and
 * print state by index, and get or release a per-printer IPosPrinterClient. The service
 * implementation subclasses Stub, which unpacks each transaction, calls the matching method and
 * writes the result back. A caller with only an IBinder uses asInterface to get either the local
 * object or a Proxy that packs arguments into a Parcel and sends them. createPrinter and
 * removePrinter each pass a client IBinder along unchanged, and removePrinter takes a printer
 * handle of the type createPrinter returns. Both ends must agree on the descriptor, the
 * transaction codes and the field order in each Parcel.
 */
package com.pos.sdk.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The printer service: its printers, their state, and a client for one.
 */
public interface IPosPrinterService extends IInterface {
    int getNumberOfPrinters() throws RemoteException;

    int getPrinterInfo(int index, PosPrinterInfo info) throws RemoteException;

    PosPrintStateInfo getPrintStateInfo(int index) throws RemoteException;

    IPosPrinterClient createPrinter(int index, IBinder client) throws RemoteException;

    int removePrinter(IPosPrinterClient printer, IBinder client) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterService {
        /**
         * Interface token written by Proxy, checked by enforceInterface and used as the
         * queryLocalInterface key; it must be identical on both ends.
         */
        private static final String DESCRIPTOR = "IPosPrinterService";

        /**
         * Transaction codes numbered from FIRST_CALL_TRANSACTION; renumbering them routes calls
         * from an existing peer to the wrong method.
         */
        static final int TRANSACTION_getNumberOfPrinters_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPrinterInfo_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPrintStateInfo_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_createPrinter_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removePrinter_5 = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosPrinterService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosPrinterService ? (IPosPrinterService) local : new Proxy(binder);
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
                case TRANSACTION_getNumberOfPrinters_1: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getNumberOfPrinters();
                    reply.writeNoException();
                    // The result follows the no-exception header, which is the order in which
                    // Proxy reads it.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPrinterInfo_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // info works as an out parameter: the caller's object is never sent, so a
                    // fresh one is filled here and then copied back into the caller's object by
                    // Proxy.
                    PosPrinterInfo arg1 = new PosPrinterInfo();
                    int result = getPrinterInfo(arg0, arg1);
                    reply.writeNoException();
                    // The reply holds the int result, then a presence flag, then the
                    // PosPrinterInfo fields; the flag is always 1 here because arg1 is never null.
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_getPrintStateInfo_3: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    PosPrintStateInfo result = getPrintStateInfo(arg0);
                    reply.writeNoException();
                    // A null state is sent as flag 0 with no payload, and a non-null state as flag
                    // 1 followed by its fields; Proxy reads the flag first to choose which.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_createPrinter_4: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The client binder is passed to the implementation as a raw IBinder.
                    IBinder arg1 = data.readStrongBinder();
                    IPosPrinterClient result = createPrinter(arg0, arg1);
                    reply.writeNoException();
                    // Returns the printer client's binder, or a null binder when none was created,
                    // which asInterface on the calling side turns back into null.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_removePrinter_5: {
                    data.enforceInterface(DESCRIPTOR);
                    // Wraps the incoming binder as the local IPosPrinterClient if it lives in this
                    // process, else as a proxy to it; a null binder gives null.
                    IPosPrinterClient arg0 = IPosPrinterClient.Stub.asInterface(data.readStrongBinder());
                    IBinder arg1 = data.readStrongBinder();
                    int result = removePrinter(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPosPrinterService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getNumberOfPrinters() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getNumberOfPrinters_1, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPrinterInfo(int index, PosPrinterInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    remote.transact(TRANSACTION_getPrinterInfo_2, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Copies the returned fields into the caller's info only when the presence
                    // flag is set and info is not null; with a null info the result is still
                    // returned, and the unread fields are dropped when the reply is recycled.
                    if (_reply.readInt() != 0 && info != null) info.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public PosPrintStateInfo getPrintStateInfo(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    remote.transact(TRANSACTION_getPrintStateInfo_3, _data, _reply, 0);
                    _reply.readException();
                    // Flag 0 yields null; otherwise CREATOR builds a new PosPrintStateInfo from
                    // the remaining bytes of the reply.
                    PosPrintStateInfo result = _reply.readInt() != 0 ? PosPrintStateInfo.CREATOR.createFromParcel(_reply) : null;
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IPosPrinterClient createPrinter(int index, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    // The client binder goes out as a strong binder reference, so the service
                    // receives a live handle to it.
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_createPrinter_4, _data, _reply, 0);
                    _reply.readException();
                    // A null binder in the reply gives a null client, which is what the caller
                    // sees when no printer was created.
                    IPosPrinterClient result = IPosPrinterClient.Stub.asInterface(_reply.readStrongBinder());
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removePrinter(IPosPrinterClient printer, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null printer is sent as a null binder, which the Stub turns back into null
                    // before calling removePrinter.
                    _data.writeStrongBinder(printer != null ? printer.asBinder() : null);
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_removePrinter_5, _data, _reply, 0);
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

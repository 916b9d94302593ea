/*
 * Exposes one binder interface for driving card readers from another process: opening and closing
 * by card type, detecting, switching, resetting and removing cards, exchanging commands with
 * several card kinds, and registering an IPosCardListener for events. A caller's Proxy writes the
 * interface token and arguments into a parcel and blocks in transact. The service's Stub checks
 * the token, reads the arguments in the same order, runs the method, and writes an exception
 * header, the result, and for each out parameter a presence flag plus the filled object. Both ends
 * depend on one shared code table and on matching read and write order.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;
import java.util.List;

/**
 * The card service: one API over the contact, contactless, magnetic, memory, M1, ID and VICC readers.
 */
public interface IPosCardService extends IInterface {
    /**
     * A null listener is parceled as a null binder and reaches the service as null.
     */
    void registerListener(IPosCardListener listener) throws RemoteException;

    /**
     * params may be null; the parcel then holds a 0 flag instead of a Bundle, and the service
     * receives null. client is passed as a binder reference, not as data.
     */
    int open(int cardType, Bundle params, IBinder client) throws RemoteException;

    int close(IBinder client) throws RemoteException;

    /**
     * setParameters and getParameters exchange a single String, and either may be null on the
     * wire.
     */
    int setParameters(String params) throws RemoteException;

    String getParameters() throws RemoteException;

    /**
     * infos is output only. Nothing from it is sent, and on return the Proxy refills it with the
     * list the service produced.
     */
    int getCardInfoList(List<PosCardInfo> infos) throws RemoteException;

    /**
     * info is output only. The service fills a fresh object, and the Proxy copies it into the
     * caller's instance when that instance is non-null.
     */
    int getCardInfo(int cardType, PosCardInfo info) throws RemoteException;

    /**
     * timeout is sent as a plain int; no code here converts or checks it.
     */
    int detectCard(Bundle params, int timeout) throws RemoteException;

    /**
     * params may be null here as well, using the same 0 or 1 flag as open.
     */
    int switchCard(int cardType, Bundle params) throws RemoteException;

    int resetCard() throws RemoteException;

    int removeCard(Bundle params) throws RemoteException;

    /**
     * apdu is the only input. response and status are outputs filled from the reply in that order.
     */
    int transmitApduToCard(byte[] apdu, PosByteArray response, PosByteArray status) throws RemoteException;

    /**
     * key and uid are sent as byte arrays, in that order, after keyType and block. A null array
     * arrives at the service as null.
     */
    int M1CardKeyAuth(int keyType, int block, byte[] key, byte[] uid) throws RemoteException;

    int M1CardReadBlock(int block, PosByteArray data) throws RemoteException;

    int M1CardWriteBlock(int block, byte[] data) throws RemoteException;

    /**
     * All four ints are sent, and only the int result comes back.
     */
    int M1CardOperateBlock(int operation, int block, int value, int toBlock) throws RemoteException;

    /**
     * Takes no input; info is an output filled from the reply.
     */
    int SidCardGetSidInfo(PosByteArray info) throws RemoteException;

    int SidCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException;

    /**
     * The Ex methods take params as one String instead of a Bundle. The String is parceled as is,
     * so null stays null.
     */
    int openEx(int cardType, String params, IBinder client) throws RemoteException;

    int detectCardEx(String params, int timeout) throws RemoteException;

    int resetCardEx(String params) throws RemoteException;

    int switchCardEx(int cardType, String params) throws RemoteException;

    int removeCardEx(String params) throws RemoteException;

    /**
     * Unlike close, closeEx also sends a card type ahead of the client binder.
     */
    int closeEx(int cardType, IBinder client) throws RemoteException;

    /**
     * type is sent before cmd, and response is output only.
     */
    int ViccCardTransmitCmd(int type, byte[] cmd, PosByteArray response) throws RemoteException;

    int MemoryCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException;

    int PiccCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException;

    int MifareCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException;

    /**
     * Takes no arguments and returns one int.
     */
    int getCurrentOperation() throws RemoteException;

    /**
     * The service implements these methods by extending this class, and onTransact turns each
     * incoming call into a call on them.
     */
    abstract class Stub extends Binder implements IPosCardService {
        private static final String DESCRIPTOR = "IPosCardService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and both Stub and Proxy
         * use these constants. Adding a method anywhere but the end shifts every later code, so
         * both ends must be built from the same table.
         */
        static final int TRANSACTION_registerListener_1 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_open_2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_close_3 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setParameters_4 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getParameters_5 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCardInfoList_6 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getCardInfo_7 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_detectCard_8 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_switchCard_9 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_resetCard_10 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_removeCard_11 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_transmitApduToCard_12 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_M1CardKeyAuth_13 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_M1CardReadBlock_14 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_M1CardWriteBlock_15 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_M1CardOperateBlock_16 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_SidCardGetSidInfo_17 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_SidCardTransmitCmd_18 = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_openEx_19 = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_detectCardEx_20 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_resetCardEx_21 = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_switchCardEx_22 = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_removeCardEx_23 = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_closeEx_24 = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_ViccCardTransmitCmd_25 = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_MemoryCardTransmitCmd_26 = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_PiccCardTransmitCmd_27 = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_MifareCardTransmitCmd_28 = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getCurrentOperation_29 = IBinder.FIRST_CALL_TRANSACTION + 28;

        /**
         * Attaching under the descriptor makes queryLocalInterface in this process return the
         * service object itself.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy to the binder; null for none. */
        public static IPosCardService asInterface(IBinder binder) {
            if (binder == null) return null;
            // In the service's own process the object is returned as is, and calls skip parceling.
            // A binder from elsewhere gets a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPosCardService ? (IPosCardService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerListener_1: {
                    // Throws if the caller's token differs from the descriptor, so no argument is
                    // read from a call meant for another interface. Every case below starts this
                    // way.
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface maps a null binder to null and a listener in this process to
                    // itself. A remote listener becomes a listener Proxy whose calls go back to
                    // the registering process.
                    IPosCardListener arg0 = IPosCardListener.Stub.asInterface(data.readStrongBinder());
                    registerListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_open_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Flag 0 means the caller passed null; any other value is followed by the
                    // Bundle itself.
                    Bundle arg1 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // Read last because the Proxy writes client after the Bundle section.
                    // Reordering either side would make the Stub read Bundle bytes as a binder.
                    IBinder arg2 = data.readStrongBinder();
                    int result = open(arg0, arg1, arg2);
                    // The exception header must precede the result, because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_close_3: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder arg0 = data.readStrongBinder();
                    int result = close(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setParameters_4: {
                    data.enforceInterface(DESCRIPTOR);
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
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getCardInfoList_6: {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's list is never sent. The service fills this new empty list,
                    // which is written back after the result.
                    List<PosCardInfo> arg0 = new java.util.ArrayList<>();
                    int result = getCardInfoList(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // writeTypedList writes the item count and then each item, matching
                    // readTypedList in the Proxy.
                    reply.writeTypedList(arg0);
                    return true;
                }
                case TRANSACTION_getCardInfo_7: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The service fills a fresh object, because the caller's info is not sent.
                    PosCardInfo arg1 = new PosCardInfo();
                    int result = getCardInfo(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Flag 1 tells the Proxy that an object follows. It is written
                    // unconditionally, so the object is always present in the reply.
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_detectCard_8: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // timeout follows the Bundle section, matching the Proxy's write order.
                    int arg1 = data.readInt();
                    int result = detectCard(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_switchCard_9: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Same null-flag handling as open, but here the card type comes first and no
                    // binder follows.
                    Bundle arg1 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int result = switchCard(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_resetCard_10: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token; only the int result is returned.
                    int result = resetCard();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_removeCard_11: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Bundle is the only argument, so the flag directly follows the token.
                    Bundle arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int result = removeCard(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_transmitApduToCard_12: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns null when the caller wrote a null array, and
                    // otherwise a new array holding the sent bytes.
                    byte[] arg0 = data.createByteArray();
                    // Both outputs start empty; the service fills them, and they go back in this
                    // order.
                    PosByteArray arg1 = new PosByteArray();
                    PosByteArray arg2 = new PosByteArray();
                    int result = transmitApduToCard(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The reply layout after the result is flag, response, flag, status. The Proxy
                    // reads in exactly this sequence, and since both are PosByteArray, swapping
                    // the two writes would silently exchange the values.
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    reply.writeInt(1);
                    arg2.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_M1CardKeyAuth_13: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    // key is read before uid, the order in which the Proxy wrote them.
                    byte[] arg2 = data.createByteArray();
                    byte[] arg3 = data.createByteArray();
                    int result = M1CardKeyAuth(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_M1CardReadBlock_14: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The block content comes back in a fresh object, sent after the result with a
                    // flag of 1.
                    PosByteArray arg1 = new PosByteArray();
                    int result = M1CardReadBlock(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_M1CardWriteBlock_15: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The block number is read before the data bytes, and nothing but the result
                    // is returned.
                    byte[] arg1 = data.createByteArray();
                    int result = M1CardWriteBlock(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_M1CardOperateBlock_16: {
                    data.enforceInterface(DESCRIPTOR);
                    // The four ints are read in the Proxy's order: operation, block, value,
                    // toBlock. Swapping any two would pass wrong values without any error, since
                    // all are ints.
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    int result = M1CardOperateBlock(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_SidCardGetSidInfo_17: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is read beyond the token; the output object is created here.
                    PosByteArray arg0 = new PosByteArray();
                    int result = SidCardGetSidInfo(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg0.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_SidCardTransmitCmd_18: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    // Command bytes in, one flagged output object back after the result.
                    PosByteArray arg1 = new PosByteArray();
                    int result = SidCardTransmitCmd(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_openEx_19: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // readString returns null when the caller passed null.
                    String arg1 = data.readString();
                    IBinder arg2 = data.readStrongBinder();
                    int result = openEx(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_detectCardEx_20: {
                    data.enforceInterface(DESCRIPTOR);
                    // The String is read before the timeout, the reverse of openEx's
                    // int-then-String order.
                    String arg0 = data.readString();
                    int arg1 = data.readInt();
                    int result = detectCardEx(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_resetCardEx_21: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int result = resetCardEx(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_switchCardEx_22: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The card type is read before the String, as switchCardEx writes them.
                    String arg1 = data.readString();
                    int result = switchCardEx(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_removeCardEx_23: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    int result = removeCardEx(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_closeEx_24: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // closeEx reads the card type before the client binder, as the Proxy writes
                    // them.
                    IBinder arg1 = data.readStrongBinder();
                    int result = closeEx(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_ViccCardTransmitCmd_25: {
                    data.enforceInterface(DESCRIPTOR);
                    // type is read before the command bytes.
                    int arg0 = data.readInt();
                    byte[] arg1 = data.createByteArray();
                    PosByteArray arg2 = new PosByteArray();
                    int result = ViccCardTransmitCmd(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg2.writeToParcel(reply, 0);
                    return true;
                }
                // The memory, contactless and Mifare command cases share one shape: bytes in, then
                // an int result and one flagged output back.
                case TRANSACTION_MemoryCardTransmitCmd_26: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = MemoryCardTransmitCmd(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_PiccCardTransmitCmd_27: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = PiccCardTransmitCmd(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_MifareCardTransmitCmd_28: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] arg0 = data.createByteArray();
                    PosByteArray arg1 = new PosByteArray();
                    int result = MifareCardTransmitCmd(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 0);
                    return true;
                }
                case TRANSACTION_getCurrentOperation_29: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token.
                    int result = getCurrentOperation();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side wrapper around the service binder. Each method is one synchronous transact
         * that blocks until the service replies.
         */
        private static class Proxy implements IPosCardService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerListener(IPosCardListener listener) throws RemoteException {
                // Parcels come from a shared pool and are returned in the finally block even when
                // transact throws. Every method below follows this pattern.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder rather than being dereferenced.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener_1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int open(int cardType, Bundle params, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    // Writes 1 and then the Bundle, or just 0 for null, which is what the Stub's
                    // flag check expects.
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // client is written as a strong binder, so the service receives a reference to
                    // the same binder object.
                    _data.writeStrongBinder(client);
                    // Flags 0 makes this a two-way call, and a dead service surfaces as
                    // RemoteException.
                    remote.transact(TRANSACTION_open_2, _data, _reply, 0);
                    // readException rethrows any exception the service side recorded; only after
                    // that is the result read.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    // The reply is recycled first, and neither parcel may be used after this
                    // block.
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
                    remote.transact(TRANSACTION_close_3, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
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
                    // writeString accepts null, which the Stub reads back as null.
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
                    // The String may be null if the service returned null.
                    String result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCardInfoList(List<PosCardInfo> infos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCardInfoList_6, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // readTypedList reads into infos in place: existing entries are replaced,
                    // missing ones are appended and extras are removed. The caller's list ends up
                    // holding exactly the service's items.
                    _reply.readTypedList(infos, PosCardInfo.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCardInfo(int cardType, PosCardInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    remote.transact(TRANSACTION_getCardInfo_7, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // The flag is read first. With a null info the object bytes stay unread, which
                    // disturbs nothing because they are the last data in the reply.
                    if (_reply.readInt() != 0 && info != null) info.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int detectCard(Bundle params, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // timeout goes after the Bundle section so the Stub reads them in the same
                    // order.
                    _data.writeInt(timeout);
                    remote.transact(TRANSACTION_detectCard_8, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int switchCard(int cardType, Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // cardType is written before the Bundle flag, the order the Stub's switchCard
                    // case reads.
                    _data.writeInt(cardType);
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_switchCard_9, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int resetCard() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_resetCard_10, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeCard(Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 0 or 1 flag scheme as open; here it is the only argument.
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_removeCard_11, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int transmitApduToCard(byte[] apdu, PosByteArray response, PosByteArray status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the APDU bytes are sent. A null array is written as a marker that the
                    // Stub reads back as null.
                    _data.writeByteArray(apdu);
                    remote.transact(TRANSACTION_transmitApduToCard_12, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // When response is null, a throwaway PosByteArray still consumes the response
                    // bytes so the status flag is read at the right position. Example: the reply
                    // holds result, 1, response, 1, status. Without consuming response, the next
                    // readInt would take response data as the status flag.
                    if (_reply.readInt() != 0) (response != null ? response : new PosByteArray()).readFromParcel(_reply);
                    // status is last in the reply, so a null status can simply leave its bytes
                    // unread.
                    if (_reply.readInt() != 0 && status != null) status.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int M1CardKeyAuth(int keyType, int block, byte[] key, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyType);
                    _data.writeInt(block);
                    // key and uid are written in the order the Stub reads them.
                    _data.writeByteArray(key);
                    _data.writeByteArray(uid);
                    remote.transact(TRANSACTION_M1CardKeyAuth_13, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int M1CardReadBlock(int block, PosByteArray data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(block);
                    remote.transact(TRANSACTION_M1CardReadBlock_14, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // The block content is copied into data only when the caller passed one; the
                    // result is returned either way.
                    if (_reply.readInt() != 0 && data != null) data.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int M1CardWriteBlock(int block, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(block);
                    // The data array follows the block number; a null array reaches the service as
                    // null.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_M1CardWriteBlock_15, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int M1CardOperateBlock(int operation, int block, int value, int toBlock) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(operation);
                    _data.writeInt(block);
                    _data.writeInt(value);
                    // toBlock is written last, matching the Stub's fourth readInt.
                    _data.writeInt(toBlock);
                    remote.transact(TRANSACTION_M1CardOperateBlock_16, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int SidCardGetSidInfo(PosByteArray info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_SidCardGetSidInfo_17, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // With a null info, the result is still returned and the returned bytes are
                    // dropped.
                    if (_reply.readInt() != 0 && info != null) info.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int SidCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    remote.transact(TRANSACTION_SidCardTransmitCmd_18, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Flag first, then the object if the caller supplied one, as in the other
                    // command methods.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int openEx(int cardType, String params, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    // params goes between the card type and the client binder, the order the Stub
                    // reads.
                    _data.writeString(params);
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_openEx_19, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int detectCardEx(String params, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(params);
                    // timeout follows the String here, just as detectCard writes it after the
                    // Bundle.
                    _data.writeInt(timeout);
                    remote.transact(TRANSACTION_detectCardEx_20, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int resetCardEx(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The String is the only argument, and only the int result comes back.
                    _data.writeString(params);
                    remote.transact(TRANSACTION_resetCardEx_21, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int switchCardEx(int cardType, String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    // cardType is written before params, matching the Stub's switchCardEx case.
                    _data.writeString(params);
                    remote.transact(TRANSACTION_switchCardEx_22, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeCardEx(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null params String is written as such and arrives at the service as null.
                    _data.writeString(params);
                    remote.transact(TRANSACTION_removeCardEx_23, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int closeEx(int cardType, IBinder client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cardType);
                    // cardType precedes client, matching the Stub.
                    _data.writeStrongBinder(client);
                    remote.transact(TRANSACTION_closeEx_24, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int ViccCardTransmitCmd(int type, byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // type is written before cmd, as the Stub reads them.
                    _data.writeInt(type);
                    _data.writeByteArray(cmd);
                    remote.transact(TRANSACTION_ViccCardTransmitCmd_25, _data, _reply, 0);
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
            public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    remote.transact(TRANSACTION_MemoryCardTransmitCmd_26, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // A null response drops the returned bytes, but the int result is still
                    // returned.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int PiccCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    remote.transact(TRANSACTION_PiccCardTransmitCmd_27, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // Same layout as the memory-card call: command bytes in, result and one
                    // flagged object back.
                    if (_reply.readInt() != 0 && response != null) response.readFromParcel(_reply);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int MifareCardTransmitCmd(byte[] cmd, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(cmd);
                    remote.transact(TRANSACTION_MifareCardTransmitCmd_28, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    // The response is read only after the flag, and only when the caller gave an
                    // object to fill.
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
                    // Only the token is sent; the reply carries the exception header and one int.
                    remote.transact(TRANSACTION_getCurrentOperation_29, _data, _reply, 0);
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

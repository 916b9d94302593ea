/*
 * Declares a Binder interface for a card reader service, with a Proxy that packs each call into a
 * Parcel for another process and a Stub whose onTransact unpacks it and calls the service's own
 * implementation. Each call is identified by a transaction code from 1 to 18, and every request
 * parcel starts with the descriptor token, which the Stub checks before reading any argument. The
 * Proxy's write order and the Stub's read order must match argument for argument. Replies carry an
 * exception header and an int result, then a presence flag and a payload for methods with a
 * PosByteArray out-parameter.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Every method returns an int that the implementation produces and that travels back unchanged in
 * the reply parcel. PosByteArray parameters act as out-parameters filled from the reply. byte[]
 * arguments are only sent and are never copied back to the caller. Transport failures from
 * transact reach the caller through the declared RemoteException.
 */
public interface IPosViccCardReaderImpl extends IInterface {

    /**
     * The binder is written as a strong binder reference, so the service gets a handle to this
     * caller-supplied object and not a copy of it. close passes its binder the same way.
     */
    int open(IBinder binder) throws RemoteException;

    /**
     * Only channel and afi are sent. uid is filled from the reply when the remote reports a
     * payload and the caller passed a non-null holder; otherwise it keeps its previous contents.
     */
    int inventory(int channel, int afi, PosByteArray uid) throws RemoteException;

    int quiet(int channel, byte[] uid) throws RemoteException;

    /**
     * data receives the reply payload under the same rule as inventory's uid. The other four
     * values are only sent.
     */
    int readBlock(int channel, byte[] uid, int bno, boolean displaySecStatus, PosByteArray data) throws RemoteException;

    int writeBlock(int channel, byte[] uid, int bno, byte[] data) throws RemoteException;

    int lockBlock(int channel, byte[] uid, int bno) throws RemoteException;

    /**
     * The layout is the same as readBlock, with blocks written right after bno. The two ints must
     * stay in this order because the Stub reads them by position.
     */
    int readMultiBlock(int channel, byte[] uid, int bno, int blocks, boolean displaySecStatus, PosByteArray data)
            throws RemoteException;

    /**
     * uid and data both travel as length-prefixed byte arrays. A null array is written as a null
     * marker and reaches the implementation as null.
     */
    int writeMultiBlock(int channel, byte[] uid, int bno, int blocks, byte[] data) throws RemoteException;

    int select(int channel, byte[] uid) throws RemoteException;

    int reset(int channel, byte[] uid) throws RemoteException;

    /**
     * afi is sent as a full int. Any narrowing to a byte is left to the implementation.
     */
    int writeAFI(int channel, byte[] uid, int afi) throws RemoteException;

    int lockAFI(int channel, byte[] uid) throws RemoteException;

    int writeDSFID(int channel, byte[] uid, int dsfid) throws RemoteException;

    int lockDSFID(int channel, byte[] uid) throws RemoteException;

    /**
     * response is an out-parameter; only channel and uid are sent.
     */
    int getSystemInfo(int channel, byte[] uid, PosByteArray response) throws RemoteException;

    /**
     * Sends uid with a start block number and a block count. The answer arrives in response under
     * the same presence-flag rule as the other out-parameters.
     */
    int getMultiBlockSecurityStatus(int channel, byte[] uid, int bno, int blocks, PosByteArray response)
            throws RemoteException;

    /**
     * Unlike the other uid-taking methods, this one sends only an int and the request bytes. The
     * raw answer comes back through response.
     */
    int transmitRawCmd(int channel, byte[] request, PosByteArray response) throws RemoteException;

    /**
     * Mirrors open: the binder is sent as a strong reference and the int result is returned.
     */
    int close(IBinder binder) throws RemoteException;

    /**
     * Service-side base class. A subclass implements the interface methods, and incoming
     * transactions reach them through onTransact. The Stub is itself the Binder handed to clients,
     * which is why asBinder returns this object.
     */
    abstract class Stub extends Binder implements IPosViccCardReaderImpl {
        /**
         * Interface token written at the start of every request and checked by enforceInterface
         * when the request arrives. It is also the key queryLocalInterface looks up. Changing it
         * on one side only makes every call fail that check.
         */
        private static final String DESCRIPTOR = "IPosViccCardReaderImpl";

        /**
         * Transaction codes shared by Proxy and onTransact, and each method's code must be
         * identical on both sides. The values start at 1, which equals
         * IBinder.FIRST_CALL_TRANSACTION, so codes 1 to 18 fall in the user range and do not
         * collide with system codes such as INTERFACE_TRANSACTION.
         */
        private static final int TRANSACTION_open = (1);
        private static final int TRANSACTION_inventory = (2);
        private static final int TRANSACTION_quiet = (3);
        private static final int TRANSACTION_readBlock = (4);
        private static final int TRANSACTION_writeBlock = (5);
        private static final int TRANSACTION_lockBlock = (6);
        private static final int TRANSACTION_readMultiBlock = (7);
        private static final int TRANSACTION_writeMultiBlock = (8);
        private static final int TRANSACTION_select = (9);
        private static final int TRANSACTION_reset = (10);
        private static final int TRANSACTION_writeAFI = (11);
        private static final int TRANSACTION_lockAFI = (12);
        private static final int TRANSACTION_writeDSFID = (13);
        private static final int TRANSACTION_lockDSFID = (14);
        private static final int TRANSACTION_getSystemInfo = (15);
        private static final int TRANSACTION_getMultiBlockSecurityStatus = (16);
        private static final int TRANSACTION_transmitRawCmd = (17);
        private static final int TRANSACTION_close = (18);

        /**
         * Returns null for a null binder. If the binder belongs to this process and was attached
         * under DESCRIPTOR, the implementation object itself is returned, so calls skip parceling.
         * Otherwise the binder is wrapped in a new Proxy.
         */
        public static IPosViccCardReaderImpl asInterface(IBinder obj) {
            IPosViccCardReaderImpl _ret = null;
            if (obj != null) {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface yields null for a binder from another process, which sends
                // control to the Proxy branch. The instanceof check also sends an object attached
                // under this descriptor that does not implement the interface to the Proxy.
                if (iface != null && iface instanceof IPosViccCardReaderImpl) {
                    _ret = (IPosViccCardReaderImpl) iface;
                } else {
                    _ret = new Proxy(obj);
                }
            }
            return _ret;
        }

        /**
         * attachInterface registers this object under DESCRIPTOR. That lets asInterface, called in
         * the same process, find it through queryLocalInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The Stub is the binder, so handing out asBinder() gives clients the object whose
         * onTransact receives their calls.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IPosViccCardReaderImpl {
            /**
             * Binder of the service side. asBinder returns it, so passing this Proxy's binder
             * onward hands over the remote object, not this wrapper.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token that every request from this Proxy is stamped with.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int open(IBinder token) throws RemoteException {
                // Parcels come from a shared pool. The finally block returns both even when
                // transact or readException throws, so no path keeps them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    // Must be the first item written, because onTransact calls enforceInterface
                    // before reading any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    // Flag 0 makes the call two-way and blocking: this thread waits until
                    // onTransact on the other side has filled the reply.
                    mRemote.transact(TRANSACTION_open, _data, _reply, 0);
                    // Reads the header left by writeNoException, or by a remote exception. If the
                    // service threw, the exception is rethrown here before any result is read.
                    _reply.readException();
                    // The int the implementation returned, written by onTransact right after the
                    // header.
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int inventory(int channel, int afi, PosByteArray uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // channel goes first, then afi, and onTransact reads them back in exactly this
                    // order into _m0 and _m1.
                    _data.writeInt(channel);
                    _data.writeInt(afi);
                    mRemote.transact(TRANSACTION_inventory, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                    // A presence flag comes before the payload: a non-zero value means a
                    // PosByteArray follows, 0 means nothing does. A successful inventory reply
                    // holds, in order, the exception header, the result int, the int 1 and then
                    // the bytes from PosByteArray.writeToParcel.
                    if (0 != _reply.readInt()) {
                        // When the caller passes null, the payload stays unread. Nothing else is
                        // read after it and the parcel is recycled right away, so the skipped
                        // bytes affect nothing.
                        if (null != uid) {
                            uid.readFromParcel(_reply);
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int quiet(int channel, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    mRemote.transact(TRANSACTION_quiet, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int readBlock(int channel, byte[] uid, int bno, boolean displaySecStatus,
                                 PosByteArray data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(bno);
                    // The boolean crosses the wire as an int, 1 for true and 0 for false, because
                    // it is written with writeInt.
                    _data.writeInt(displaySecStatus ? 1 : 0);
                    mRemote.transact(TRANSACTION_readBlock, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                    if (0 != _reply.readInt()) {
                        if (null != data) {
                            data.readFromParcel(_reply);
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int writeBlock(int channel, byte[] uid, int bno, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(bno);
                    // Two byte arrays are written with bno between them. Each carries its own
                    // length, so onTransact can rebuild both with createByteArray without knowing
                    // their sizes in advance.
                    _data.writeByteArray(data);
                    mRemote.transact(TRANSACTION_writeBlock, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int lockBlock(int channel, byte[] uid, int bno) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(bno);
                    mRemote.transact(TRANSACTION_lockBlock, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int readMultiBlock(int channel, byte[] uid, int bno, int blocks,
                                      boolean displaySecStatus, PosByteArray data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(bno);
                    _data.writeInt(blocks);
                    // The order is bno, blocks, then the flag. onTransact reads them into _m2, _m3
                    // and _m4 in that order, so reordering here would swap block number and count
                    // on the service side.
                    _data.writeInt(displaySecStatus ? 1 : 0);
                    mRemote.transact(TRANSACTION_readMultiBlock, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                    if (0 != _reply.readInt()) {
                        if (null != data) {
                            data.readFromParcel(_reply);
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int writeMultiBlock(int channel, byte[] uid, int bno,
                                       int blocks, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(bno);
                    _data.writeInt(blocks);
                    // The data array goes last, after the two ints, matching the fifth read in the
                    // writeMultiBlock case of onTransact.
                    _data.writeByteArray(data);
                    mRemote.transact(TRANSACTION_writeMultiBlock, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int select(int channel, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    mRemote.transact(TRANSACTION_select, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int reset(int channel, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    mRemote.transact(TRANSACTION_reset, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int writeAFI(int channel, byte[] uid, int afi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(afi);
                    mRemote.transact(TRANSACTION_writeAFI, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int lockAFI(int channel, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    mRemote.transact(TRANSACTION_lockAFI, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int writeDSFID(int channel, byte[] uid, int dsfid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    _data.writeInt(dsfid);
                    mRemote.transact(TRANSACTION_writeDSFID, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int lockDSFID(int channel, byte[] uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    mRemote.transact(TRANSACTION_lockDSFID, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int getSystemInfo(int channel, byte[] uid, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    mRemote.transact(TRANSACTION_getSystemInfo, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                    if (0 != _reply.readInt()) {
                        if (null != response) {
                            response.readFromParcel(_reply);
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int getMultiBlockSecurityStatus(int channel, byte[] uid, int start,
                                                   int blocks, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(uid);
                    // start occupies the wire slot that the interface calls bno, between uid and
                    // blocks.
                    _data.writeInt(start);
                    _data.writeInt(blocks);
                    mRemote.transact(TRANSACTION_getMultiBlockSecurityStatus, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                    if (0 != _reply.readInt()) {
                        if (null != response) {
                            response.readFromParcel(_reply);
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            /**
             * The first int is written before request and is read by onTransact as the first
             * argument to transmitRawCmd. request is sent as given, and any answer arrives in
             * response under the presence-flag rule.
             */
            @Override
            public int transmitRawCmd(int flags, byte[] request, PosByteArray response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret = 0;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    _data.writeByteArray(request);
                    mRemote.transact(TRANSACTION_transmitRawCmd, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                    if (0 != _reply.readInt()) {
                        if (null != response) {
                            response.readFromParcel(_reply);
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

            @Override
            public int close(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _ret = 0;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a strong binder, the same way open sends its token.
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                    _ret = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _ret;
            }

        }

        /**
         * Service-side dispatcher, run for each incoming transaction. Each case checks the
         * descriptor, reads arguments in the Proxy's write order, calls the implementation, then
         * writes the no-exception header and the result. An exception thrown by an implementation
         * method leaves onTransact before writeNoException runs, so the reply never reports
         * success for that call.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts true and stays true for every code handled in this switch. Only the default
            // case replaces it.
            boolean _ret = true;
            switch (code) {
                case TRANSACTION_open: {
                    // Throws SecurityException if the request was not stamped with DESCRIPTOR, so
                    // no argument is read from a parcel meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    int _ac = open(token);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_inventory: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final int _m1 = data.readInt();
                    // A fresh PosByteArray is created for each call so the implementation can fill
                    // it as an out-parameter. The client's own holder never crosses the wire; only
                    // this object's contents travel back.
                    PosByteArray _m2 = new PosByteArray();
                    int _ac = inventory(_m0, _m1, _m2);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                    // The flag written here is what the Proxy tests before reading the payload.
                    // The 1 passed to writeToParcel is the value of
                    // Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
                    // value.
                    if (null != _m2) {
                        reply.writeInt(1);
                        _m2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                }
                break;
                case TRANSACTION_quiet: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    // createByteArray rebuilds the array the Proxy wrote with writeByteArray, and
                    // gives null when a null array was sent. Implementations can therefore receive
                    // a null uid.
                    final byte[] _m1 = data.createByteArray();

                    int _ac = quiet(_m0, _m1);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_readBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();
                    // Any non-zero int becomes true, matching the Proxy's 1-or-0 encoding of
                    // displaySecStatus.
                    final boolean _m3 = (data.readInt() != 0);
                    PosByteArray _m4 = new PosByteArray();
                    int _ac = readBlock(_m0, _m1, _m2, _m3, _m4);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                    if (null != _m4) {
                        reply.writeInt(1);
                        _m4.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                }
                break;
                case TRANSACTION_writeBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();
                    // Read after bno because the Proxy writes uid, bno and data in that order.
                    // Swapping the reads would misparse an int as an array length.
                    final byte[] _m3 = data.createByteArray();

                    int _ac = writeBlock(_m0, _m1, _m2, _m3);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_lockBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();

                    int _ac = lockBlock(_m0, _m1, _m2);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                // Reads channel, uid, bno, blocks and the boolean in the Proxy's order. It then
                // gives the implementation a fresh holder whose contents go back behind the
                // presence flag.
                case TRANSACTION_readMultiBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();
                    final int _m3 = data.readInt();
                    final boolean _m4 = (data.readInt() != 0);
                    PosByteArray _m5 = new PosByteArray();
                    int _ac = readMultiBlock(_m0, _m1, _m2, _m3, _m4, _m5);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                    if (null != _m5) {
                        reply.writeInt(1);
                        _m5.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                }
                break;
                case TRANSACTION_writeMultiBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();
                    final int _m3 = data.readInt();
                    // The fifth value read is the data array, which follows bno and blocks just as
                    // in writeMultiBlock on the Proxy side.
                    final byte[] _m4 = data.createByteArray();

                    int _ac = writeMultiBlock(_m0, _m1, _m2, _m3, _m4);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_select: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();

                    int _ac = select(_m0, _m1);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();

                    int _ac = reset(_m0, _m1);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_writeAFI: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();

                    int _ac = writeAFI(_m0, _m1, _m2);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_lockAFI: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();

                    int _ac = lockAFI(_m0, _m1);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_writeDSFID: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    final int _m2 = data.readInt();

                    int _ac = writeDSFID(_m0, _m1, _m2);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                case TRANSACTION_lockDSFID: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();

                    int _ac = lockDSFID(_m0, _m1);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                // Only channel and uid arrive. The system information the implementation places in
                // _m2 is returned after the result int.
                case TRANSACTION_getSystemInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    PosByteArray _m2 = new PosByteArray();

                    int _ac = getSystemInfo(_m0, _m1, _m2);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                    if (null != _m2) {
                        reply.writeInt(1);
                        _m2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                }
                break;
                case TRANSACTION_getMultiBlockSecurityStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    // The int read here is the start block the Proxy wrote as start, followed by
                    // the block count.
                    final int _m2 = data.readInt();
                    final int _m3 = data.readInt();
                    PosByteArray _m4 = new PosByteArray();

                    int _ac = getMultiBlockSecurityStatus(_m0, _m1, _m2, _m3, _m4);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                    if (null != _m4) {
                        reply.writeInt(1);
                        _m4.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                }
                break;
                // The first int and the request bytes are passed straight to the implementation.
                // Its answer in _m2 is returned with the same flag-then-payload layout the Proxy
                // expects.
                case TRANSACTION_transmitRawCmd: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _m0 = data.readInt();
                    final byte[] _m1 = data.createByteArray();
                    PosByteArray _m2 = new PosByteArray();

                    int _ac = transmitRawCmd(_m0, _m1, _m2);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                    if (null != _m2) {
                        reply.writeInt(1);
                        _m2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                }
                break;
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder gives the implementation the binder the client passed to
                    // close, or a proxy to it when the client runs in another process.
                    IBinder token = data.readStrongBinder();
                    int _ac = close(token);
                    reply.writeNoException();
                    reply.writeInt(_ac);
                }
                break;
                // INTERFACE_TRANSACTION is the system code Binder uses to ask a binder for its
                // interface name. The reply holds only DESCRIPTOR, with no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                // Remaining codes, including unknown ones, go to Binder.onTransact. It handles the
                // other system codes and returns false for codes it does not recognise.
                default:
                    _ret = super.onTransact(code, data, reply, flags);
            }

            // True for every case handled above, or whatever Binder.onTransact reported for a code
            // passed down to it.
            return _ret;
        }
    }
}

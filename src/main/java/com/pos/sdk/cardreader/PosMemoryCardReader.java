package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * Client-side wrapper over the memory card reader service binder. Every operation except the type
 * queries, setCardType and status needs a successful open() first, and failures are reported as -1
 * rather than thrown, except when the binder proxy is null.
 */
public class PosMemoryCardReader {
    /**
     * Type codes 1 to 7 and 16 to 25 are passed unchanged to the service; the gap between 7 and 16
     * has no constant here.
     */
    public static final int MEMORY_CARD_TYPE_UNKNOW = 0;

    /**
     * AT88SC101.
     */
    public static final int MEMORY_CARD_TYPE_AT88SC101 = 1;

    /**
     * AT88SC102.
     */
    public static final int MEMORY_CARD_TYPE_AT88SC102 = 2;

    /**
     * AT88SC1604.
     */
    public static final int MEMORY_CARD_TYPE_AT88SC1604 = 3;

    /**
     * AT88SC153.
     */
    public static final int MEMORY_CARD_TYPE_AT88SC153 = 4;

    /**
     * AT88SC1608.
     */
    public static final int MEMORY_CARD_TYPE_AT88SC1608 = 5;

    /**
     * SLE4428.
     */
    public static final int MEMORY_CARD_TYPE_SLE4428 = 6;

    /**
     * SLE4442, default type.
     */
    public static final int MEMORY_CARD_TYPE_SLE4442 = 7;

    /**
     * AT24C01.
     */
    public static final int MEMORY_CARD_TYPE_AT24C01 = 16;
    /**
     * AT24C02.
     */
    public static final int MEMORY_CARD_TYPE_AT24C02 = 17;
    /**
     * AT24C04.
     */
    public static final int MEMORY_CARD_TYPE_AT24C04 = 18;
    /**
     * AT24C08.
     */
    public static final int MEMORY_CARD_TYPE_AT24C08 = 19;
    /**
     * AT24C16.
     */
    public static final int MEMORY_CARD_TYPE_AT24C16 = 20;
    /**
     * AT24C32.
     */
    public static final int MEMORY_CARD_TYPE_AT24C32 = 21;
    /**
     * AT24C64.
     */
    public static final int MEMORY_CARD_TYPE_AT24C64 = 22;
    /**
     * AT24C128.
     */
    public static final int MEMORY_CARD_TYPE_AT24C128 = 23;
    /**
     * AT24C256.
     */
    public static final int MEMORY_CARD_TYPE_AT24C256 = 24;
    /**
     * AT24C512.
     */
    public static final int MEMORY_CARD_TYPE_AT24C512 = 25;

    private static final String TAG = "PosMemoryCardReader";

    /**
     * Null only if asInterface was given a null binder; every public method except setCardType
     * then throws NullPointerException.
     */
    private IPosMemoryCardReaderImpl mCardReader;
    /**
     * Type used by the overloads that take no cardType. It starts as SLE4442 and is replaced by
     * the type of each successful open().
     */
    private int mCardType;
    /**
     * Tracks only this wrapper's view of the session. It is set on a 0 from the service and
     * cleared only on a 0 from close, and it is not synchronized across threads.
     */
    private boolean mDeviceOpened;
    /**
     * Token sent with open and close so the service can pair the two calls with this instance. It
     * is created once, so every open/close cycle of this object uses the same token.
     */
    private IBinder mCb;


    /**
     * The default card type is set here and can be changed later by setCardType or by a successful
     * open with an explicit type.
     */
    protected PosMemoryCardReader(IBinder inBinder) {
        mCardReader = IPosMemoryCardReaderImpl.Stub.asInterface(inBinder);
        mCardType = MEMORY_CARD_TYPE_SLE4442;
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Returns the types of memory card that the device supports.
     *
     * @return the supported card types; -1 on failure.
     */
    public int getSupportCardType() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // Stays -1 when the remote call throws, so a dead service reads the same as a failure from
        // the service.
        int ret = -1;
        try {
            ret = mCardReader.getSupportCardType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Indicates whether this device supports the given card type or not.
     *
     * @return {@code true} if supported, {@code false} otherwise.
     */
    public boolean isSupportCardType(int cardType) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // A RemoteException yields false, so a lost service reads the same as an unsupported type.
        boolean ret = false;
        try {
            ret = mCardReader.isSupportCardType(cardType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets the type of memory card to be used.
     *
     * @param cardType the specified card type.
     */
    public synchronized void setCardType(int cardType) {
        // Only this method is synchronized. It does not change the type of a session that is
        // already open, only what later calls without a cardType send.
        mCardType = cardType;
    }

    /**
     * Initializes the memory card.
     *
     * @return 0, success; {@code < 0}, failure.
     */
    public int open() {
        return open(mCardType, null);
    }

    /**
     * Initializes the memory card.
     *
     * @param rspBuf if card was powered, this buffer will store ATR data,
     *               otherwise, this parameter is useless.
     * @return       0, success; {@code < 0}, failure.
     */
    public int open(PosByteArray rspBuf) {
        return open(mCardType, rspBuf);
    }

    /**
     * Initializes the memory card, param {@code cardType} will override the global card type that set
     * by {@code setCardType()}.
     *
     * @param cardType memory card type.
     * @param rspBuf   if card was powered, this buffer will store ATR data,
     *                 otherwise, this parameter is useless.
     * @return         0, success; {@code < 0}, failure.
     */
    public int open(int cardType, PosByteArray rspBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int ret = -1;
        // A second open() is refused locally with -1 and never reaches the service, so an open
        // session must be closed before another type can be opened.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            ret =  mCardReader.open(cardType, rspBuf, mCb);
            // Any nonzero code, positive or negative, counts as not opened.
            mDeviceOpened = (ret == 0) ? true : false;
            if (mDeviceOpened) {
                // The explicit type only becomes the default after the service accepts it; a
                // failed open leaves the previous default unchanged.
                mCardType = cardType;
            }
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Deinitializes the memory card
     *
     * @return 0, success; {@code < 0}, failure.
     */
    public int close() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int ret = -1;
        // Closing when not opened is refused locally, so a second close() returns -1 without
        // calling the service.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.close(mCb);
            // If the service refuses to close, the wrapper still counts as open, so other
            // operations keep working and close() can be retried.
            mDeviceOpened = (ret == 0) ? false : true;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads specified bytes data.
     *
     * @param address starting address.
     * @param len     bytes length.
     * @param rspBuf  a buffer that receive response data.
     * @return        0, success; {@code < 0}, failure.
     */
    public int read(int address, int len, PosByteArray rspBuf) {
        // Zone, opFlag and specFlag default to 0 in every short overload of read, write, verify,
        // update and pac.
        return read(mCardType, 0, address, len, 0, 0, rspBuf);
    }

    /**
     * Reads specified bytes data.
     *
     * @param address starting address.
     * @param len     bytes length.
     * @param rspBuf  a buffer that receive response data.
     * @return        0, success; {@code < 0}, failure.
     */
    public int read(int cardType, int address, int len, PosByteArray rspBuf) {
        // The cardType given here applies to this call only and does not change mCardType.
        return read(cardType, 0, address, len, 0, 0, rspBuf);
    }

    /**
     * Reads specified bytes data.
     *
     * @param address starting address.
     * @param len     bytes length.
     * @param rspBuf  a buffer that receive response data.
     * @return        0, success; {@code < 0}, failure.
     */
    public int read(int cardType, int zone, int address, int len, int opFlag, int specFlag, PosByteArray rspBuf) {
        // Checks run in this order: a null proxy throws, then a closed session returns -1, and
        // only then is the service called.
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "read:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.read(cardType, zone, address, len, opFlag, specFlag, rspBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes specified bytes data to specified address.
     *
     * @param address starting address.
     * @param reqBuf  bytes data to write.
     * @return        0, success; {@code < 0}, failure.
     */
    public int write(int address, byte[] reqBuf) {
        // Same defaults as read: zone, opFlag and specFlag are sent as 0.
        return write(mCardType, 0, address, 0, 0, reqBuf);
    }

    /**
     * Writes specified bytes data to specified address.
     *
     * @param address starting address.
     * @param reqBuf  bytes data to write.
     * @return        0, success; {@code < 0}, failure.
     */
    public int write(int cardType, int address, byte[] reqBuf) {
        return write(cardType, 0, address, 0, 0, reqBuf);
    }

    /**
     * Writes specified bytes data to specified address.
     *
     * @param address starting address.
     * @param reqBuf  bytes data to write.
     * @return        0, success; {@code < 0}, failure.
     */
    public int write(int cardType, int zone, int address, int opFlag, int specFlag, byte[] reqBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "write:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.write(cardType, zone, address, opFlag, specFlag, reqBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Verifies specified bytes data.
     *
     * @param reqBuf bytes data to verify.
     * @return       0, success; {@code < 0}, failure.
     */
    public int verify(byte[] reqBuf) {
        return verify(mCardType, reqBuf);
    }

    /**
     * Verifies specified bytes data.
     *
     * @param reqBuf bytes data to verify.
     * @return       0, success; {@code < 0}, failure.
     */
    public int verify(int cardType, byte[] reqBuf) {
        return verify(cardType, 0, 0, 0, reqBuf);
    }

    /**
     * Verifies specified bytes data.
     *
     * @param reqBuf bytes data to verify.
     * @return       0, success; {@code < 0}, failure.
     */
    public int verify(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf) {
        // verify and update always send the password bytes as given; this wrapper does not check
        // their length or content.
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "verify:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.verify(cardType, zone, opFlag, specFlag, reqBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Update verify password.
     *
     * @param reqBuf bytes data to write.
     * @return       0, success; {@code < 0}, failure.
     */
    public int update(byte[] reqBuf) {
        return update(mCardType, reqBuf);
    }

    /**
     * Update verify password.
     *
     * @param reqBuf bytes data to write.
     * @return       0, success; {@code < 0}, failure.
     */
    public int update(int cardType, byte[] reqBuf) {
        return update(cardType, 0, 0, 0, reqBuf);
    }

    /**
     * Update verify password.
     *
     * @param reqBuf bytes data to write.
     * @return       0, success; {@code < 0}, failure.
     */
    public int update(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "update:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.update(cardType, zone, opFlag, specFlag, reqBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Read the card protect.
     *
     * @param rspBuf a buffer that receive response data.
     * @return       0, success; {@code < 0}, failure.
     */
    public int pac(PosByteArray rspBuf) {
        // Same as pac(mCardType, rspBuf), written out with zone, opFlag and specFlag as 0.
        return pac(mCardType, 0, 0, 0, rspBuf);
    }

    /**
     * Read the card protect.
     *
     * @param rspBuf a buffer that receive response data.
     * @return       0, success; {@code < 0}, failure.
     */
    public int pac(int cardType, PosByteArray rspBuf) {
        return pac(cardType, 0, 0, 0, rspBuf);
    }

    /**
     * Read the card protect.
     *
     * @param rspBuf a buffer that receive response data.
     * @return       0, success; {@code < 0}, failure.
     */
    public int pac(int cardType, int zone, int opFlag, int specFlag, PosByteArray rspBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "pac:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.pac(cardType, zone, opFlag, specFlag, rspBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the status of the memory card reader.
     *
     * @return the reader status; -1 on failure.
     */
    public int status() {
        // Unlike the other card operations, status needs no open session.
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }
        try {
            return mCardReader.status();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Transmits the specified byte data.
     * POS device will only transmit the specified data as it is, without any modification.
     *
     * @param reqBuf the specified byte data.
     * @return       0, success; {@code < 0}, failure.
     */
    public int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // reqBuf is passed through without checks; the return code and rspBuf contents come only
        // from the service.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.transmitRawCmd(reqBuf, rspBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}

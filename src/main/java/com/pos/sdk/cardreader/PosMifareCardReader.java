package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

/**
 * The {@code PosMifareCardReader} for MIFARE RF card.
 *
 * NOTE:
 *    This class should be obtained by calling {@code PosCardReader.getPosMifareCardReader()}.
 *
 */
public class PosMifareCardReader {
    /**
     * Type of card is MIFARE Ultralight.
     */
    public static final int CARD_TYPE_MIFARE_ULTRALIGHT = 0x01;

    /**
     * Type of card is MIFARE classic.
     */
    public static final int CARD_TYPE_MIFARE_CLASSIC = 0x02;

    /**
     * Type of card is MIFARE Plus.
     */
    public static final int CARD_TYPE_MIFARE_PLUS = 0x04;

    /**
     * Type of card is MIFARE DESFire.
     */
    public static final int CARD_TYPE_MIFARE_DESFIRE = 0x08;

    /**
     * Authorization key type: MIFARE classical A.
     */
    public static final int AUTH_KEY_TYPE_CLASSIC_A = 0x41;

    /**
     * Authorization key type: MIFARE classical B.
     */
    public static final int AUTH_KEY_TYPE_CLASSIC_B = 0x42;

    /**
     * Authorization key type: MIFARE plus AES.
     */
    public static final int AUTH_KEY_TYPE_AES = 0x53;

    /**
     * Authorization key type: MIFARE plus TDES.
     */
    public static final int AUTH_KEY_TYPE_TDES = 0x54;

    /**
     * MIFARE card operation type: increasing the balance of specified blocks.
     */
    public static final int OPERATE_BLK_TYPE_ADD = 0x2b;

    /**
     * MIFARE card operation type: reducing the balance of specified blocks.
     */
    public static final int OPERATE_BLK_TYPE_SUBSTRACT = 0x2d;

    /**
     * MIFARE card operation type: transfers the contents of the register blocks.
     */
    public static final int OPERATE_BLK_TYPE_TRANSFER = 0x3e;

    /**
     * Log tag for the "not opened" and "already opened" messages.
     */
    private static final String TAG = "PosMifareCardReader";
    /**
     * Null only when asInterface was given a null binder; then every method throws
     * NullPointerException.
     */
    private IPosMifareCardReaderImpl mCardReader;
    /**
     * Local session flag. It is set only when the service returns 0 from open and cleared only
     * when it returns 0 from close.
     */
    private boolean mDeviceOpened;
    /**
     * Token identifying this instance to the service on open and close. It is created once and
     * reused for every open/close cycle.
     */
    private IBinder mCb;

    protected PosMifareCardReader(IBinder inBinder) {
        mCardReader = IPosMifareCardReaderImpl.Stub.asInterface(inBinder);
        mDeviceOpened = false;
        mCb = new Binder();
    }


    /**
     * open mifare card reader.
     *
     * @return 0, success; {@code < 0}, failure.
     * @throws NullPointerException if {@code mCardReader} has not been initialized.
     */
    public int open() {
        // The no-argument open always asks for MIFARE Classic. The card type is not stored here,
        // so later calls never resend it.
        return open(CARD_TYPE_MIFARE_CLASSIC);
    }

    /**
     * Opens the card reader. CardType is defined in {@link com.pos.sdk.cardreader.PosMifareCardReader}.
     * @param cardType support Mifare card type
     * @return result
     */
    public int open(int cardType) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int ret = -1;
        // Opening twice is refused locally with -1, and the service is never called.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            ret = mCardReader.open(cardType, mCb);
            // Any nonzero code, positive or negative, counts as not opened.
            mDeviceOpened = (ret == 0) ? true : false;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Detect Mifare card
     * @return result
     */
    public int detect() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.detect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * get card reader info
     * @return PosCardReaderInfo
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            // null stands for both "not opened" and a RemoteException, so callers cannot tell the
            // two apart.
            return null;
        }
        try {
            return mCardReader.getCardReaderInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Transmit ISO7816-4 APDU command to NFC card.
     *
     * @param inBuf is APDU command
     * @param rspBuf is return response
     * @return result
     */
    public int transmitApdu(byte[] inBuf, PosByteArray rspBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.transmitApdu(inBuf, rspBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Transmit Mifare APDU command to NFC card.
     *
     * @param reqBuf is APDU command
     * @param rspBuf is return response
     * @return result
     */
    public int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }
        try {
            // Sent through the service's transmitApdu, not a separate raw call, so transmitRawCmd
            // and transmitApdu do exactly the same thing here.
            return mCardReader.transmitApdu(reqBuf, rspBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Verify block permission .
     *
     * @param keyType key type, it is defined in {@link com.pos.sdk.cardreader.PosMifareCardReader}.
     * @param blkNo block number.
     * @param keyBuf key buffer.
     * @return result.
     */
    public int auth(int keyType, int blkNo, byte[] keyBuf) {
        // serialNum is sent as null.
        return auth(keyType, blkNo, keyBuf, null);
    }

    /**
     * Verify block permission .
     *
     * @param keyType key type, it is defined in {@link com.pos.sdk.cardreader.PosMifareCardReader}.
     * @param blkNo block number.
     * @param keyBuf key buffer.
     * @param serialNum card serial number, can be null.
     * @return result.
     */
    public int auth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
        // -1 is the local failure code for a closed session or a RemoteException; any other value
        // comes from the service.
        int ret = -1;
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "auth:: device is not opened!");
            return ret;
        }
        try {
            return mCardReader.auth(keyType, blkNo, keyBuf, serialNum);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * This method will read 16 bytes from block blkNo body.
     *
     * @param blkNo block number.
     * @param rspBuf return data buffer.
     * @return result.
     */
    public int read(int blkNo, PosByteArray rspBuf) {
        // Reads 16 bytes at logic index 0.
        return read(0, blkNo, 16, rspBuf);
    }

    /**
     * This method will read the contents of the block body.
     *
     * @param blkNo block number.
     * @param len length of data want to read.
     * @param rspBuf return data buffer.
     * @return result.
     */
    public int read(int blkNo, int len, PosByteArray rspBuf) {
        // Logic index is fixed at 0; use the four-argument form for another index.
        return read(0, blkNo, len, rspBuf);
    }

    /**
     * This method will read the contents of the block body.
     *
     * @param index the logic block index.
     * @param blkNo block number.
     * @param len length of data want to read.
     * @param rspBuf return data buffer.
     * @return result.
     */
    public int read(int index, int blkNo, int len, PosByteArray rspBuf) {
        int ret = -1;
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "read:: device is not opened!");
            return ret;
        }
        try {
            return mCardReader.read(index, blkNo, len, rspBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * This method will write bytes data to block blkNo body.
     *
     * @param blkNo block number.
     * @param writeBuf write data buffer.
     * @return result.
     */
    public int write(int blkNo, byte[] writeBuf) {
        // Logic index is fixed at 0. The writeBuf length is not checked here.
        return write(0, blkNo, writeBuf);
    }

    /**
     * This method will write bytes data to the block body
     *
     * @param index the logic block index.
     * @param blkNo block number.
     * @param writeBuf write data buffer.
     * @return result.
     */
    public int write(int index, int blkNo, byte[] writeBuf) {
        int ret = -1;
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "write:: device is not opened!");
            return ret;
        }
        try {
            return mCardReader.write(index, blkNo, writeBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Operate block
     *
     * @param cmd block operation, addition, subtraction, transfer.
     * @param srcBlkNo source block number
     * @param dstBlkNo destination block number.
     * @param value block value, sent as big-endian bytes
     * @return result.
     */
    public int operate(int cmd, int srcBlkNo, int dstBlkNo, int value) {
        // The int is turned into big-endian bytes before it is sent, so for example 1 becomes 00
        // 00 00 01 if PosUtils gives four bytes. Callers who need another byte order should use
        // the byte[] overload. The logic index is fixed at 0.
        return operate(cmd, 0, srcBlkNo, dstBlkNo, PosUtils.intToBytesBe(value));
    }
    /**
     * Operate block
     *
     * @param cmd block operation, addition, subtraction, transfer.
     * @param srcBlkNo source block number
     * @param dstBlkNo destination block number.
     * @param value block value
     * @return result.
     */
    public int operate(int cmd, int srcBlkNo, int dstBlkNo, byte[] value) {
        return operate(cmd, 0, srcBlkNo, dstBlkNo, value);
    }

    /**
     * Operate block
     *
     * @param cmd block operation, addition, subtraction, transfer.
     * @param index the logic index.
     * @param srcBlkNo source block number
     * @param dstBlkNo destination block number.
     * @param value block value
     * @return result.
     */
    public int operate(int cmd, int index, int srcBlkNo, int dstBlkNo, byte[] value) {
        int ret = -1;
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "operate:: device is not opened!");
            return ret;
        }
        try {
            return mCardReader.operate(cmd, index, srcBlkNo, dstBlkNo, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Check if card is removed, using default mode and channel (-1).
     *
     * @return result; {@code < 0}, error.
     */
    public int removeCard() {
        // -1 for both mode and channel asks the service to use its defaults.
        return removeCard(-1, -1);
    }

    /**
     * Check if card is removed.
     *
     * @param mode removal detection mode.
     * @return result; {@code < 0}, error.
     */
    public int removeCard(int mode) {
        return removeCard(mode, -1);
    }

    /**
     * Check if card is removed.
     *
     * @param mode removal detection mode.
     * @param channel channel
     * @return result; {@code < 0}, error.
     */
    public int removeCard(int mode, int channel) {
        int ret = -1;
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
            return ret;
        }
        try {
            return mCardReader.removeCard(mode, channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Close the device
     *
     * @return 0, success; {@code < 0}, failure.
     */
    public int close() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int ret = -1;
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.close(mCb);
            // A nonzero result leaves the wrapper open, so close() can be retried and other
            // operations still work.
            mDeviceOpened = (ret == 0) ? false: true;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}

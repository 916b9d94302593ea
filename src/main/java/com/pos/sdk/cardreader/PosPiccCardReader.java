package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * The {@code PosPiccCardReader} for Contactless RF card(ISO 14443 and EMV class b).
 *
 * NOTE:
 *    This class should be obtained by calling {@code PosCardReader.getPosPiccCardReader()}.
 *
 */
public class PosPiccCardReader {
    /**
     * Detects the EMV card using ISO 14443 type A or type B card communication specification rules.
     */
    public static final int CARDREADER_DETECT_MODE_ISO14443 = 0;

    /**
     * Detects the EMV card strictly using EMV specification.
     */
    public static final int CARDREADER_DETECT_MODE_EMV = 1;

    /**
     * Stored as the int value of the character 'A'. It is not taken by detect(String), which
     * expects a String mode.
     */
    public static final int CARDREADER_DETECT_MODE_A = 'A';

    public static final int CARDREADER_DETECT_MODE_B = 'B';


    /**
     * Log tag for the "not opened" and "already opened" messages.
     */
    private static final String TAG = "PosPiccCardReader";
    /**
     * Null only when asInterface was given a null binder; then every method throws
     * NullPointerException.
     */
    private IPosPiccCardReaderImpl mCardReader;
    /**
     * Local session flag, changed only by a 0 result from open or close. It is not synchronized.
     */
    private boolean mDeviceOpened;
    /**
     * Token identifying this instance on open and close. It is created once and reused for every
     * cycle.
     */
    private IBinder mCb;

    protected PosPiccCardReader(IBinder inBinder) {
        mCardReader = IPosPiccCardReaderImpl.Stub.asInterface(inBinder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Opens the NFC card reader.
     *
     * @return 0, success; {@code < 0}, failure.
     *
     * @throws NullPointerException if {@code mCardReader} has not been initialized.
     */
    public int open() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int ret = -1;
        // A repeated open is refused locally with -1 and never reaches the service.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            ret = mCardReader.open(mCb);
            // Only 0 counts as success; any other code leaves the reader closed.
            mDeviceOpened = (ret == 0) ? true : false;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Detect whether NFC card exist or not before the card do something.
     * Uses the default detect mode.
     *
     * @return 0, card exist; {@code < 0}, card not exist or failure.
     */
    public int detect() {
        // A null mode is sent as is, and the service chooses its default detect mode.
        return detect(null);
    }

    /**
     * Detect whether NFC card exist or not before do something.
     *
     * @param mode detect mode; if not set, use default.
     * @return 0, card exist; {@code < 0}, card not exist or failure.
     */
    public int detect(String mode) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.detect(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Gets RFPiccCard reader info.
     *
     * @return {@code PosCardReaderInfo}, success; {@code null}, failure.
     */
    public PosCardReaderInfo getCardReaderInfo() {
        PosCardReaderInfo ret = null;
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.getCardReaderInfo();
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // null stands for both a RemoteException and a null result from the service.
        return null;
    }

    /**
     * Transmits ISO7816-4 APDU command to NFC card and receives the response.
     *
     * @param inBuf is APDU command.
     * @param rspBuf is return response.
     * @param swBuf is return status word.
     * @return 0, success; {@code < 0}, failure.
     *
     * @throws NullPointerException if {@code mCardReader} has not been initialized.
     */
    public int transmitApdu(byte[] inBuf, PosByteArray rspBuf, PosByteArray swBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return -1;
        }
        try {
            // rspBuf and swBuf are filled by the service. On a local failure (-1) their contents
            // are not touched here.
            return mCardReader.transmitApdu(inBuf, rspBuf, swBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Transmits raw command to NFC card.
     *
     * @param inBuf is raw command.
     * @param outBuf is return response.
     * @return 0, success; {@code < 0}, failure.
     *
     * @throws NullPointerException if {@code mCardReader} has not been initialized.
     */
    public int transmitRawCmd(byte[] inBuf, PosByteArray outBuf) {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.transmitRawCmd(inBuf, outBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns current card operation type.
     *
     * @return current operation type; -1 on failure.
     *
     * @throws NullPointerException if {@code mCardReader} has not been initialized.
     */
    public int getCurrentOperation() {
        if (null == mCardReader) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCurrentOperation:: device is not opened!");
            return -1;
        }
        try {
            return mCardReader.getCurrentOperation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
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
     * Closes the NFC card reader.
     *
     * @return 0, success; {@code < 0}, failure.
     *
     * @throws NullPointerException if {@code mCardReader} has not been initialized.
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
            // A nonzero result keeps the session open locally, so close() can be called again.
            mDeviceOpened = (ret == 0) ? false: true;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }
}

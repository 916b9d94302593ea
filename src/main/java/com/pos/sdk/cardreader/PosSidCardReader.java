package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * Client-side wrapper over the SID reader service. Every call but open needs a successful open on
 * this same instance, because the open state is tracked locally per wrapper.
 */
public class PosSidCardReader {
    private static final String TAG = "PosSidCardReader";
    private IPosSidCardReaderImpl mCardReader;
    private boolean mDeviceOpened;
    private IBinder mCb;

    protected PosSidCardReader(IBinder service) {
        mCardReader = IPosSidCardReaderImpl.Stub.asInterface(service);
        mDeviceOpened = false;
        // This token identifies the instance to the service in both open and close.
        mCb = new Binder();
    }

    /***********************************************************
     * open:
     *     <*** Open the reader ***>
     * parameters:
     *         none
     * return:
     *         =0 -- success
     *        !=0 -- fail
     ************************************************************ */
    public int open() {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // A repeated open returns -1 without contacting the service, so a caller cannot tell this
        // case from a failed remote call by the code alone.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            ret = mCardReader.open(mCb);
            // Only a zero result marks the reader opened. A RemoteException leaves it closed and
            // returns -1.
            mDeviceOpened = (ret == 0 ? true : false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /***********************************************************
     * detect:
     *     <*** Ask the reader whether a card is present ***>
     * parameters:
     *         none
     * return:
     *         -1 -- device not opened or remote call failed
     *         otherwise the reader's result
     ************************************************************ */
    public int detect() {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.detect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public PosCardReaderInfo getCardReaderInfo() {
        PosCardReaderInfo info = null;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            return info;
        }
        try {
            info = mCardReader.getCardReaderInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Null means either that the reader is not opened or that the remote call failed.
        return info;
    }

    /***********************************************************
     * transmitCmd:
     *     <*** Send a command to the card and wait for the response ***>
     * parameters:
     *         command[in]
     *         response[out]
     * return:
     *         -1 -- device not opened or remote call failed
     *         otherwise the reader's result
     ************************************************************ */
    public int transmitCmd(byte[] command, PosByteArray response) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");
            return ret;
        }
        try {
            // response is an out-parameter that the service fills. The result is -1 if the device
            // is not opened or the remote call fails.
            ret = mCardReader.transmitCmd(command, response);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /***********************************************************
     * transmitRawCmd:
     *     <*** Send a raw command to the card and wait for the response ***>
     * parameters:
     *         command[in]
     *         response[out]
     * return:
     *         -1 -- device not opened or remote call failed
     *         otherwise the reader's result
     ************************************************************ */
    public int transmitRawCmd(byte[] command, PosByteArray response) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.transmitRawCmd(command, response);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /***********************************************************
     * removeCard:
     *     <*** Remove the card, using the reader's default settings ***>
     * parameters:
     *         none
     * return:
     *         -1 -- device not opened or remote call failed
     *         otherwise the reader's result
     ************************************************************ */
    public int removeCard() {
        // Passes -1 for both the eject type and the timeout, leaving the reader to apply its own
        // defaults.
        return removeCard(-1, -1);
    }

    public int removeCard(int EjectType, int timeout) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.removeCard(EjectType, timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /***********************************************************
     * close:
     *      <*** Close the opened reader ***>
     * parameters:
     *	    none
     * return value:
     *         =0 -- closed
     *        !=0 -- the reader is still treated as opened
     ************************************************************ */
    public int close() {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.close(mCb);
            // A nonzero or thrown close keeps the instance marked opened, so later calls still
            // reach the service and close may be retried.
            mDeviceOpened = (ret != 0 ? true : false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}

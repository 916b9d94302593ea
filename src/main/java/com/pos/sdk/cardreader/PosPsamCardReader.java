/*
 * Wraps a binder-based PSAM card reader service in a client object that remembers whether the
 * reader is open. The open overloads set that flag only when the service returns 0. Until then
 * detect, reset, info, timeout, response-type, APDU transmit and slot switching skip the service
 * and return -1, null or nothing. close clears the flag only on a 0 result. Every method throws
 * NullPointerException when the proxy is null, and swallows RemoteException so the method's
 * default return value comes back, so calls must run open, then operations, then close.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

public class PosPsamCardReader {
    private static final String TAG = "PosPsamCardReader";
    /**
     * Null when the constructor got a null binder, since the generated asInterface returns null
     * for it; every public method then throws.
     */
    private IPosPsamCardReaderImpl mCardReader;
    /**
     * Changed only by a successful open and by close; getNumberOfSlots ignores it and works on an
     * unopened reader.
     */
    private boolean mDeviceOpened;
    /**
     * The same token object is handed to the service in both open and close.
     */
    private IBinder mCb;

    public final static int DEFAULT_SLOT = 1;

    protected PosPsamCardReader(IBinder binder) {
        mCardReader = IPosPsamCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    public int getNumberOfSlots() {
        // Stays -1 if the remote call fails, so callers cannot tell a failure from a real count
        // without checking for -1.
        int numberOfSlots = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        try {
            numberOfSlots = mCardReader.getNumberOfSlots();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return numberOfSlots;
    }

    /***********************************************************
     * open:
     *     <*** Open the reader on the default slot ***>
     * parameters:
     *         none
     * return:
     *         =0 -- success
     *        !=0 -- fail
     ************************************************************ */
    public int open() {
        // Slot 1 with null parameters; the service decides what null means.
        return open(DEFAULT_SLOT, null);
    }

    public int open(int slotId) {
        return open(slotId, null);
    }

    public int open(int slotId, int baud) {
        // Only the low 8 bits of baud survive, packed as a one-byte TLV with tag 0x41; for example
        // baud 450 (0x1C2) becomes byte 0xC2.
        return open(slotId, PosTlv.constructTlvObject(0x41, (byte) (baud & 0xff)));
    }

    public int open(int slotId, byte[] paramBuf) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // A second open returns -1 without reaching the service, even for a different slot; use
        // switchSlot to change slot once opened.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return ret;
        }
        try {
            ret = mCardReader.open(slotId, paramBuf, mCb);
            // Any nonzero result leaves the reader closed; on RemoteException ret stays -1 and the
            // flag stays false.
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

    /***********************************************************
     * reset:
     *     <*** Issue the card reset command ***>
     * parameters:
     *         none
     * return:
     *         -1 -- device not opened or remote call failed
     *         otherwise the reader's result
     ************************************************************ */
    public int reset() {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "mIsOpened:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public PosCardReaderInfo getCardReaderInfo() {
        // Null both when the reader is not opened and when the remote call fails.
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
        return info;
    }

    /**
     * Returns silently after logging when not opened, so the caller gets no sign the timeout was
     * not applied.
     */
    public void setTransmitApduTimeout(long Milliseconds) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
            return;
        }
        try {
            mCardReader.setTransmitApduTimeout(Milliseconds);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like setTransmitApduTimeout, an unopened reader makes this a logged no-op with no failure
     * signal.
     */
    public void setTransmitApduGetRspType(int type) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
            return;
        }
        try {
            mCardReader.setTransmitApduGetRspType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * apduRespData and apduRespSw are out-parameters filled by the service; on the early -1 return
     * this method never touches them.
     */
    public int transmitApdu(byte[] apduCommand, PosByteArray apduRespData, PosByteArray apduRespSw) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.transmitApdu(apduCommand, apduRespData, apduRespSw);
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
            // The flag is inverted here: a nonzero result keeps the reader marked open so close
            // can be retried, and a RemoteException also leaves it open.
            mDeviceOpened = (ret != 0 ? true : false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int switchSlot(int slotId, int baud) {
        // Uses the same one-byte TLV encoding with tag 0x41 as open(int, int), so baud is
        // truncated the same way.
        return this.switchSlot(slotId, PosTlv.constructTlvObject(0x41, (byte) (baud & 0xff)));
    }

    public int switchSlot(int slotId, byte[] paramBuf) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // Switching requires an opened reader; the opened flag is not touched, and the current
        // slot is tracked only by the service.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "switchSlot:: device is not opened!");
            return ret;
        }
        try {
            ret = mCardReader.switchSlot(slotId, paramBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}

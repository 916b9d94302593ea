package com.pos.sdk.cardreader;

import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;

/**
 * This class is to operate Mag card.<br/><br/>
 *
 * 用于磁条卡的读取控制，通过PosCardReaderManager.getMagCardReader()获取.<br/><br/>
 */
public class PosMagCardReader {

    /**
     * Track index 0.
     */
    public static final int CARDREADER_TRACE_INDEX_0 = 0x00;
    /**
     * Track index 1.
     */
    public static final int CARDREADER_TRACE_INDEX_1 = 0x01;
    /**
     * Track index 2.
     */
    public static final int CARDREADER_TRACE_INDEX_2 = 0x02;
    /**
     * Track index 3.
     */
    public static final int CARDREADER_TRACE_INDEX_3 = 0x03;
    /**
     * Magnetic data type: encrypted.
     */
    public static final int CARDREADER_DATA_TYPE_ENCRYPT = 0x02;
    /**
     * Magnetic data type: not encrypt.
     */
    public static final int CARDREADER_DATA_TYPE_PLAIN = 0x01;

    private static final String TAG = "PosMagCardReader";

    private boolean mDeviceOpened;
    private IPosMagCardReaderImpl mCardReader;

    protected PosMagCardReader(IBinder readerBinder) {
        mCardReader = IPosMagCardReaderImpl.Stub.asInterface(readerBinder);
        mDeviceOpened = false;
    }

    /**
     * The same function as open(int dataType, int ttkIdx, int mode),
     * with plain data and -1 for track index and mode.
     * <br/><br/>
     * 与{@link #open(int, int, int)}功能相同.
     *
     * @return          0               - OK<br/>
     *                  -1              - Failed
     */
    public int open() {
        // -1 for both track index and the third argument is passed on as is; despite the name, it
        // goes in as the mode.
        int trackIdx = -1;
        int timeout = -1;
        return open(CARDREADER_DATA_TYPE_PLAIN, trackIdx, timeout);
    }

    /**
     * Open specified channel with encrypted data.
     * The same function as open(int dataType, int ttkIdx, int mode).<br/><br/>
     * 打开指定通道.<br/>
     * 与{@link #open(int, int, int)}功能相同.
     *
     * @param ttkIdx Channel index.
     *               See {@link PosMagCardReader CARDREADER_TRACE_XXX} for details.
     * @param mode read mode.
     * @return         0      -    OK<br/>
     *                 -1     -    Failed
     */
    public int open(int ttkIdx, int mode) {
        // This overload always asks for encrypted data; use the three-argument open for plain
        // data.
        int dataType = CARDREADER_DATA_TYPE_ENCRYPT;
        return open(dataType, ttkIdx, mode);
    }

    /**
     * Open specified channel.<br/><br/>
     * 打开指定通道.<br/>
     *
     * @param dataType {@link PosMagCardReader CARDREADER_DATA_TYPE_XXX}
     * @param ttkIdx Channel index.
     *               See {@link PosMagCardReader CARDREADER_TRACE_XXX} for details.
     * @param mode read mode.
     * @return         0      -    OK<br/>
     *                 -1     -    Failed
     */
    public int open(int dataType, int ttkIdx, int mode) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int retVal = -1;
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");

        } else {
            try {
                retVal = mCardReader.open(dataType, ttkIdx, mode);
                // Only an exact 0 counts as opened, matching the ICC reader.
                mDeviceOpened = (retVal == 0);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Detect whether the card is within reading area.<br/><br/>
     * 检测磁卡是否在刷卡区域内
     *
     * @return          result of the detection, -1 on failure.
     */
    public int detect() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int retVal = -1;
        // While closed, calls return -1 or null without contacting the service.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");

        } else {
            try {
                retVal = mCardReader.detect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Get returned basic information after mag card reading operation.<br/><br/>
     * 获取磁卡读卡基本信息.
     *
     * @return          magnetic card information, null if failed.<br/>
     *                  see {@link PosCardReaderInfo PosCardReaderInfo} for details.
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        PosCardReaderInfo retVal = null;
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");

        } else {
            try {
                retVal = mCardReader.getCardReaderInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * get card data for specified channel.<br/><br/>
     * 获取指定磁道的磁卡数据.
     *
     * @param ttkIdx Channel index.<br/>
     *             See {@link PosMagCardReader CARDREADER_TRACE_XXX} for details.
     *
     * @return         Return data buffer, null if failed.
     */
    public byte[] getTraceData(int ttkIdx) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        byte[] retBuf = null;
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getTraceData:: device is not opened!");

        } else {
            try {
                retBuf = mCardReader.getTraceData(ttkIdx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retBuf;
    }

    /**
     * Close operation.<br/><br/>
     * 关闭操作.
     *
     * @return          0               - OK<br/>
     *                  otherwise       - Failed
     */
    public int close() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int retVal = -1;
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");

        } else {
            try {
                // A non-zero result keeps the reader marked open so close can be called again.
                retVal = mCardReader.close();
                // retVal==0 means success.
                mDeviceOpened = (retVal != 0);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

}

package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

/**
 * This class is to operate ICC card.<br/><br/>
 *
 * 用于IC卡的读取控制，通过PosCardReaderManager.getIccCardReader()获取.<br/><br/>
 */
public class PosIccCardReader {

    private static final String TAG = "PosIccCardReader";

    private IBinder mCb;
    private boolean mDeviceOpened;
    private IPosIccCardReaderImpl mCardReader;

    protected PosIccCardReader(IBinder readerBinder) {
        mCardReader = IPosIccCardReaderImpl.Stub.asInterface(readerBinder);
        mDeviceOpened = false;
        // Local token passed on open and close so the service can tie this client's session to a
        // binder it holds.
        mCb = new Binder();
    }

    /**
     * The same as open(byte[] paramBuf), with contact type 0 and no further parameters.
     * <br/><br/>
     * 与{@link #open(byte[])}功能相同.
     *
     * @return       0            - OK<br/>
     *               -1           - Failed
     */
    public int open() {
        // A single byte: contact type 0 with no TLV parameters.
        byte[] paramBuf = new byte[] {
            0,     //contact type
        };
        return open(paramBuf);
    }

    /**
     * Open the card with the specified baudrate. The same as
     * open(byte[] paramBuf). <br/><br/>
     * 根据指定波特率打开IC卡.<br/><br/>
     * 与{@link #open(byte[])}功能相同.
     *
     * @param baudrate {@link PosCardReaderManager#CARDREADER_BAUDRATE_9600},
     *                 {@link PosCardReaderManager#CARDREADER_BAUDRATE_19200},
     *                 {@link PosCardReaderManager#CARDREADER_BAUDRATE_38400},
     *                 {@link PosCardReaderManager#CARDREADER_BAUDRATE_76800},
     *
     * @return       0            - OK<br/>
     *               -1           - Failed
     */
    public int open(int baudrate) {
        // Only the low byte of baudrate is kept, so pass a CARDREADER_BAUDRATE_* value such as
        // 0x12 for 19200.
        byte[] baudrateTlvData = PosTlv.constructTlvObject(
            PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE,   //TLV especial
            (byte) (baudrate & 0xff)
        );
        // Layout is contact type 0 followed by the baudrate TLV; for example a 3-byte TLV gives a
        // 4-byte buffer.
        byte[] paramBuf = new byte[1 + baudrateTlvData.length];
        paramBuf[0] = 0;
        System.arraycopy(baudrateTlvData, 0, paramBuf, 1, baudrateTlvData.length);

        return open(paramBuf);
    }

    /**
     * Open the card channel and power with the given parameters.<br/><br/>
     * 根据指定的参数打开IC卡电源、激活IC卡.
     *
     * @param paramBuf The first byte is the contact type, followed by optional TLV
     *                 parameters such as {@link PosCardReaderManager#CARDREADER_TLV_TAG_BAUDRATE}.
     * @return       0            - OK<br/>
     *               -1           - Failed
     */
    public int open(byte[] paramBuf) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int retVal = -1;
        // A second open without close is refused with -1 and does not reach the service.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");

        } else {
            try {
                retVal = mCardReader.open(paramBuf, mCb);
                // Only an exact 0 counts as opened; any other code leaves the reader closed.
                mDeviceOpened = (retVal == 0);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Detect whether the card is existed. Requires the reader to be opened with
     * {@link PosIccCardReader#open()} first.<br/><br/>
     * 检测IC卡座上是否插入IC卡.
     *
     * @return     result of the detection, -1 on failure.
     */
    public int detect() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int retVal = -1;
        // Every operation other than open returns its failure value locally while the reader is
        // closed.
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
     * Reset the card. You can call getCardReaderInfo() to get card basic
     * information after reset.<br/><br/>
     * 复位IC卡. 复位后可调用getCardReaderInfo()获取卡片复位信息.
     *
     * @return      result of the reset, -1 on failure.
     */
    public int reset() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int retVal = -1;
        if (!mDeviceOpened) {
            PosLog.e(TAG, "reset:: device is not opened!");

        } else {
            try {
                retVal = mCardReader.reset();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Get basic information of the card, e.g. after
     * {@link PosIccCardReader#reset()}.<br/><br/>
     * 获取IC卡基本信息.
     *
     * @return     Basic information, null if failed.<br/>
     *             See {@link PosCardReaderInfo PosCardReaderInfo} for details.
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
     * Set transmit APDU timeout(in ms).
     * @param millisecond - Timeout value in milliseconds.
     *
     * 设置APDU超时时间（毫秒）.
     * @param millisecond - 超时时间（毫秒）.
     */
    public void setTransmitApduTimeout(long millisecond) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");

        } else {
            try {
                mCardReader.setTransmitApduTimeout(millisecond);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * To set the "61xx" type response handling. <br/><br/>
     *
     * 设置对"61xx"型响应包的响应方式. <br/>
     *
     * @param responseType Response type for "61xx" type response.<br/>
     *                     See {@link PosCardReaderManager CARDREADER_APDU_GET_RSP_TYPE_XXX} for details.
     */
    public void setTransmitApduGetRspType(int responseType) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");

        } else {
            try {
                mCardReader.setTransmitApduGetRspType(responseType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Transmit APDU instruction and get response from ICC card.
     * Use {@link PosIccCardReader#setTransmitApduTimeout(long)} to set timeout for this operation.<br/><br/>
     * 向IC卡发送APDU命令，并从IC卡获取响应数据.
     * 可调用{@link PosIccCardReader#setTransmitApduTimeout(long)}设置该操作的超时时间.
     *
     * @param inBuf Instruction you want to send to the ICC card.
     * @param outRspBuf Hold returned response data.
     * @param outSwBuf Hold SW1SW2.
     *
     * @return     Result of the service call, -1 on failure.
     */
    public int transmitApdu(byte[] inBuf, PosByteArray outRspBuf, PosByteArray outSwBuf) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        int respLenth = -1;
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");

        } else {
            try {
                // The service fills outRspBuf and outSwBuf; on failure they keep whatever they
                // held before.
                respLenth = mCardReader.transmitApdu(inBuf, outRspBuf, outSwBuf);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return respLenth;
    }

    /**
     * Close ICC card reader.
     * After close, you can not operate the card until next open.<br/><br/>
     * 关闭IC卡读卡器.
     * 关闭IC卡后，只有调用open()之后才可再次操作IC卡.
     *
     * @return     0: OK<br/>
     *             otherwise: Failed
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
                retVal = mCardReader.close(mCb);
                // The reader stays marked open when close returns non-zero, so close can be
                // retried.
                mDeviceOpened = (retVal != 0);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }
}

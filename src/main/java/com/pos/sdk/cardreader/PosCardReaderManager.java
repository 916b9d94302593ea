package com.pos.sdk.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosUtils;

/**
 * PosCardReaderManager used to get kinds of card reader instance to operate cards. <br/><br/>
 *
 * PosCardReaderManager用来获取各种类型的读卡器，用于操作各种卡。 <br/><br/>
 */
public class PosCardReaderManager {

    /** card reader type, unknow. */
    public static final int CARDREADER_TYPE_UNKNOW = 0x00;
    /** card reader type: PSAM card. */
    public static final int CARDREADER_TYPE_PSAM = 0x01;
    /** card reader type: ICC card. */
    public static final int CARDREADER_TYPE_ICC = 0x02;
    /** card reader type: MEMORY card. */
    public static final int CARDREADER_TYPE_MEMORY = 0x04;
    /** card reader type: PICC card. */
    public static final int CARDREADER_TYPE_PICC = 0x08;
    /** card reader type: MIFARE card. */
    public static final int CARDREADER_TYPE_MIFARE = 0x10;
    /** card reader type: VICC card. */
    public static final int CARDREADER_TYPE_VICC = 0x20;
    /** card reader type: SID card. */
    public static final int CARDREADER_TYPE_SID = 0x40;
    /** card reader type: Mag card. */
    public static final int CARDREADER_TYPE_MAG = 0x80;
    /** baudrate TLV tag. */
    public static final int CARDREADER_TLV_TAG_BAUDRATE = 0x41;
    /** I/O baudrate: 9600 */
    public static final int CARDREADER_BAUDRATE_9600 = 0x11;
    /** I/O baudrate: 19200 */
    public static final int CARDREADER_BAUDRATE_19200 = 0x12;
    /** I/O baudrate: 38400 */
    public static final int CARDREADER_BAUDRATE_38400 = 0x13;
    /** I/O baudrate: 76800 */
    public static final int CARDREADER_BAUDRATE_76800 = 0x14;
    /**
     * GET RESPONSE handling for "61 xx" status: automatic.
     */
    public static final int CARDREADER_APDU_GET_RSP_TYPE_AUTO = 0x01;
    /**
     * GET RESPONSE handling for "61 xx" status: the app sends GET RESPONSE itself.
     */
    public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL = 0x00;
    /**
     * GET RESPONSE handling for "61 xx" status: manual, sent by the SDK.
     */
    public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL_BY_SDK = 0x02;
    /************ for contactless card ***********/
    /**
     * Contactless card removing mode(Remove).
     */
    public static final int CARDREADER_PICC_REMOVE_MODE_REMOVE = 'R';
    /**
     * Contactless card removing mode(Stop).
     */
    public static final int CARDREADER_PICC_REMOVE_MODE_STOP = 'S';
    /**
     * Contactless card removing mode(EMV).
     */
    public static final int CARDREADER_PICC_REMOVE_MODE_EMV = 'E';
    /**
     * Contactless card removing mode(Halt).
     */
    public static final int CARDREADER_PICC_REMOVE_MODE_HALT = 'H';

    private static final String TAG = "PosCardReaderManager";
    private static final boolean DEBUG = PosConstants.DEBUG;
    private static PosCardReaderManager mInstance;

    //reader
    private PosPsamCardReader mPsamCardReader;
    private PosIccCardReader mIccCardReader;
    private PosMemoryCardReader mMemoryCardReader;
    private PosPiccCardReader mPiccCardReader;
    private PosMifareCardReader mMifareCardReader;
    private PosViccCardReader mViccCardReader;
    private PosSidCardReader mSidCardReader;
    private PosMagCardReader mMagCardReader;

    /**
     * When the POS service reconnects, every cached reader binder is stale, so all cached readers
     * are dropped and rebuilt on next request.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) PosLog.d(TAG, "onReceive:: action= " + action);

            // getAction may be null in general; here the filter only admits this one action.
            if (action.equals("com.pos.action.RECONNECT_POS_SERVICE")) {
                //重置卡读取器
                resetCardReader();
            }
        }
    };

    /**
     * Readers start empty so the first get call asks the service for a binder.
     */
    private PosCardReaderManager(Context context) {
        //重置所有卡读取器
        resetCardReader();

        //注册广播
        IntentFilter filter = new IntentFilter("com.pos.action.RECONNECT_POS_SERVICE");
        // The receiver is registered on the given context and never unregistered here, so that
        // context stays referenced while the singleton lives.
        context.registerReceiver(mReceiver, filter);

        PosUtils.checkVersion(TAG);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized PosCardReaderManager getDefault(Context context) {
        if (mInstance == null) {
            mInstance = new PosCardReaderManager(context);
        }

        return mInstance;
    }

    /**
     * Get supported card reader types. You can get
     * which kinds of card reader are supported by your pos.<br/>
     *
     * @return ORed type masks, 0 on failure.
     *         CARDREADER_TYPE_PSAM
     *         CARDREADER_TYPE_ICC
     *         CARDREADER_TYPE_MEMORY
     *         CARDREADER_TYPE_PICC
     *         CARDREADER_TYPE_MIFARE
     *         CARDREADER_TYPE_VICC
     *         CARDREADER_TYPE_SID
     *         CARDREADER_TYPE_MAG
     *
     * 获取支持的卡读取器类型 <br/>
     *
     * @return 按位或，代表是否支持某种读取器.参考"CARDREADER_TYPE_XXX"
     */
    public int getSupportTypes() {
        // Stays 0 on a RemoteException, which reads as "no readers supported".
        int retVal = 0;
        try {
            // A missing service makes asInterface return null; the result then stays 0.
            IPosCardReaderService service = getService();
            if (service != null) retVal = service.getSupportTypes();

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Get PsamCardReader instance, and use it to operate PSAM card.<br/>
     *
     * @return PosPsamCardReader instance, null if not available.
     *
     * 获取PSAM卡读卡器对象，并用于操作PSAM卡.<br/>
     *
     * @return PSAM卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosPsamCardReader getPsamCardReader() {
        // The reader is cached after the first success; a failure leaves it null so the next call
        // tries the service again.
        if (mPsamCardReader == null) {
            IBinder readerBinder = getCardReaderByType(CARDREADER_TYPE_PSAM);
            if (readerBinder != null) {
                mPsamCardReader = new PosPsamCardReader(readerBinder);
            } else {
                PosLog.e(TAG, "getPsamCardReader failed!");
            }
        }

        return mPsamCardReader;
    }

    /**
     * Get IccCardReader instance, and use it to operate ICC card.<br/>
     *
     * @return PosIccCardReader instance, null if not available.
     *
     * 获取IC卡读卡器对象，并用于操作IC卡.<br/>
     *
     * @return IC卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosIccCardReader getIccCardReader() {
        if (mIccCardReader == null) {
            IBinder iccReaderBinder = getCardReaderByType(CARDREADER_TYPE_ICC);
            if (iccReaderBinder != null) {
                mIccCardReader = new PosIccCardReader(iccReaderBinder);
            } else {
                PosLog.e(TAG, "getIccCardReader failed!");
            }
        }

        return mIccCardReader;
    }

    /**
     * Get MemoryCardReader instance, and use it to operate MEMORY card.<br/>
     *
     * @return PosMemoryCardReader instance, null if not available.
     *
     * 获取MEMORY卡读卡器对象，并用于操作MEMORY卡.<br/>
     *
     * @return MEMORY卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosMemoryCardReader getMemoryCardReader() {
        if (mMemoryCardReader == null) {
            IBinder memReaderBinder = getCardReaderByType(CARDREADER_TYPE_MEMORY);
            if (memReaderBinder != null) {
                mMemoryCardReader = new PosMemoryCardReader(memReaderBinder);
            } else {
                PosLog.e(TAG, "getMemoryCardReader failed!");
            }
        }

        return mMemoryCardReader;
    }

    /**
     * Get PiccCardReader instance, and use it to operate PICC card.<br/>
     *
     * @return PosPiccCardReader instance, null if not available.
     *
     * 获取PICC卡读卡器对象，并用于操作PICC卡.<br/>
     *
     * @return PICC卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosPiccCardReader getPiccCardReader() {
        if (mPiccCardReader == null) {
            IBinder piccReaderBinder = getCardReaderByType(CARDREADER_TYPE_PICC);
            if (piccReaderBinder != null) {
                mPiccCardReader = new PosPiccCardReader(piccReaderBinder);
            } else {
                PosLog.e(TAG, "getPiccCardReader failed!");
            }
        }

        return mPiccCardReader;
    }

    /**
     * Get MifareCardReader instance, and use it to operate MIFARE card.<br/>
     *
     * @return PosMifareCardReader instance, null if not available.
     *
     * 获取Mifare卡读卡器对象，并用于操作Mifare卡.<br/>
     *
     * @return Mifare卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosMifareCardReader getMifareCardReader() {
        if (mMifareCardReader == null) {
            IBinder mfReaderBinder = getCardReaderByType(CARDREADER_TYPE_MIFARE);
            if (mfReaderBinder != null) {
                mMifareCardReader = new PosMifareCardReader(mfReaderBinder);
            } else {
                PosLog.e(TAG, "getMifareCardReader failed!");
            }
        }

        return mMifareCardReader;
    }

    /**
     * Get ViccCardReader instance, and use it to operate Vicc card.<br/>
     *
     * @return PosViccCardReader instance, null if not available.
     *
     * 获取双界面CPU连接复位卡读卡器对象，并用于操作双界面CPU连接复位卡.<br/>
     *
     * @return 获取双界面CPU连接复位卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosViccCardReader getViccCardReader() {
        if (mViccCardReader  == null) {
            IBinder viccReaderBinder = getCardReaderByType(CARDREADER_TYPE_VICC);
            if (viccReaderBinder != null) {
                mViccCardReader = new PosViccCardReader(viccReaderBinder);
            } else {
                PosLog.e(TAG, "getViccCardReader failed!");
            }
        }

        return mViccCardReader;
    }

    /**
     * Get SidCardReader instance, and use it to operate Sid card.<br/>
     *
     * @return PosSidCardReader instance, null if not available.
     *
     * 获取SID卡读卡器对象，并用于操作SID卡.<br/>
     *
     * @return SID卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosSidCardReader getSidCardReader() {
        if (mSidCardReader == null) {
            IBinder sidReaderBinder = getCardReaderByType(CARDREADER_TYPE_SID);
            if (sidReaderBinder != null) {
                mSidCardReader = new PosSidCardReader(sidReaderBinder);
            } else {
                PosLog.e(TAG, "getSidCardReader failed!");
            }
        }

        return mSidCardReader;
    }

    /**
     * Get MagCardReader instance, and use it to operate Mag card.<br/>
     *
     * @return PosMagCardReader instance, null if not available.
     *
     * 获取Mag卡读卡器对象，并用于操作Mag卡.<br/>
     *
     * @return Mag卡读卡器对象, 如果读取器不支持则返回null.
     */
    public synchronized PosMagCardReader getMagCardReader() {
        if (mMagCardReader == null) {
            IBinder magReaderBinder = getCardReaderByType(CARDREADER_TYPE_MAG);
            if (magReaderBinder != null) {
                mMagCardReader = new PosMagCardReader(magReaderBinder);
            } else {
                PosLog.e(TAG, "getMagCardReader failed!");
            }
        }

        return mMagCardReader;
    }

    /**
     * Get pos card reader remote service for IPC usage.
     */
    private IPosCardReaderService getService() {
        // Looked up on every call so a restarted service is found without caching a dead binder.
        return IPosCardReaderService.Stub.asInterface(
                ServiceManager.getService("com.pos.service.cardreader"));
    }

    /**
     * Get specified kind of card reader, null on failure.
     */
    private IBinder getCardReaderByType(int readerType) {
        IBinder binder = null;
        try {
            // Returns null on a RemoteException, which callers treat as an unsupported reader.
            IPosCardReaderService service = getService();
            if (service != null) binder = service.getCardReaderByType(readerType);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return binder;
    }

    /**
     * Reset all readers
     */
    private synchronized void resetCardReader() {
        // Synchronized with the getters so a reader being cached is not lost or left stale.
        mPsamCardReader = null;
        mIccCardReader = null;
        mMemoryCardReader = null;
        mPiccCardReader = null;
        mMifareCardReader = null;
        mViccCardReader = null;
        mSidCardReader = null;
        mMagCardReader = null;
    }
}

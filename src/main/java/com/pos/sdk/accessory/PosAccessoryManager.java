/*
 * Wraps the accessory system service registered as "com.pos.service.accessory" for LEDs, beeper,
 * clock, version strings, RF registers, factory flags, properties and raw commands. Each call
 * fetches the service anew and forwards to it; a RemoteException is printed and the method returns
 * its default, -1 for int results and null for byte arrays and strings. Events flow the other way:
 * the service calls the AccessoryListener stub on a binder thread, that stub posts a message to
 * EventHandler, and the handler's looper thread fans it out to each registered EventListener.
 * Registration with the service follows the local listener list going from empty to non-empty and
 * back.
 */
package com.pos.sdk.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;

public class PosAccessoryManager {
    private static final String TAG = "PosAccessoryManager";
    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * Message codes for EventHandler; onInfo and onError values travel as arg1/arg2, and the
     * raw-command result travels as obj.
     */
    private static final int ACCESSORY_MSG_ONINFO = 1;
    private static final int ACCESSORY_MSG_ONERROR = 2;
    private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET = 3;

    /**
     * Created eagerly, so the constructor runs when the class is first initialized, and the
     * handler's looper is chosen on whichever thread triggers that.
     */
    private static PosAccessoryManager mInstance = new PosAccessoryManager();

    /**
     * Null only if neither the current nor the main looper exists; in that case AccessoryListener
     * drops incoming events.
     */
    private EventHandler mEventHandler;
    private AccessoryListener mAccessoryListener;
    /**
     * Guarded by its own monitor in registration, unregistration and delivery; the order in which
     * listeners are added is the order in which they are called.
     */
    private ArrayList<EventListener> mListeners = new ArrayList<>();

    /**
     * Prefers the looper of the calling thread so callbacks run there; a thread without a looper
     * falls back to the main looper.
     */
    private PosAccessoryManager() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }

        mAccessoryListener = new AccessoryListener();
    }

    public static PosAccessoryManager getDefault() {
        return mInstance;
    }

    /**
     * Looked up on every call rather than cached, so each call uses whatever binder is registered
     * under that name at that moment.
     */
    private IPosAccessoryService getService() {
        return IPosAccessoryService.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
    }


    /**
     * tbuf is sent to the service unchanged, with its layout left to the service; a failed binder
     * call is only printed.
     */
    public void setDateTime(byte[] tbuf) {
        try {
            getService().setDateTime(tbuf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the binder call fails, so callers must check before reading the buffer.
     */
    public byte[] getDateTime() {
        byte[] tbuf = null;
        try {
            tbuf = getService().getDateTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tbuf;
    }



    /**
     * Unlike the other version getters, this runs PosUtils.checkVersion first; only
     * RemoteException is caught, so anything else it throws reaches the caller.
     */
    public String getSpVersion() {
        String spVer = null;
        try {
            PosUtils.checkVersion(TAG);
            spVer = getService().getSpVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return spVer;
    }

    public String getApVersion() {
        String apVer = null;
        try {
            apVer = getService().getApVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return apVer;
    }

    public String getSdkVersion() {
        String sdkVer = null;

        try {
            sdkVer = getService().getSdkVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return sdkVer;
    }

    /**
     * type is one of the VERSION_TYPE_* codes below; the result is null if the binder call fails.
     */
    public String getVersion(int type) {
        String ver = null;
        try {
            ver = getService().getVersion(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ver;
    }

    public static final int VERSION_TYPE_SP = 1;
    public static final int VERSION_TYPE_MP = 2;
    public static final int VERSION_TYPE_AP = 3;
    public static final int VERSION_TYPE_HW = 4;
    public static final int VERSION_TYPE_SDK = 5;
    public static final int VERSION_TYPE_PSN = 6;
    public static final int VERSION_TYPE_DSN = 7;
    public static final int VERSION_TYPE_DSN2 = 8;
    public static final int VERSION_TYPE_KERNEL = 9;

    /**
     * The codes jump from 9 to 16; no codes between them are defined here.
     */
    public static final int VERSION_TYPE_FLASHID = 16;
    public static final int VERSION_TYPE_CUSTOMER_NAME = 17;
    public static final int VERSION_TYPE_CUSTOMER_SUBNAME = 18;


    /**
     * Each LED is its own bit: blue 16, green 32, yellow 64, red 128.
     */
    public static final int LED_BLUE = (0x00000001 << 4);
    public static final int LED_GREEN = (0x00000001 << 5);
    public static final int LED_YELLOW = (0x00000001 << 6);
    public static final int LED_RED = (0x00000001 << 7);

    public void setLed(int led, boolean on) {
        try {
            getService().setLed(led, on);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setLedFlash(int led, int duration_on, int duration_off) {
        try {
            getService().setLedFlash(led, duration_on, duration_off);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setBeep(boolean on, int freq, int duration) {
        try {
            getService().setBeep(on, freq, duration);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes for the RF register calls; RF_REGISTER_ADDR (39) sits apart from the 49 to 89 range
     * the others use.
     */
    public static final int RF_REGISTER_DIGITAL_TEST = (int) 80;
    public static final int RF_REGISTER_CARRIER_ON = (int) 81;
    public static final int RF_REGISTER_CARRIER_OFF = (int) 82;
    public static final int RF_REGISTER_CARRIER_RESET = (int) 83;
    public static final int RF_REGISTER_WUPA = (int) 84;
    public static final int RF_REGISTER_WUPB = (int) 85;
    public static final int RF_REGISTER_POLLING = (int) 86;
    public static final int RF_REGISTER_ACTIVE = (int) 87;
    public static final int RF_REGISTER_TRANSAC_A = (int) 88;
    public static final int RF_REGISTER_TRANSAC_B = (int) 89;

    public static final int RF_REGISTER_TYPE_A_OCCV = (int) 49;
    public static final int RF_REGISTER_TYPE_M1_OCCV = (int) 50;
    public static final int RF_REGISTER_TYPE_A_MICV = (int) 51;
    public static final int RF_REGISTER_TYPE_B_MICV = (int) 52;
    public static final int RF_REGISTER_TYPE_F_MICV = (int) 53;
    public static final int RF_REGISTER_CACHE_BUF_SIZE = (int) 54;
    public static final int RF_REGISTER_TYPE_A_SENSITIVITY = (int) 55;
    public static final int RF_REGISTER_TYPE_B_SENSITIVITY = (int) 56;
    public static final int RF_REGISTER_TYPE_F_SENSITIVITY = (int) 57;
    public static final int RF_REGISTER_TYPE_A_ANTENNA_GAIN = (int) 58;
    public static final int RF_REGISTER_TYPE_B_ANTENNA_GAIN = (int) 59;
    public static final int RF_REGISTER_TYPE_F_ANTENNA_GAIN = (int) 60;
    public static final int RF_REGISTER_TYPE_A = (int) 61;
    public static final int RF_REGISTER_TYPE_B = (int) 62;
    public static final int RF_REGISTER_PERMIT_TYPE_FOR_DETECT = (int) 63;
    public static final int RF_REGISTER_TYPE_F = (int) 64;          //feliCa
    public static final int RF_REGISTER_TYPE_ISO15693 = (int) 65;   //iso15693
    public static final int RF_REGISTER_ADDR = (int) 39;

    public static final int RF_REGISTER_TYPE_A_MODULATION_SOURCE = (int) 74;
    public static final int RF_REGISTER_TYPE_B_MODULATION_SOURCE = (int) 75;
    public static final int RF_REGISTER_TYPE_F_MODULATION_SOURCE = (int) 76;
    public static final int RF_REGISTER_TYPE_A_MODULATION_TABLE = (int) 77;
    public static final int RF_REGISTER_TYPE_B_MODULATION_TABLE = (int) 78;
    public static final int RF_REGISTER_TYPE_F_MODULATION_TABLE = (int) 79;

    /**
     * The service's outcome is not returned and a binder failure is only printed, so a caller
     * cannot tell whether the write happened.
     */
    public void setRFRegister(int cardType, int regAddr, int value) {
        try {
            getService().setRFRegister(cardType, regAddr, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * param is handed to the service along with the command bytes; the return is the service's
     * status, or -1 when the binder call fails. The other methods here that take a PosByteArray
     * follow the same pattern.
     */
    public int getRFRegister(byte[] cmd_data, PosByteArray param) {
        int ret = -1;
        try {
            ret = getService().getRFRegister(cmd_data, param);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getAttackedLogs(byte[] cmd_data, PosByteArray param) {
        int ret = -1;
        try {
            ret = getService().getAttackedLogs(cmd_data, param);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int switchI2CInteractive(byte[] cmd_data, PosByteArray param) {
        int ret = -1;
        try {
            ret = getService().switchI2CInteractive(cmd_data, param);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * sync is passed through to the service; the int result is the service's status, or -1 if the
     * binder call failed.
     */
    public int transmitRawCmd(boolean sync, byte[] cmd_data, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().transmitRawCmd(sync, cmd_data, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /** transmitRawCmd to the secure processor at spIndex, on a terminal with more than one. */
    public int transmitRawCmdEx(int spIndex, boolean sync, byte[] cmd_data, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().transmitRawCmdEx(spIndex, sync, cmd_data, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int setScannerLed(int index, boolean on) {
        int ret = -1;
        try {
            ret = getService().setScannerLed(index, on);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * -1 is also the binder-failure result, so a register read that yields -1 cannot be told apart
     * from a failed call.
     */
    public int getRFRegisterValue(int cardType, int address) {
        int ret = -1;
        try {
            ret = getService().getRFRegisterValue(cardType, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * index selects the flag; set, get and clear each return the service's result, or -1 on binder
     * failure.
     */
    public int setFactoryFlag(int index) {
        int ret = -1;
        try {
            ret = getService().setFactoryFlag(index);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public int getFactoryFlag(int index) {
        int ret = -1;
        try {
            ret = getService().getFactoryFlag(index);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public int clearFactoryFlag(int index) {
        int ret = -1;
        try {
            ret = getService().clearFactoryFlag(index);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public int setRFRegisterRaw(byte[] cmd_data) {
        int ret = -1;
        try {
            ret = getService().setRFRegisterRaw(cmd_data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int setRFTempRegisterRaw(byte[] cmd_data) {
        int ret = -1;
        try {
            ret = getService().setRFTempRegisterRaw(cmd_data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getRFTempRegisterValueRaw(byte[] cmd_data, PosByteArray rsp) {

        int ret = -1;
        try {
            ret = getService().getRFTempRegisterValueRaw(cmd_data, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int setParameters(byte[] param, PosByteArray rsp) {
        int ret = -1;
        try {
            ret = getService().setParameters(param, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Both strings go to the service as given; -1 means the binder call failed or the service
     * itself returned -1.
     */
    public int setProperty(String key, String value) {
        int ret = -1;
        try {
            ret = getService().setProperty(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Null and already-present listeners are ignored. When the service manager reports no
     * multi-user callback support, the list is cleared first, so the newest listener replaces any
     * earlier one; the list then holds one entry and the service registration call is made again.
     * With that support, the service is registered only for the first listener.
     */
    public void registerListener(EventListener l) {
        synchronized (mListeners) {
            if (DEBUG) PosLog.d(TAG, "registerListener listener= " + l);
            if (l != null) {
                if (!mListeners.contains(l)) {
                    if (!PosServiceManager.getDefault().isSupportMultiUsersCallback())
                        mListeners.clear();
                    mListeners.add(l);
                    if (mListeners.size() == 1) {
                        try {
                            getService().registerListener(mAccessoryListener);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Removing a listener that was never added leaves the list unchanged, but if the list is then
     * empty the service is still told to unregister. The service registration is dropped only when
     * the last listener goes, so events then stop for everyone at once.
     */
    public void unregisterListener(EventListener l) {
        if (DEBUG) PosLog.d(TAG, "unregisterListener listener= " + l);
        synchronized (mListeners) {
            mListeners.remove(l);
            if (mListeners.size() == 0) {
                try {
                    getService().unregisterListener(mAccessoryListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the looper chosen in the constructor, so every EventListener callback arrives on
     * that thread rather than on the binder thread.
     */
    private class EventHandler extends Handler {
        private PosAccessoryManager mAccessoryManager;

        public EventHandler(PosAccessoryManager accessoryManager, Looper looper) {
            super(looper);
            mAccessoryManager = accessoryManager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACCESSORY_MSG_ONINFO:
                    // The list lock is held during delivery, so a listener that registers or
                    // unregisters from inside a callback on another thread waits. One on this same
                    // thread re-enters the lock and changes the list, while the loop walks a copy
                    // taken before delivery starts.
                    synchronized (mListeners) {
                        for (EventListener l : new ArrayList<>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onInfo listener= " + l + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                l.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case ACCESSORY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener l : new ArrayList<>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onError listener= " + l + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                l.onError(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                case ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:
                    synchronized (mListeners) {
                        for (EventListener l : new ArrayList<>(mListeners)) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onTransmitRawCmdRet listener= " + l);
                                }
                                // obj carries the byte array as posted by AccessoryListener, and
                                // every listener receives that same array instance.
                                l.onTransmitRawCmdRet(mAccessoryManager, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onTransmitRawCmdRet failed", e);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One binder stub is shared by all local listeners. The service calls it on a binder thread,
     * and each method only posts a message, so service callbacks never run listener code directly.
     */
    private class AccessoryListener extends IPosAccessoryListener.Stub {
        @Override
        public void onInfo(int what, int extra) {
            // With no handler, the event is discarded.
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO, what, extra));
            }
        }

        @Override
        public void onError(int what, int extra) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR, what, extra));
            }
        }

        @Override
        public void onTransmitRawCmdRet(byte [] data) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET, data));
            }
        }
    }

    /**
     * Callback contract for clients; each method receives this manager as its first argument and
     * runs on the handler's looper thread.
     */
    public interface EventListener {
        void onInfo(PosAccessoryManager pm, int what, int extra);

        void onError(PosAccessoryManager pm, int what, int extra);

        void onTransmitRawCmdRet(PosAccessoryManager pbm, byte[] rsp);
    }
}

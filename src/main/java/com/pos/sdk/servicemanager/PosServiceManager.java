/*
 * Gives apps one shared entry point for asking the system feature service what the terminal
 * supports. Each public method looks up the binder registered as "com.pos.service.servicemanager",
 * makes one remote call through IPosServiceManagerService, and handles a RemoteException by
 * printing its stack trace and returning a default. That default is false for the boolean checks
 * and 1 for getNumberOfSp. The single instance is created when the class loads, so
 * PosUtils.checkVersion runs at that point.
 */
package com.pos.sdk.servicemanager;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.utils.PosUtils;

/**
 * Servicemanager 的系统检测，主要用于监测系统支持的特性。
 */
public class PosServiceManager {
    private static final boolean DEBUG = PosConstants.DEBUG;
    /**
     * Built eagerly during class initialisation, so getDefault needs no locking and every caller
     * gets the same object.
     */
    private static PosServiceManager mInstance = new PosServiceManager();
    private static final String TAG = "PosServiceManager";

    private PosServiceManager() {
        PosUtils.checkVersion(TAG);
    }

    public static PosServiceManager getDefault() {
        return mInstance;
    }

    /**
     * Looks up and wraps the binder on every call instead of caching it, so no binder is held
     * between calls.
     */
    private IPosServiceManagerService getService() {
        return IPosServiceManagerService.Stub.asInterface(ServiceManager.getService("com.pos.service.servicemanager"));
    }

    /**
     * 检查是否支持硬件键盘
     */
    public boolean isSupportHwKeypad() {
        boolean isSupport = false;
        try {
            // Only RemoteException is caught here. When the remote call fails, the false set above
            // remains the answer.
            isSupport = getService().isSupportHwKeypad();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * 检查是否支持多用户监听
     */
    public boolean isSupportMultiUsersCallback() {
        boolean isSupport = false;
        try {
            isSupport = getService().isSupportMultiUsersCallback();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * 检查是否支持设置打印参数，根据电池电量
     */
    public boolean isSupportSetPrtParamByBatteryLevel() {
        boolean isSupport = false;
        try {
            isSupport = getService().isSupportSetPrtParamByBatteryLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * 检查是否支持设置打印参数，根据电池电压
     */
    public boolean isSupportSetPrtParamByBatteryVoltage() {
        boolean isSupport = false;
        try {
            isSupport = getService().isSupportSetPrtParamByBatteryVoltage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * 检查是否支持上报卡槽热插拔监听上报新事件类型
     */
    public boolean isSupportCardHotSwapNewKeyEvent() {
        boolean isSupport = false;
        try {
            isSupport = getService().isSupportCardHotSwapNewKeyEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * 检查是否支持某个功能
     */
    public boolean isSupportFeature(String keyStr) {
        boolean isSupport = false;
        try {
            isSupport = getService().isSupportFeature(keyStr);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /** How many secure processors the terminal has; 1 (the least a terminal has) when the service can't say. */
    public int getNumberOfSp() {
        int count = 1;
        try {
            // Whatever count the service replies with is returned unchanged, with no range check.
            count = getService().getNumberOfSp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return count;
    }
}

/*
 * Answers a WebView page's questions about the terminal through JavascriptInterface methods, each
 * computed on demand with no cached state. Identifier and firmware strings come from the
 * PosAccessoryManager singleton by numeric version index, and manufacturer and model come from
 * Build. The app version comes from PackageManager and printer support from the printer count.
 * Several capability checks return fixed true values, and the accessory clock can be written and
 * read as raw bytes.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinter;

/**
 * 设备信息
 */
public class DeviceInfoBinder extends BaseService {

    /**
     * The context is kept on the BaseService field so getVersion can look up this app's package
     * info later.
     */
    public DeviceInfoBinder(Context androidContext) {
        this.androidContext = androidContext;
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public String getSN() throws Exception {
        // Index 7 is queried once for the log line and again for the value returned.
        LogUtil.si(this.getClass(), "getSN :" + PosAccessoryManager.getDefault().getVersion(7));;
        return PosAccessoryManager.getDefault().getVersion(7);
    }

    @JavascriptInterface
    public String getVID() throws Exception {
        return null;
    }



    @JavascriptInterface
    public String getVName() throws Exception {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getKSN() throws Exception {
        return PosAccessoryManager.getDefault().getVersion(8);
    }

    @JavascriptInterface
    public boolean isSupportIcCard() throws Exception {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportMagCard() throws Exception {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportRFCard() throws Exception {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportPrint() throws Exception {
        // True only when at least one printer is reported, so zero printers gives false.
        return PosPrinter.getNumberOfPrinters() > 0;
    }

    @JavascriptInterface
    public boolean isSupportOffLine() throws Exception {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportBeep() throws Exception {
        return true;
    }

    @JavascriptInterface
    public boolean isSupportLed() throws Exception {
        return true;
    }

    @JavascriptInterface
    public String getVersion() throws Exception {
        // Stays null if this package can't be found, so page script receives null rather than an
        // exception.
        String verName = null;
        try {
            PackageManager packageManager = androidContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(androidContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    @JavascriptInterface
    public String getSDKVersion() throws Exception {
        // Fixed string, the same on every device.
        return "2.0.23.20181205";
    }

    public String getDeviceType() throws Exception {
        return Build.MODEL;
    }


    @JavascriptInterface
    public void setSpTime(byte[] time) throws Exception {
        // The bytes go straight to the accessory manager in whatever layout setDateTime expects,
        // and getSpTime reads the clock back through getDateTime.
        PosAccessoryManager.getDefault().setDateTime(time);
    }



    @JavascriptInterface
    public byte[] getSpTime() throws Exception {
        return PosAccessoryManager.getDefault().getDateTime();
    }

    /**
     * 获取系统版本号
     */
    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    /**
     * 获取设备Sp版本号
     */
    @JavascriptInterface
    public String getSystemSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    /**
     * 获取设备SP版本号
     */
    @JavascriptInterface
    public String getSpVersion() {
        // Queries the same index 1 as getSystemSpVersion, so both return the same string.
        return PosAccessoryManager.getDefault().getVersion(1);
    }
}

/*
 * Drives the terminal's LEDs for page script through PosAccessoryManager. Both enableLedIndex
 * overloads check idx against ledTypes before setting a light steadily on or off, or flashing. The
 * scanner LED is switched only when ServiceManager reports its sp-number API exists.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * LED灯
 */
public class LEDBinder extends BaseService {

    // LED type codes accepted by enableLedIndex
    private static final int[] ledTypes = {
            16,
            32,
            128,
            64,
    };

    private PosAccessoryManager mPosAccessoryManager;

    public LEDBinder(Context androidContext) {
        this.androidContext = androidContext;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
    }

    @JavascriptInterface
    public boolean enableLedIndex(int idx, boolean flag) throws Exception {
        LogUtil.si(this.getClass(), "led");
        // idx is checked against ledTypes before the accessory manager is touched.
        validateInclude(idx, "idx", ledTypes);
        mPosAccessoryManager.setLed(idx, flag);
        return true;
    }

    @JavascriptInterface
    public boolean enableLedIndex(int idx, int onFor, int offFor) throws Exception {
        LogUtil.si(this.getClass(), "led");
        validateInclude(idx, "idx", ledTypes);
        // onFor and offFor are passed through unchanged, with no range check here.
        mPosAccessoryManager.setLedFlash(idx, onFor, offFor);
        return true;
    }

    public void openScannerLed() {
        if (ServiceManager.getInstence().isGetSpNumApiExist()) {
            // Subtracts one from ServiceManager's spNum to get the index for setScannerLed, so
            // spNum 1 gives 0.
            PosAccessoryManager.getDefault().setScannerLed(ServiceManager.getInstence().spNum - 1, true);
        }
    }

    public void closeScannerLed() {
        if (ServiceManager.getInstence().isGetSpNumApiExist()) {
            PosAccessoryManager.getDefault().setScannerLed(ServiceManager.getInstence().spNum - 1, false);
        }
    }

}

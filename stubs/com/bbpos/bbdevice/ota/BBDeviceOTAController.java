// Stand-in for the BBPOS firmware-update (OTA) SDK, a separate library that can't be had here. The controller finds
// it present and hands it its session data and errors; with no update server it keeps what it is given.
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {
    private static BBDeviceOTAController instance;

    private boolean active;
    private String lastMessage;
    private Hashtable<String, String> lastData;

    public static BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) instance = new BBDeviceOTAController();
        return instance;
    }

    public void internalFunction1(boolean active, String message) {
        this.active = active;
        lastMessage = message;
    }

    public void internalFunction2(Hashtable<String, String> data) {
        lastData = data;
    }
}

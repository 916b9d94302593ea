/*
 * Bridges a location-provider service to page script through broadcasts. Construction starts the
 * provider service by explicit action and package. startGPS stores the callback, registers
 * mReceiver and broadcasts a start request, while closeGPS unregisters it and broadcasts a stop
 * request, so startGPS must run first. Each location broadcast overwrites the one shared GpsSource
 * and hands it to the stored callback.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.log.LogUtil;

/**
 * GPS
 */
public class GPSBinder extends BaseService {

    /**
     * Created on the first location broadcast and reused afterwards, so every callback receives
     * the same object with its fields overwritten.
     */
    private GpsSource gps = null;
    /**
     * Set false only when starting the provider service throws.
     */
    private boolean ifCanGpsWork = true;
    private OnGpsCallBack gpsCallBack = null;

    public GPSBinder(Context androidContext) throws Exception {
        LogUtil.si(this.getClass(), "创建GPS句柄");
        LogUtil.si(this.getClass(), "Create a GPS handle");
        this.androidContext = androidContext;
        // Construction fails with initGPS's exception if the provider service can't be started.
        initGPS();
    }

    /**
     * 初始化GPS模块
     */
    @JavascriptInterface
    private void initGPS() throws Exception {
        LogUtil.si(this.getClass(), "初始化GPS服务");
        LogUtil.si(this.getClass(), "Initialize the GPS service");
        try {
            Intent gpsservice = new Intent();
            gpsservice.setAction("com.mdm.location.service");
            gpsservice.setPackage("com.mdm.location");
            // Naming the package makes the intent target only that app's service.
            androidContext.startService(gpsservice);
        } catch (Exception e) {
            ifCanGpsWork = false;
            throw new Exception("Please ensure that the GPS service apk exists in the system!");
        }
    }

    /**
     * 启动GPS模块
     */
    @JavascriptInterface
    public void startGPS(OnGpsCallBack gpsCallBack) {
        LogUtil.si(this.getClass(), "启动GPS服务请求");
        LogUtil.si(this.getClass(), "Start the GPS service request");
        if (!ifCanGpsWork) {
            gpsCallBack.onError("GPS service is not installed，unable to provide service");
        }
        // Stored before the receiver is registered, so the first broadcast it handles already
        // finds the callback.
        this.gpsCallBack = gpsCallBack;
        IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches mReceiver, matching the check in onReceive.
        intentFilter.addAction("bd.request.location");
        androidContext.registerReceiver(mReceiver, intentFilter);
        Intent it = new Intent();
        it.setAction("bd.start.location");
        androidContext.sendBroadcast(it);

    }

    /**
     * 关闭GPS模块
     */
    @JavascriptInterface
    public void closeGPS() {
        LogUtil.si(this.getClass(), "关闭GPS服务");
        LogUtil.si(this.getClass(), "Close the GPS service");
        // Android throws IllegalArgumentException when unregistering a receiver that isn't
        // registered, so this needs an earlier startGPS on the same context.
        androidContext.unregisterReceiver(mReceiver);
        Intent it = new Intent();
        it.setAction("bd.stop.location");
        androidContext.sendBroadcast(it);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.si(this.getClass(), "获取GPS定位广播");
                LogUtil.si(this.getClass(), "Get GPS location broadcasts");
                // Extras are copied as strings without parsing, and a missing extra becomes null
                // in the GpsSource.
                if (action.equals("bd.request.location")) {
                    LogUtil.si(this.getClass(), intent.getStringExtra("latitude"));
                    LogUtil.si(this.getClass(), intent.getStringExtra("lontitude"));
                    LogUtil.si(this.getClass(), intent.getStringExtra("time"));
                    LogUtil.si(this.getClass(), intent.getStringExtra("radius"));
                    LogUtil.si(this.getClass(), intent.getStringExtra("msg"));
                    if (gps == null) {
                        gps = new GpsSource();
                    }
                    gps.setLatitude(intent.getStringExtra("latitude"));
                    gps.setLontitude(intent.getStringExtra("lontitude"));
                    gps.setTime(intent.getStringExtra("time"));
                    gps.setRadius(intent.getStringExtra("radius"));
                    gps.setMsg(intent.getStringExtra("msg"));
                    // With no stored callback the update is skipped, though gps still holds the
                    // new values.
                    if (gpsCallBack != null) {
                        gpsCallBack.onGetGps(gps);
                    }

                }
            }
        }
    };

}

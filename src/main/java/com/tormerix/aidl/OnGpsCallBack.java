package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/** Callback of a GPS request. */
public interface OnGpsCallBack {

	void onGetGps(GpsSource gps);

	void onError(String message);
}

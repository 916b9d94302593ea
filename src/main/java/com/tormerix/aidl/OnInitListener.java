package com.tormerix.aidl;

/** Told when ServiceManager.forceinit has initialised the SDK. */
public interface OnInitListener {

	void onSucc();
}

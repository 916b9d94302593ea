package com.tormerix.interfaces;

/** Told when ServiceManager.forceinit has initialised the SDK. */
public interface OnInitListener {

	void onSucc();
}

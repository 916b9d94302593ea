package com.tormerix.aidl;

/** Callback of a print job. */
public interface OnPrinterListener {

	void onStart();

	void onFinish();

	void onError(int errorCode, String detail);
}

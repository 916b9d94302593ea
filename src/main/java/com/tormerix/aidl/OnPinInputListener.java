package com.tormerix.aidl;

import android.os.RemoteException;

/** Callback of the PIN pad: each key, the end of the entry (confirmed or cancelled), its errors, and the layout it shows. */
public interface OnPinInputListener {

	void onInput(int len, int key) throws RemoteException;

	void onError(int errorCode) throws RemoteException;

	void onConfirm(byte[] data, boolean isNonePin) throws RemoteException;

	void onCancel() throws RemoteException;

	void onPinpadShow(byte[] layout) throws RemoteException;
}

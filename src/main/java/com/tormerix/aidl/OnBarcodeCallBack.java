/*
 * Callback interface through which a barcode scan reports each result and its completion.
 */
package com.tormerix.aidl;

import android.os.RemoteException;

public abstract interface OnBarcodeCallBack
{
  public abstract void onScanResult(String paramString)
    throws RemoteException;

  public abstract void onFinish(int paramInt, String paramString)
    throws RemoteException;
}

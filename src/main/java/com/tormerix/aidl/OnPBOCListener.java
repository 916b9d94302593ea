/*
 * Callback interface for the stages of a PBOC card transaction: starting, finding a card, PIN and
 * amount requests, application selection, confirmations, online processing, the result, and
 * balance or offline record reads. Most callbacks carry their data in an Intent. Every method
 * declares throws Exception, so an implementation can report a failure from any stage with any
 * exception type.
 */
package com.tormerix.aidl;

import android.content.Intent;

import java.util.List;

public abstract interface OnPBOCListener
{
  public abstract void onStartPBOC()
    throws Exception;

  public abstract void onFindingCard(int paramInt, Intent paramIntent)
    throws Exception;

  public abstract void onRequestInputPIN(boolean paramBoolean, int paramInt)
    throws Exception;

  public abstract void onRequestAmount()
    throws Exception;

  public abstract void onSelectApplication(List<String> paramList)
    throws Exception;

  public abstract void onError(Intent paramIntent)
    throws Exception;

  public abstract void onConfirmCardInfo(Intent paramIntent)
    throws Exception;

  public abstract void onRequestSinature()
    throws Exception;

  public abstract void onAARequestOnlineProcess(Intent paramIntent)
    throws Exception;

  public abstract void onTransactionResult(int paramInt, Intent paramIntent)
    throws Exception;

  public abstract void onConfirmCertInfo(String paramString1, String paramString2)
    throws Exception;

  public abstract void onReadECBalance(Intent paramIntent)
    throws Exception;

  public abstract void onReadCardOfflineRecord(Intent paramIntent)
    throws Exception;
}

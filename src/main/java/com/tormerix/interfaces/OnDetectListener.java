package com.tormerix.interfaces;

/** Callback of a card search: the type of the card found, or why none was. */
public interface OnDetectListener {

	void onSuccess(int cardType);

	void onError(int errorCode, String message);
}

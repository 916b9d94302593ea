package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/** Callback of an APDU sent to a card: the response and its status word. */
public interface OnApduCmdListener {

	void onSuccess(PosByteArray response, byte[] sw);

	void onError();
}

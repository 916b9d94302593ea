package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/** Callback of a command sent to an ISO 15693 card. */
public interface OnViccTransmitListener {

	void onSuccess(PosByteArray response);

	void onError();
}

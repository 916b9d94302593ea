package com.tormerix.define;

import com.pos.sdk.utils.PosByteArray;

/** A card's answer to an APDU: the response data and the status word. */
public class ApduResult {

	private final PosByteArray rep;
	private final PosByteArray sw;

	public ApduResult(PosByteArray rep, PosByteArray sw) {
		this.rep = rep;
		this.sw = sw;
	}

	public PosByteArray getRep() {
		return rep;
	}

	public PosByteArray getSw() {
		return sw;
	}
}

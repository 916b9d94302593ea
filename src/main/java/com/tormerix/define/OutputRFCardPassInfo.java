package com.tormerix.define;

import android.content.Intent;

/** A contactless card found that no payment application reads (an M1 card): its type and serial number. */
public class OutputRFCardPassInfo extends BaseDecoration {

	public static final String RF_CARD_TYPE_FLAG = "RFCardType";
	public static final String SERIALNO_FLAG = "SERIALNO";

	public OutputRFCardPassInfo(Intent intent) {
		super(intent);
	}

	public OutputRFCardPassInfo setRFCardType(int type) {
		intent.putExtra(RF_CARD_TYPE_FLAG, type);
		return this;
	}

	public OutputRFCardPassInfo setSERIALNO(byte[] serialNo) {
		intent.putExtra(SERIALNO_FLAG, serialNo);
		return this;
	}
}

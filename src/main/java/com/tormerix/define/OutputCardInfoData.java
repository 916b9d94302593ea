/*
 * Writes a read card's details into the Intent held by BaseDecoration. Each setter stores one
 * string extra under its key and returns this, so calls chain; the Intent, not this object,
 * carries the data on.
 */
package com.tormerix.define;

import android.content.Intent;

/** The card read for the holder to confirm: PAN, expiry, sequence number and track 2. */
public class OutputCardInfoData extends BaseDecoration {

	/**
	 * These keys share their text with OutputMagCardInfo and OutputQPBOCResult, so on one shared
	 * Intent those classes overwrite each other's values.
	 */
	public static final String PAN_FLAG = "PAN";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String CARD_SN_FLAG = "cardSN";
	public static final String TRACK_FLAG = "track";
	public static final String TRACK_HEX_FLAG = "trackHexString";

	public OutputCardInfoData(Intent intent) {
		super(intent);
	}

	public OutputCardInfoData setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
		return this;
	}

	public OutputCardInfoData setMaskedPAN(String maskedPan) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPan);
		return this;
	}

	public OutputCardInfoData setExpiredDate(String date) {
		intent.putExtra(EXPIRED_DATE_FLAG, date);
		return this;
	}

	public OutputCardInfoData setCardSN(String cardSn) {
		intent.putExtra(CARD_SN_FLAG, cardSn);
		return this;
	}

	public OutputCardInfoData setTrack(String track) {
		intent.putExtra(TRACK_FLAG, track);
		return this;
	}

	public OutputCardInfoData setTrackHexString(String track) {
		intent.putExtra(TRACK_HEX_FLAG, track);
		return this;
	}
}

/*
 * Adds the swiped card's PAN, masked PAN, expiry, service code and track 2 and 3 text as Intent
 * extras, on top of OutputBaseMagCardInfo. The setters return this so calls chain, and getPAN
 * reads the PAN back.
 */
package com.tormerix.define;

import android.content.Intent;

/** A swiped card: the tracks (from OutputBaseMagCardInfo) with the PAN, expiry and service code read from track 2. */
public class OutputMagCardInfo extends OutputBaseMagCardInfo {

	public static final String PAN_FLAG = "PAN";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String SERVICE_CODE_FLAG = "serviceCode";
	public static final String TRACK2_FLAG = "track2";
	public static final String TRACK3_FLAG = "track3";

	public OutputMagCardInfo(Intent intent) {
		super(intent);
	}

	public String getPAN() {
		// Returns null until setPAN has run on this Intent.
		return intent.getStringExtra(PAN_FLAG);
	}

	public OutputMagCardInfo setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
		return this;
	}

	public OutputMagCardInfo setMaskedPAN(String maskedPan) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPan);
		return this;
	}

	public OutputMagCardInfo setExpiredDate(String date) {
		intent.putExtra(EXPIRED_DATE_FLAG, date);
		return this;
	}

	public OutputMagCardInfo setServiceCode(String serviceCode) {
		intent.putExtra(SERVICE_CODE_FLAG, serviceCode);
		return this;
	}

	/**
	 * Stored under "track2" whatever the text's form; readers fetch it with TRACK2_FLAG.
	 */
	public OutputMagCardInfo setTrack2HexString(String track2) {
		intent.putExtra(TRACK2_FLAG, track2);
		return this;
	}

	public OutputMagCardInfo setTrack3HexString(String track3) {
		intent.putExtra(TRACK3_FLAG, track3);
		return this;
	}
}

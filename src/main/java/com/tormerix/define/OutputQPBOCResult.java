/*
 * Carries a contactless card read as Intent extras, with chained setters and getters for the card
 * fields. getKernelData returns the stored kernel record when there is one. Otherwise, if field 55
 * was set, it appends TLV text for the PAN and track 2 to field 55, built by the private tlv
 * helper, and passes the result to BCDHelper.stringToBcd.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.utils.BCDHelper;

/** A contactless card read: PAN, expiry, sequence number, track 2, CVM, field 55 and the kernel's data. */
public class OutputQPBOCResult extends BaseDecoration {

	public static final String PAN_FLAG = "PAN";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	public static final String TRACK_FLAG = "track";
	public static final String CVM_CODE_FLAG = "cvmCode";
	public static final String FIELD55_FLAG = "field55";
	public static final String KERNEL_DATA_FLAG = "kernelData";

	public OutputQPBOCResult(Intent intent) {
		super(intent);
	}

	public String getPAN() {
		return intent.getStringExtra(PAN_FLAG);
	}

	public OutputQPBOCResult setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
		return this;
	}

	public String getMaskedPan() {
		return intent.getStringExtra(MASKED_PAN_FLAG);
	}

	public OutputQPBOCResult setMaskedPAN(String maskedPan) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPan);
		return this;
	}

	public String getExpiredDate() {
		return intent.getStringExtra(EXPIRED_DATE_FLAG);
	}

	public OutputQPBOCResult setExpiredDate(String date) {
		intent.putExtra(EXPIRED_DATE_FLAG, date);
		return this;
	}

	/** The card sequence number. */
	public String getCardSN() {
		return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
	}

	public OutputQPBOCResult setCardSeqNum(String seqNum) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, seqNum);
		return this;
	}

	public OutputQPBOCResult setTrack(String track) {
		intent.putExtra(TRACK_FLAG, track);
		return this;
	}

	/**
	 * Stored as a byte extra, so it must be read with getByteExtra.
	 */
	public OutputQPBOCResult setCvmCode(byte cvm) {
		intent.putExtra(CVM_CODE_FLAG, cvm);
		return this;
	}

	public OutputQPBOCResult set55Field(String field55) {
		intent.putExtra(FIELD55_FLAG, field55);
		return this;
	}

	/**
	 * The card's data for the host: the contactless kernel's record; a qPBOC result has field 55 instead, given
	 * here with the card number (5A) and track 2 (57) that the result holds.
	 */
	public byte[] getKernelData() {
		byte[] data = intent.getByteArrayExtra(KERNEL_DATA_FLAG);
		String field55 = intent.getStringExtra(FIELD55_FLAG);
		// Kernel data takes precedence; with neither kernel data nor field 55 the result is null.
		if (data != null || field55 == null) {
			return data;
		}
		// The record is built again on each call and not stored; a missing PAN or track leaves out
		// its TLV.
		String tlv = field55 + tlv("5A", getPAN()) + tlv("57", intent.getStringExtra(TRACK_FLAG));
		return BCDHelper.stringToBcd(tlv, tlv.length());
	}

	private static String tlv(String tag, String digits) {
		if (digits == null) {
			return "";
		}
		// An odd digit count gets an F pad so the value fills whole bytes: the 19-digit PAN
		// "6222021234567890123" becomes 20 characters, length 10, giving
		// "5A0A6222021234567890123F".
		String value = digits.length() % 2 == 0 ? digits : digits + "F";
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	public OutputQPBOCResult setKernelData(byte[] data) {
		intent.putExtra(KERNEL_DATA_FLAG, data);
		return this;
	}
}

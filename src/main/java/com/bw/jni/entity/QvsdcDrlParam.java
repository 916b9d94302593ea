/*
 * Holds one on/off flag and three amount limits of a single limit set, and converts them to and
 * from BER-TLV. build() always writes all four entries. parser() reads the hex text of such a blob
 * and reassigns every field, mapping a missing flag to false and missing limits to 0.
 * QvsdcParameter keeps an array of these, each stored as the value of its own DF25 entry.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;

/**
 * One dynamic reader limit (DRL) set of the Visa contactless kernel.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class QvsdcDrlParam implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	private static final String TAG_ACTIVE = "DF10";
	private static final String TAG_CONTACTLESSFLOORLIMIT = "DF11";
	private static final String TAG_CONTACTLESSTRANSLIMIT = "DF12";
	private static final String TAG_CONTACTLESSCVMLIMIT = "DF13";

	/**
	 * No field is optional, so a build/parse round trip keeps every value. For example, a limit of
	 * 1500 goes out as bytes 15 00 and comes back as 1500.
	 */
	private boolean m_Active;
	private int m_ContactlessFloorLimit;
	private int m_ContactlessTransLimit;
	private int m_ContactlessCVMLimit;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// true becomes byte 01 and false becomes 00. Each limit is written as its decimal digits,
		// two per byte.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVE), new byte[] { (byte) (m_Active ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSFLOORLIMIT), BCDHelper.StrToBCD(m_ContactlessFloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSTRANSLIMIT), BCDHelper.StrToBCD(m_ContactlessTransLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSCVMLIMIT), BCDHelper.StrToBCD(m_ContactlessCVMLimit + "")));
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// Takes the same hex-text input as the sibling classes. The flag is true for any non-zero
		// first byte, and an empty value throws ArrayIndexOutOfBoundsException.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_ACTIVE));
		m_Active = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSFLOORLIMIT));
		// The value's hex digits are read as decimal, so 15 00 becomes 1500. Letters A to F in the
		// value throw NumberFormatException.
		m_ContactlessFloorLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSTRANSLIMIT));
		m_ContactlessTransLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSCVMLIMIT));
		m_ContactlessCVMLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
	}

	/**
	 * Setters only assign. Values are encoded at the next build().
	 */
	public void setM_Active(boolean value) {
		m_Active = value;
	}

	public void setM_ContactlessFloorLimit(int value) {
		m_ContactlessFloorLimit = value;
	}

	public void setM_ContactlessTransLimit(int value) {
		m_ContactlessTransLimit = value;
	}

	public void setM_ContactlessCVMLimit(int value) {
		m_ContactlessCVMLimit = value;
	}
}

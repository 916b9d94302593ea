/*
 * Holds a contactless kernel's risk settings for one kind of transaction (seven on/off checks and
 * four amount limits) and turns them into one BER-TLV byte block and back. build writes every
 * field under its own tag in a fixed order. parser reads hex text, finds each tag wherever it sits
 * and overwrites every field, so an absent tag resets a flag to false and a limit to 0. Limits
 * travel as their decimal digits packed two per byte, so running parser on the hex text of build's
 * bytes gives back the same values.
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
 * Risk limits of a contactless kernel for one kind of transaction.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class QvsdcRiskParam implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * These are private tags local to this record; DF10 means something else inside
	 * RevocationIPKKernel, so a tag only has meaning within its own block.
	 */
	private static final String TAG_ACTIVECFLCHECK = "DF10";
	private static final String TAG_ACTIVECTLCHECK = "DF11";
	private static final String TAG_ACTIVECVMCHECK = "DF12";
	private static final String TAG_ACTIVESTATUSCHECK = "DF13";
	private static final String TAG_ACTIVEZEROAMTCHECK = "DF14";
	private static final String TAG_CONTACTLESSFLOORLIMITEXIST = "DF15";
	private static final String TAG_ZEROAMTPATH = "DF16";
	private static final String TAG_FLOORLIMIT = "DF17";
	private static final String TAG_CONTACTLESSFLOORLIMIT = "DF18";
	private static final String TAG_CONTACTLESSTRANSLIMIT = "DF19";
	private static final String TAG_CONTACTLESSCVMLIMIT = "DF1A";

	/**
	 * Fields are filled through the setters or parser and written out by build.
	 */
	private boolean m_ActiveCFLCheck;
	private boolean m_ActiveCTLCheck;
	private boolean m_ActiveCVMCheck;
	private boolean m_ActiveStatusCheck;
	private boolean m_ActiveZeroAmtCheck;
	private boolean m_ContactlessFloorLimitExist;
	private boolean m_ZeroAmtPath;
	private int m_FloorLimit;
	private int m_ContactlessFloorLimit;
	private int m_ContactlessTransLimit;
	private int m_ContactlessCVMLimit;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// Each flag is one value byte, 01 for true and 00 for false, and is written even when it
		// is false.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVECFLCHECK), new byte[] { (byte) (m_ActiveCFLCheck ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVECTLCHECK), new byte[] { (byte) (m_ActiveCTLCheck ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVECVMCHECK), new byte[] { (byte) (m_ActiveCVMCheck ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVESTATUSCHECK), new byte[] { (byte) (m_ActiveStatusCheck ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVEZEROAMTCHECK), new byte[] { (byte) (m_ActiveZeroAmtCheck ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSFLOORLIMITEXIST), new byte[] { (byte) (m_ContactlessFloorLimitExist ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ZEROAMTPATH), new byte[] { (byte) (m_ZeroAmtPath ? 1 : 0) }));
		// Each limit is written as its decimal text, which BCDHelper pads on the left to an even
		// count of digits: 15000 becomes "015000", giving the value bytes 01 50 00, and 0 becomes
		// "00", giving the single byte 00.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_FLOORLIMIT), BCDHelper.StrToBCD(m_FloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSFLOORLIMIT), BCDHelper.StrToBCD(m_ContactlessFloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSTRANSLIMIT), BCDHelper.StrToBCD(m_ContactlessTransLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSCVMLIMIT), BCDHelper.StrToBCD(m_ContactlessCVMLimit + "")));
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// The hex text is turned into bytes first; an odd count of digits gets a leading 0 before
		// conversion.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_ACTIVECFLCHECK));
		// A flag is true when its tag is present and the first value byte is not zero, so 01 and
		// FF both read as true and a missing tag reads as false.
		m_ActiveCFLCheck = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ACTIVECTLCHECK));
		m_ActiveCTLCheck = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ACTIVECVMCHECK));
		m_ActiveCVMCheck = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ACTIVESTATUSCHECK));
		m_ActiveStatusCheck = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ACTIVEZEROAMTCHECK));
		m_ActiveZeroAmtCheck = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSFLOORLIMITEXIST));
		m_ContactlessFloorLimitExist = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ZEROAMTPATH));
		m_ZeroAmtPath = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_FLOORLIMIT));
		// The value's hex digits are read as a decimal number: bytes 01 50 00 give "015000" and so
		// 15000. A value holding a digit A to F, or a number above Integer.MAX_VALUE, makes
		// parseInt throw NumberFormatException.
		m_FloorLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSFLOORLIMIT));
		m_ContactlessFloorLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSTRANSLIMIT));
		m_ContactlessTransLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSCVMLIMIT));
		m_ContactlessCVMLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
	}

	public void setM_ActiveCFLCheck(boolean value) {
		m_ActiveCFLCheck = value;
	}

	public void setM_ActiveCTLCheck(boolean value) {
		m_ActiveCTLCheck = value;
	}

	public void setM_ActiveCVMCheck(boolean value) {
		m_ActiveCVMCheck = value;
	}

	public void setM_ActiveStatusCheck(boolean value) {
		m_ActiveStatusCheck = value;
	}

	public void setM_ActiveZeroAmtCheck(boolean value) {
		m_ActiveZeroAmtCheck = value;
	}

	public void setM_ContactlessFloorLimitExist(boolean value) {
		m_ContactlessFloorLimitExist = value;
	}

	public void setM_ZeroAmtPath(boolean value) {
		m_ZeroAmtPath = value;
	}

	public void setM_FloorLimit(int value) {
		m_FloorLimit = value;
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

	/**
	 * Only the three contactless limits can be read back here; the other fields are reachable
	 * through build alone.
	 */
	public int getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public int getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}
}

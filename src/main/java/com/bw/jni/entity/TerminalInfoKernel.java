/*
 * Holds the terminal and merchant data elements, each as ready-encoded bytes under its EMV tag,
 * and turns them into one BER-TLV block and back. build writes the fields that are set in a fixed
 * order and skips null ones. parser finds each tag in any order and sets every field, to null when
 * its tag is absent, so a parse fully replaces what was there before. The bytes pass through
 * unchanged: no conversion or length check is done here.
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
 * The terminal and merchant data the contactless kernels put in a transaction.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class TerminalInfoKernel implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * These are standard EMV tags, for instance 9F1A for the terminal country code and 5F2A for
	 * the transaction currency code; 9F3C and 9F3D are the reference currency code and its
	 * exponent.
	 */
	private static final String TAG_MERCHANT_CATEGORY_CODE = "9F15";
	private static final String TAG_MERCHANT_ID = "9F16";
	private static final String TAG_MERCHANT_LOCATION = "9F4E";
	private static final String TAG_TERMINALCOUNTRYCODE = "9F1A";
	private static final String TAG_TERMINALENTRYMODE = "9F39";
	private static final String TAG_TERMINALID = "9F1C";
	private static final String TAG_TRANS_CURRENCY_CODE = "5F2A";
	private static final String TAG_TRANS_CURRENCY_EXP = "5F36";
	private static final String TAG_TRANS_REF_CURRENCY_CODE = "9F3C";
	private static final String TAG_TRANS_REF_CURRENCY_EXP = "9F3D";

	/**
	 * Each field is null until it is set or parsed, and null means its tag is not written.
	 */
	private byte[] m_Merchant_Category_Code;
	private byte[] m_Merchant_ID;
	private byte[] m_Merchant_Location;
	private byte[] m_TerminalCountryCode;
	private byte[] m_TerminalEntryMode;
	private byte[] m_TerminalID;
	private byte[] m_Trans_Currency_Code;
	private byte[] m_Trans_Currency_Exp;
	private byte[] m_Trans_Ref_Currency_Code;
	private byte[] m_Trans_Ref_Currency_Exp;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// Skipping a null field keeps its tag out of the block altogether, so parsing these bytes
		// later sets that field back to null.
		if (m_Merchant_Category_Code != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_MERCHANT_CATEGORY_CODE), m_Merchant_Category_Code));
		}
		if (m_Merchant_ID != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_MERCHANT_ID), m_Merchant_ID));
		}
		if (m_Merchant_Location != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_MERCHANT_LOCATION), m_Merchant_Location));
		}
		if (m_TerminalCountryCode != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TERMINALCOUNTRYCODE), m_TerminalCountryCode));
		}
		if (m_TerminalEntryMode != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TERMINALENTRYMODE), m_TerminalEntryMode));
		}
		if (m_TerminalID != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TERMINALID), m_TerminalID));
		}
		if (m_Trans_Currency_Code != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_CURRENCY_CODE), m_Trans_Currency_Code));
		}
		if (m_Trans_Currency_Exp != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_CURRENCY_EXP), m_Trans_Currency_Exp));
		}
		if (m_Trans_Ref_Currency_Code != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_REF_CURRENCY_CODE), m_Trans_Ref_Currency_Code));
		}
		if (m_Trans_Ref_Currency_Exp != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANS_REF_CURRENCY_EXP), m_Trans_Ref_Currency_Exp));
		}
		// Tags come out in the order of these checks, not in the order the fields were set.
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// Hex text of odd length gets a leading 0 before conversion, which shifts every digit by
		// one place, so the text should hold whole bytes.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_MERCHANT_CATEGORY_CODE));
		// The value is taken as it is; its length is not checked against what the tag defines.
		m_Merchant_Category_Code = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_MERCHANT_ID));
		m_Merchant_ID = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_MERCHANT_LOCATION));
		m_Merchant_Location = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TERMINALCOUNTRYCODE));
		m_TerminalCountryCode = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TERMINALENTRYMODE));
		m_TerminalEntryMode = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TERMINALID));
		m_TerminalID = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TRANS_CURRENCY_CODE));
		m_Trans_Currency_Code = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TRANS_CURRENCY_EXP));
		m_Trans_Currency_Exp = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TRANS_REF_CURRENCY_CODE));
		m_Trans_Ref_Currency_Code = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TRANS_REF_CURRENCY_EXP));
		m_Trans_Ref_Currency_Exp = tlv == null ? null : tlv.getBytesValue();
	}

	/**
	 * The setters store the given array itself, so later changes to that array show up in the next
	 * build.
	 */
	public void setM_Merchant_Category_Code(byte[] value) {
		m_Merchant_Category_Code = value;
	}

	public void setM_Merchant_ID(byte[] value) {
		m_Merchant_ID = value;
	}

	public void setM_Merchant_Location(byte[] value) {
		m_Merchant_Location = value;
	}

	public void setM_TerminalCountryCode(byte[] value) {
		m_TerminalCountryCode = value;
	}

	public void setM_TerminalEntryMode(byte[] value) {
		m_TerminalEntryMode = value;
	}

	public void setM_TerminalID(byte[] value) {
		m_TerminalID = value;
	}

	public void setM_Trans_Currency_Code(byte[] value) {
		m_Trans_Currency_Code = value;
	}

	public void setM_Trans_Currency_Exp(byte[] value) {
		m_Trans_Currency_Exp = value;
	}

	public void setM_Trans_Ref_Currency_Code(byte[] value) {
		m_Trans_Ref_Currency_Code = value;
	}

	public void setM_Trans_Ref_Currency_Exp(byte[] value) {
		m_Trans_Ref_Currency_Exp = value;
	}
}

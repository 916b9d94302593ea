/*
 * Holds one kernel's six optional capability byte strings and four amount limits, and converts
 * them to and from a flat BER-TLV blob. Callers fill the fields through the setters and then call
 * build(). parser() goes the other way: it takes the hex text of such a blob and reassigns every
 * field, so it also fully resets a reused instance. Both directions use the same tag constants, so
 * changing a tag changes reading and writing together.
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
 * The Mastercard contactless kernel's capabilities and limits.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class MastrtParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * Tags DF10 to DF19 in order. The sibling parameter classes reuse these same numbers for
	 * different fields, so a blob only makes sense to the class that built it.
	 */
	private static final String TAG_CARDDATAINPUTCAP = "DF10";
	private static final String TAG_CVMCAPCVMREQ = "DF11";
	private static final String TAG_CVMCAPNOCVMREQ = "DF12";
	private static final String TAG_MS_CVMCAPCVMREQ = "DF13";
	private static final String TAG_MS_CVMCAPNOCVMREQ = "DF14";
	private static final String TAG_SECURITYCAP = "DF15";
	private static final String TAG_CONTACTLESSFLOORLIMIT = "DF16";
	private static final String TAG_CONTACTLESSTRANSLIMITNOODCVM = "DF17";
	private static final String TAG_CONTACTLESSTRANSLIMITODCVM = "DF18";
	private static final String TAG_CONTACTLESSCVMLIMIT = "DF19";

	/**
	 * Capability bytes are optional. Null leaves the tag out of build(), and parser() sets null
	 * when the tag is absent, so absence survives a round trip. Arrays are kept by reference, not
	 * copied, so later edits by the caller show up in the next build().
	 */
	private byte[] m_CardDataInputCap;
	private byte[] m_CvmCapCvmReq;
	private byte[] m_CvmCapNoCvmReq;
	private byte[] m_MS_CvmCapCvmReq;
	private byte[] m_MS_CvmCapNoCvmReq;
	private byte[] m_SecurityCap;
	/**
	 * Limits have no absent state. build() always writes all four, and parser() turns a missing
	 * tag into 0, the same as an explicit 0.
	 */
	private int m_ContactlessFloorLimit;
	private int m_ContactlessTransLimitNoODCvm;
	private int m_ContactlessTransLimitOdCvm;
	private int m_ContactlessCVMLimit;

	@Override
	public byte[] build() {
		// Entries come out in the order of the addBerTlv calls. parser() looks each tag up by
		// value, so this order does not matter when reading back.
		BerTlvBuilder builder = new BerTlvBuilder();
		if (m_CardDataInputCap != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_CARDDATAINPUTCAP), m_CardDataInputCap));
		}
		if (m_CvmCapCvmReq != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_CVMCAPCVMREQ), m_CvmCapCvmReq));
		}
		if (m_CvmCapNoCvmReq != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_CVMCAPNOCVMREQ), m_CvmCapNoCvmReq));
		}
		if (m_MS_CvmCapCvmReq != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_MS_CVMCAPCVMREQ), m_MS_CvmCapCvmReq));
		}
		if (m_MS_CvmCapNoCvmReq != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_MS_CVMCAPNOCVMREQ), m_MS_CvmCapNoCvmReq));
		}
		if (m_SecurityCap != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_SECURITYCAP), m_SecurityCap));
		}
		// The int becomes its decimal text and is packed two digits per byte: 5000 becomes "5000"
		// and then bytes 50 00.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSFLOORLIMIT), BCDHelper.StrToBCD(m_ContactlessFloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSTRANSLIMITNOODCVM), BCDHelper.StrToBCD(m_ContactlessTransLimitNoODCvm + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSTRANSLIMITODCVM), BCDHelper.StrToBCD(m_ContactlessTransLimitOdCvm + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSCVMLIMIT), BCDHelper.StrToBCD(m_ContactlessCVMLimit + "")));
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// tlvString must be hex text, such as the hex form of build()'s output. StrToBCD packs it
		// back into bytes before the library splits it into entries.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		// find() gives the first entry with this tag, or null when there is none, and null maps
		// straight to a null field here.
		tlv = tlvs.find(new BerTag(TAG_CARDDATAINPUTCAP));
		m_CardDataInputCap = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_CVMCAPCVMREQ));
		m_CvmCapCvmReq = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_CVMCAPNOCVMREQ));
		m_CvmCapNoCvmReq = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_MS_CVMCAPCVMREQ));
		m_MS_CvmCapCvmReq = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_MS_CVMCAPNOCVMREQ));
		m_MS_CvmCapNoCvmReq = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_SECURITYCAP));
		m_SecurityCap = tlv == null ? null : tlv.getBytesValue();
		// The value's hex text is read as a decimal number, so bytes 50 00 give "5000" and then
		// 5000. A value holding a letter A to F makes Integer.parseInt throw
		// NumberFormatException, and so does a value with more digits than an int holds.
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSFLOORLIMIT));
		m_ContactlessFloorLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSTRANSLIMITNOODCVM));
		m_ContactlessTransLimitNoODCvm = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSTRANSLIMITODCVM));
		m_ContactlessTransLimitOdCvm = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSCVMLIMIT));
		m_ContactlessCVMLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
	}

	/**
	 * Setters only assign. Nothing is checked until build() encodes the value.
	 */
	public void setM_CardDataInputCap(byte[] value) {
		m_CardDataInputCap = value;
	}

	public void setM_CvmCapCvmReq(byte[] value) {
		m_CvmCapCvmReq = value;
	}

	public void setM_CvmCapNoCvmReq(byte[] value) {
		m_CvmCapNoCvmReq = value;
	}

	public void setM_MS_CvmCapCvmReq(byte[] value) {
		m_MS_CvmCapCvmReq = value;
	}

	public void setM_MS_CvmCapNoCvmReq(byte[] value) {
		m_MS_CvmCapNoCvmReq = value;
	}

	public void setM_SecurityCap(byte[] value) {
		m_SecurityCap = value;
	}

	/**
	 * Any int is accepted here, and build() writes its decimal digits as they are.
	 */
	public void setM_ContactlessFloorLimit(int value) {
		m_ContactlessFloorLimit = value;
	}

	public void setM_ContactlessTransLimitNoODCvm(int value) {
		m_ContactlessTransLimitNoODCvm = value;
	}

	public void setM_ContactlessTransLimitOdCvm(int value) {
		m_ContactlessTransLimitOdCvm = value;
	}

	public void setM_ContactlessCVMLimit(int value) {
		m_ContactlessCVMLimit = value;
	}
}

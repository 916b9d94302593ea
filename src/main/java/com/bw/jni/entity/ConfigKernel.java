/*
 * Holds the terminal type, terminal capabilities and additional terminal capabilities as raw bytes
 * under EMV tags 9F35, 9F33 and 9F40, and converts them to one BER-TLV string and back.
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
 * The terminal type and capabilities the contactless kernels work with.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class ConfigKernel implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	private static final String TAG_TERMINALTYPE = "9F35";
	private static final String TAG_TERMINALCAPABILITIES = "9F33";
	private static final String TAG_ADDTIONALTERMINALCAPABILITIES = "9F40";

	/**
	 * Each field is optional. A null field leaves its tag out of build, and a tag missing from the
	 * parsed string sets its field to null.
	 */
	private byte[] m_TerminalType;
	private byte[] m_TerminalCapabilities;
	private byte[] m_AddtionalTerminalCapabilities;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		if (m_TerminalType != null) {
			// The bytes are written as given, with no BCD conversion. For example, a one-byte type
			// 0x12 is written as 9F 35 01 12.
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TERMINALTYPE), m_TerminalType));
		}
		if (m_TerminalCapabilities != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_TERMINALCAPABILITIES), m_TerminalCapabilities));
		}
		if (m_AddtionalTerminalCapabilities != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_ADDTIONALTERMINALCAPABILITIES), m_AddtionalTerminalCapabilities));
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_TERMINALTYPE));
		m_TerminalType = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_TERMINALCAPABILITIES));
		m_TerminalCapabilities = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_ADDTIONALTERMINALCAPABILITIES));
		m_AddtionalTerminalCapabilities = tlv == null ? null : tlv.getBytesValue();
	}

	/**
	 * Stores the caller's array itself, not a copy, so changing it later changes the next build.
	 */
	public void setM_TerminalType(byte[] value) {
		m_TerminalType = value;
	}

	public void setM_TerminalCapabilities(byte[] value) {
		m_TerminalCapabilities = value;
	}

	public void setM_AddtionalTerminalCapabilities(byte[] value) {
		m_AddtionalTerminalCapabilities = value;
	}
}

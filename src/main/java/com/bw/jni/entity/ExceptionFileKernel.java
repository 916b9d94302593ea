/*
 * Holds one exception-file entry as raw byte arrays under EMV tags 5A and 5F34, and converts it to
 * a BER-TLV string and back.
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
 * A card on the exception file: its PAN and sequence number.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class ExceptionFileKernel implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	private static final String TAG_PPAN = "5A";
	private static final String TAG_PSERIALNO = "5F34";

	/**
	 * Both fields are optional. A null field is left out of build, and a tag missing during
	 * parsing leaves its field null.
	 */
	private byte[] m_pPan;
	private byte[] m_pSerialNo;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		if (m_pPan != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_PPAN), m_pPan));
		}
		if (m_pSerialNo != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_PSERIALNO), m_pSerialNo));
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_PPAN));
		m_pPan = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_PSERIALNO));
		m_pSerialNo = tlv == null ? null : tlv.getBytesValue();
	}

	/**
	 * Stores the caller's array itself, and build writes these bytes into the TLV unchanged.
	 */
	public void setM_pPan(byte[] value) {
		m_pPan = value;
	}

	public void setM_pSerialNo(byte[] value) {
		m_pSerialNo = value;
	}
}

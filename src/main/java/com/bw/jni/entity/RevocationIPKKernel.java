/*
 * Holds one entry of a revoked issuer key list (a RID, a CA key index and a serial number, each as
 * raw bytes) and turns it into a BER-TLV block and back. build writes only the fields that are
 * set, in that order. parser sets each field from its tag, or to null when the tag is absent.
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
 * A revoked issuer public key certificate: the CA key (RID and index) and the certificate's serial number.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class RevocationIPKKernel implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	private static final String TAG_PRID = "9F06";
	private static final String TAG_PCAPKINDEX = "9F22";
	private static final String TAG_PSERIALNO = "DF10";

	/**
	 * The setters keep the caller's arrays as they are, so changing such an array later changes
	 * what build writes.
	 */
	private byte[] m_pRID;
	private byte[] m_pCapkIndex;
	private byte[] m_pSerialNo;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// A null field is left out of the block rather than written with an empty value.
		if (m_pRID != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_PRID), m_pRID));
		}
		if (m_pCapkIndex != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_PCAPKINDEX), m_pCapkIndex));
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
		tlv = tlvs.find(new BerTag(TAG_PRID));
		m_pRID = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_PCAPKINDEX));
		m_pCapkIndex = tlv == null ? null : tlv.getBytesValue();
		tlv = tlvs.find(new BerTag(TAG_PSERIALNO));
		m_pSerialNo = tlv == null ? null : tlv.getBytesValue();
	}

	public void setM_pRID(byte[] value) {
		m_pRID = value;
	}

	public void setM_pCapkIndex(byte[] value) {
		m_pCapkIndex = value;
	}

	public void setM_pSerialNo(byte[] value) {
		m_pSerialNo = value;
	}
}

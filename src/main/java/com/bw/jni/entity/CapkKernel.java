/*
 * Holds one CA public key as five hex strings and converts it to a BER-TLV string and back. key()
 * gives the name that CapkListKernel uses to match entries.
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
 * A certification authority public key, given as hex text: RID (tag 9F06), index (9F22), modulus (DF02),
 * exponent (DF04) and check sum (DF03).
 */
public class CapkKernel implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	private static final String TAG_RID = "9F06";
	private static final String TAG_INDEX = "9F22";
	private static final String TAG_MODULUS = "DF02";
	private static final String TAG_EXPONENT = "DF04";
	private static final String TAG_HASH = "DF03";

	private String m_RID;
	private String m_Index;
	private String m_Modulus;
	private String m_Exponent;
	private String m_Hash;

	public CapkKernel() {
	}

	public CapkKernel(String rid, String index, String modulus, String exponent, String hash) {
		m_RID = rid;
		m_Index = index;
		m_Modulus = modulus;
		m_Exponent = exponent;
		m_Hash = hash;
	}

	/** The key that names this CAPK: RID and index. */
	String key() {
		// Upper-casing lets hex of either case match. For example, RID a1b2 with index 0c and RID
		// A1B2 with index 0C both give A1B20C.
		return (m_RID + m_Index).toUpperCase();
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// All five fields are written without a null check, so each must be set before build is
		// called.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_RID), BCDHelper.StrToBCD(m_RID)));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_INDEX), BCDHelper.StrToBCD(m_Index)));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_MODULUS), BCDHelper.StrToBCD(m_Modulus)));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_EXPONENT), BCDHelper.StrToBCD(m_Exponent)));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_HASH), BCDHelper.StrToBCD(m_Hash)));
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		// Each of the five tags must be present, because find returns null for a missing tag and
		// getHexValue is then called on the result.
		m_RID = tlvs.find(new BerTag(TAG_RID)).getHexValue();
		m_Index = tlvs.find(new BerTag(TAG_INDEX)).getHexValue();
		m_Modulus = tlvs.find(new BerTag(TAG_MODULUS)).getHexValue();
		m_Exponent = tlvs.find(new BerTag(TAG_EXPONENT)).getHexValue();
		m_Hash = tlvs.find(new BerTag(TAG_HASH)).getHexValue();
	}
}

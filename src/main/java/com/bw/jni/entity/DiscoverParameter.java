/*
 * Holds the Discover kernel's twelve yes/no options and an optional default risk parameter set,
 * and turns them into one flat BER-TLV byte string and back. build always writes every flag, in
 * tag order from DF10 to DF1B, then writes the risk set as a nested TLV under DF1C when one is
 * set. parser finds each tag by value, so it does not depend on that order. The risk set is built
 * and parsed by QvsdcRiskParam, the same class AmexParameter uses.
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
 * The Discover contactless kernel's options and default risk limits.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class DiscoverParameter implements Serializable, IKernel {

	/**
	 * Java serialization compares this value when it reads an object back, so changing it makes
	 * earlier serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * These tag numbers belong to this class only. AmexParameter gives DF10 to DF1C other
	 * meanings; for example, its DF11 is online-only, while here DF11 is the alternative
	 * interface. A string must therefore be parsed by the class that built it.
	 */
	private static final String TAG_OFFLINE_ONLY = "DF10";
	private static final String TAG_SUPPORT_ALTERNATIVE_INTERFACE = "DF11";
	private static final String TAG_SUPPORT_CDCVM = "DF12";
	private static final String TAG_SUPPORT_CONTACT = "DF13";
	private static final String TAG_SUPPORT_EMV_MODE = "DF14";
	private static final String TAG_SUPPORT_EXCEPTIONFILE = "DF15";
	private static final String TAG_SUPPORT_ISSUERSCRIPTUPDATE = "DF16";
	private static final String TAG_SUPPORT_MAGSTRIPE_MODE = "DF17";
	private static final String TAG_SUPPORT_ONLINE_PIN = "DF18";
	private static final String TAG_SUPPORT_SIGNATURE = "DF19";
	private static final String TAG_SUPPORT_STATUS_CHECK = "DF1A";
	private static final String TAG_SUPPORTED_DCVV = "DF1B";
	private static final String TAG_RISKPARAM_DEFAULT = "DF1C";

	private boolean m_Offline_Only;
	private boolean m_Support_Alternative_Interface;
	private boolean m_Support_CDCVM;
	private boolean m_Support_Contact;
	private boolean m_Support_Emv_Mode;
	private boolean m_Support_ExceptionFile;
	private boolean m_Support_IssuerScriptUpdate;
	private boolean m_Support_Magstripe_Mode;
	private boolean m_Support_Online_PIN;
	private boolean m_Support_Signature;
	private boolean m_Support_Status_Check;
	private boolean m_Supported_DCVV;
	/**
	 * Null means there is no default risk set. build then leaves DF1C out, and parser sets this
	 * back to null when DF1C is absent.
	 */
	private QvsdcRiskParam m_RiskParam_Default;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// A false flag is still written as one byte 00, so every built string carries all twelve
		// flags. For example, m_Support_CDCVM true becomes DF 12 01 01.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_OFFLINE_ONLY), new byte[] { (byte) (m_Offline_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ALTERNATIVE_INTERFACE), new byte[] { (byte) (m_Support_Alternative_Interface ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CDCVM), new byte[] { (byte) (m_Support_CDCVM ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CONTACT), new byte[] { (byte) (m_Support_Contact ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EMV_MODE), new byte[] { (byte) (m_Support_Emv_Mode ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EXCEPTIONFILE), new byte[] { (byte) (m_Support_ExceptionFile ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ISSUERSCRIPTUPDATE), new byte[] { (byte) (m_Support_IssuerScriptUpdate ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_MAGSTRIPE_MODE), new byte[] { (byte) (m_Support_Magstripe_Mode ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_PIN), new byte[] { (byte) (m_Support_Online_PIN ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SIGNATURE), new byte[] { (byte) (m_Support_Signature ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_STATUS_CHECK), new byte[] { (byte) (m_Support_Status_Check ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORTED_DCVV), new byte[] { (byte) (m_Supported_DCVV ? 1 : 0) }));
		if (m_RiskParam_Default != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_DEFAULT), m_RiskParam_Default.build()));
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// tlvString is the hex text of a stored set, and it goes through BCDHelper.StrToBCD before
		// the BER-TLV parser reads it. Every field below is assigned whether or not its tag is
		// present, so a reused object keeps nothing from before.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_OFFLINE_ONLY));
		// A missing tag reads as false, and any non-zero first byte reads as true, so 01 and 7F
		// both count as true. A flag that is present must hold at least one byte.
		m_Offline_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ALTERNATIVE_INTERFACE));
		m_Support_Alternative_Interface = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CDCVM));
		m_Support_CDCVM = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CONTACT));
		m_Support_Contact = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EMV_MODE));
		m_Support_Emv_Mode = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EXCEPTIONFILE));
		m_Support_ExceptionFile = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ISSUERSCRIPTUPDATE));
		m_Support_IssuerScriptUpdate = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_MAGSTRIPE_MODE));
		m_Support_Magstripe_Mode = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_PIN));
		m_Support_Online_PIN = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SIGNATURE));
		m_Support_Signature = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_STATUS_CHECK));
		m_Support_Status_Check = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORTED_DCVV));
		m_Supported_DCVV = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_DEFAULT));
		if (tlv == null) {
			m_RiskParam_Default = null;
		} else {
			m_RiskParam_Default = new QvsdcRiskParam();
			// The nested set gets its value back as hex text, the same form this parser takes.
			m_RiskParam_Default.parser(tlv.getHexValue());
		}
	}

	public void setM_Offline_Only(boolean value) {
		m_Offline_Only = value;
	}

	public void setM_Support_Alternative_Interface(boolean value) {
		m_Support_Alternative_Interface = value;
	}

	public void setM_Support_CDCVM(boolean value) {
		m_Support_CDCVM = value;
	}

	public void setM_Support_Contact(boolean value) {
		m_Support_Contact = value;
	}

	public void setM_Support_Emv_Mode(boolean value) {
		m_Support_Emv_Mode = value;
	}

	public void setM_Support_ExceptionFile(boolean value) {
		m_Support_ExceptionFile = value;
	}

	public void setM_Support_IssuerScriptUpdate(boolean value) {
		m_Support_IssuerScriptUpdate = value;
	}

	public void setM_Support_Magstripe_Mode(boolean value) {
		m_Support_Magstripe_Mode = value;
	}

	public void setM_Support_Online_PIN(boolean value) {
		m_Support_Online_PIN = value;
	}

	public void setM_Support_Signature(boolean value) {
		m_Support_Signature = value;
	}

	public void setM_Support_Status_Check(boolean value) {
		m_Support_Status_Check = value;
	}

	public void setM_Supported_DCVV(boolean value) {
		m_Supported_DCVV = value;
	}

	/**
	 * Keeps the reference given, so changes to that object show up in the next build.
	 */
	public void setM_RiskParam_Default(QvsdcRiskParam value) {
		m_RiskParam_Default = value;
	}

	/**
	 * Returns the held object, not a copy, or null when no default risk set is present.
	 */
	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}
}

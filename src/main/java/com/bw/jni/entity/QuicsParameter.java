/*
 * Holds one kernel's eleven on/off options plus an optional nested default risk-limit set, and
 * converts them to and from BER-TLV. build() writes every flag as a one-byte entry. If the nested
 * set exists, build() also writes that set's own build() output as the value of DF1B. parser()
 * reverses this and hands the DF1B value's hex text to a new QvsdcRiskParam's parser(). Every
 * field is reassigned on each parse, so parsing replaces the old state rather than merging into
 * it.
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
 * The UnionPay contactless (qPBOC) kernel's options and default risk limits.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class QuicsParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * DF10 to DF1B. These numbers overlap the other parameter classes here, where they carry
	 * different meanings.
	 */
	private static final String TAG_OFFLINE_ONLY = "DF10";
	private static final String TAG_SUPPORT_CDCVM = "DF11";
	private static final String TAG_SUPPORT_CONTACTLESS = "DF12";
	private static final String TAG_SUPPORT_EXCEPTIONFILE = "DF13";
	private static final String TAG_SUPPORT_ONLINE_ODA = "DF14";
	private static final String TAG_SUPPORT_ONLINE_PIN = "DF15";
	private static final String TAG_SUPPORT_PBOC = "DF16";
	private static final String TAG_SUPPORT_QPBOC = "DF17";
	private static final String TAG_SUPPORT_SM = "DF18";
	private static final String TAG_SUPPORT_SIGNATURE = "DF19";
	private static final String TAG_SUPPORT_STATUS_CHECK = "DF1A";
	private static final String TAG_RISKPARAM_DEFAULT = "DF1B";

	/**
	 * Flags are always present in the blob, and on parse an absent tag means false.
	 */
	private boolean m_Offline_Only;
	private boolean m_Support_CDCVM;
	private boolean m_Support_Contactless;
	private boolean m_Support_ExceptionFile;
	private boolean m_Support_Online_ODA;
	private boolean m_Support_Online_PIN;
	private boolean m_Support_PBOC;
	private boolean m_Support_QPBOC;
	private boolean m_Support_SM;
	private boolean m_Support_Signature;
	private boolean m_Support_Status_Check;
	/**
	 * Null means build() writes no DF1B entry; parser() also sets null when DF1B is absent.
	 */
	private QvsdcRiskParam m_RiskParam_Default;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// true becomes byte 01 and false becomes 00.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_OFFLINE_ONLY), new byte[] { (byte) (m_Offline_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CDCVM), new byte[] { (byte) (m_Support_CDCVM ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CONTACTLESS), new byte[] { (byte) (m_Support_Contactless ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EXCEPTIONFILE), new byte[] { (byte) (m_Support_ExceptionFile ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_ODA), new byte[] { (byte) (m_Support_Online_ODA ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_PIN), new byte[] { (byte) (m_Support_Online_PIN ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_PBOC), new byte[] { (byte) (m_Support_PBOC ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_QPBOC), new byte[] { (byte) (m_Support_QPBOC ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SM), new byte[] { (byte) (m_Support_SM ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SIGNATURE), new byte[] { (byte) (m_Support_Signature ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_STATUS_CHECK), new byte[] { (byte) (m_Support_Status_Check ? 1 : 0) }));
		if (m_RiskParam_Default != null) {
			// The nested set is encoded first, and its whole byte blob becomes DF1B's value. Its
			// inner DF10 and later tags therefore stay inside that value and are read only by the
			// nested parser, not by this level's lookups.
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_DEFAULT), m_RiskParam_Default.build()));
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// tlvString is hex text. StrToBCD packs it into bytes before the library splits it into
		// entries.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_OFFLINE_ONLY));
		// A non-zero first byte means true and a missing tag means false. An empty value throws
		// ArrayIndexOutOfBoundsException.
		m_Offline_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CDCVM));
		m_Support_CDCVM = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CONTACTLESS));
		m_Support_Contactless = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EXCEPTIONFILE));
		m_Support_ExceptionFile = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_ODA));
		m_Support_Online_ODA = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_PIN));
		m_Support_Online_PIN = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_PBOC));
		m_Support_PBOC = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_QPBOC));
		m_Support_QPBOC = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SM));
		m_Support_SM = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SIGNATURE));
		m_Support_Signature = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_STATUS_CHECK));
		m_Support_Status_Check = tlv != null && tlv.getBytesValue()[0] != 0;
		// A present DF1B always yields a fresh QvsdcRiskParam. Any earlier object is replaced
		// rather than updated, so references taken earlier through the getter keep their old
		// values.
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_DEFAULT));
		if (tlv == null) {
			m_RiskParam_Default = null;
		} else {
			m_RiskParam_Default = new QvsdcRiskParam();
			// getHexValue() turns the nested bytes back into hex text, which is the form the
			// nested parser() expects.
			m_RiskParam_Default.parser(tlv.getHexValue());
		}
	}

	/**
	 * Flag setters only assign. Each flag is written as 01 or 00 at the next build().
	 */
	public void setM_Offline_Only(boolean value) {
		m_Offline_Only = value;
	}

	public void setM_Support_CDCVM(boolean value) {
		m_Support_CDCVM = value;
	}

	public void setM_Support_Contactless(boolean value) {
		m_Support_Contactless = value;
	}

	public void setM_Support_ExceptionFile(boolean value) {
		m_Support_ExceptionFile = value;
	}

	public void setM_Support_Online_ODA(boolean value) {
		m_Support_Online_ODA = value;
	}

	public void setM_Support_Online_PIN(boolean value) {
		m_Support_Online_PIN = value;
	}

	public void setM_Support_PBOC(boolean value) {
		m_Support_PBOC = value;
	}

	public void setM_Support_QPBOC(boolean value) {
		m_Support_QPBOC = value;
	}

	public void setM_Support_SM(boolean value) {
		m_Support_SM = value;
	}

	public void setM_Support_Signature(boolean value) {
		m_Support_Signature = value;
	}

	public void setM_Support_Status_Check(boolean value) {
		m_Support_Status_Check = value;
	}

	/**
	 * Stored by reference, so later changes to the passed object appear in the next build().
	 */
	public void setM_RiskParam_Default(QvsdcRiskParam value) {
		m_RiskParam_Default = value;
	}

	/**
	 * Returns the live object, not a copy. Changing it changes what build() emits.
	 */
	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}
}

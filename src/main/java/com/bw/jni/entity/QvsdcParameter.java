/*
 * Holds one kernel's seventeen on/off options, four optional nested risk-limit sets and an array
 * of limit sets, and converts them to and from BER-TLV. build() writes every flag as a one-byte
 * entry, then each non-null risk set as the value of its own tag, then one DF25 entry per limit
 * set in array order. parser() reads the hex text of such a blob and rebuilds each nested object
 * from its entry's hex value through that object's own parser(). It reassigns every field, so a
 * reused instance is fully replaced.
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
 * The Visa contactless (qVSDC) kernel's options, risk limits per kind of transaction and DRL sets.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class QvsdcParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * DF10 to DF25. DF25 is the only tag that may appear many times, once per limit set. The
	 * numbers overlap the other parameter classes here, where they have other meanings.
	 */
	private static final String TAG_OFFLINE_ONLY = "DF10";
	private static final String TAG_ONLINE_ONLY = "DF11";
	private static final String TAG_SUPPORT_CASH = "DF12";
	private static final String TAG_SUPPORT_CASHBACK = "DF13";
	private static final String TAG_SUPPORT_CDCVM = "DF14";
	private static final String TAG_SUPPORT_CONTACT = "DF15";
	private static final String TAG_SUPPORT_DRL = "DF16";
	private static final String TAG_SUPPORT_EXCEPTIONFILE = "DF17";
	private static final String TAG_SUPPORT_FDDA = "DF18";
	private static final String TAG_SUPPORT_ISSUERSCRIPTUPDATE = "DF19";
	private static final String TAG_SUPPORT_MSD = "DF1A";
	private static final String TAG_SUPPORT_ONLINE_ODA = "DF1B";
	private static final String TAG_SUPPORT_ONLINE_PIN = "DF1C";
	private static final String TAG_SUPPORT_QVSDC = "DF1D";
	private static final String TAG_SUPPORT_REFUND = "DF1E";
	private static final String TAG_SUPPORT_SDA = "DF1F";
	private static final String TAG_SUPPORT_SIGNATURE = "DF20";
	private static final String TAG_RISKPARAM_DEFAULT = "DF21";
	private static final String TAG_RISKPARAM_PURCHASE = "DF22";
	private static final String TAG_RISKPARAM_CASH = "DF23";
	private static final String TAG_RISKPARAM_CASHBACK = "DF24";
	private static final String TAG_DRLPARAMS = "DF25";

	/**
	 * Flags are always written, and parser() maps a missing tag to false.
	 */
	private boolean m_Offline_Only;
	private boolean m_Online_Only;
	private boolean m_Support_CASH;
	private boolean m_Support_CASHBACK;
	private boolean m_Support_CDCVM;
	private boolean m_Support_Contact;
	private boolean m_Support_DRL;
	private boolean m_Support_ExceptionFile;
	private boolean m_Support_FDDA;
	private boolean m_Support_IssuerScriptUpdate;
	private boolean m_Support_MSD;
	private boolean m_Support_Online_ODA;
	private boolean m_Support_Online_PIN;
	private boolean m_Support_QVSDC;
	private boolean m_Support_REFUND;
	private boolean m_Support_SDA;
	private boolean m_Support_Signature;
	/**
	 * Each risk set is optional. Null leaves its tag out, and parser() sets null when the tag is
	 * missing.
	 */
	private QvsdcRiskParam m_RiskParam_Default;
	private QvsdcRiskParam m_RiskParam_Purchase;
	private QvsdcRiskParam m_RiskParam_Cash;
	private QvsdcRiskParam m_RiskParam_Cashback;
	/**
	 * Null and an empty array both produce no DF25 entries. After parser() this is never null; it
	 * is empty when no DF25 was found. Elements must be non-null, since build() calls build() on
	 * each one.
	 */
	private QvsdcDrlParam[] m_DrlParams;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// true gives byte 01 and false gives 00.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_OFFLINE_ONLY), new byte[] { (byte) (m_Offline_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ONLINE_ONLY), new byte[] { (byte) (m_Online_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CASH), new byte[] { (byte) (m_Support_CASH ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CASHBACK), new byte[] { (byte) (m_Support_CASHBACK ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CDCVM), new byte[] { (byte) (m_Support_CDCVM ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CONTACT), new byte[] { (byte) (m_Support_Contact ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_DRL), new byte[] { (byte) (m_Support_DRL ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EXCEPTIONFILE), new byte[] { (byte) (m_Support_ExceptionFile ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_FDDA), new byte[] { (byte) (m_Support_FDDA ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ISSUERSCRIPTUPDATE), new byte[] { (byte) (m_Support_IssuerScriptUpdate ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_MSD), new byte[] { (byte) (m_Support_MSD ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_ODA), new byte[] { (byte) (m_Support_Online_ODA ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_PIN), new byte[] { (byte) (m_Support_Online_PIN ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_QVSDC), new byte[] { (byte) (m_Support_QVSDC ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_REFUND), new byte[] { (byte) (m_Support_REFUND ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SDA), new byte[] { (byte) (m_Support_SDA ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SIGNATURE), new byte[] { (byte) (m_Support_Signature ? 1 : 0) }));
		// Each nested set's build() output becomes the value of a single tag. Its inner DF10 and
		// later entries stay inside that value and do not clash with this level's own DF10 and
		// later tags.
		if (m_RiskParam_Default != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_DEFAULT), m_RiskParam_Default.build()));
		}
		if (m_RiskParam_Purchase != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_PURCHASE), m_RiskParam_Purchase.build()));
		}
		if (m_RiskParam_Cash != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_CASH), m_RiskParam_Cash.build()));
		}
		if (m_RiskParam_Cashback != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_CASHBACK), m_RiskParam_Cashback.build()));
		}
		if (m_DrlParams != null) {
			// One DF25 per element, in array order. parser() reads them back in the same order
			// with findAll().
			for (QvsdcDrlParam drl : m_DrlParams) {
				builder.addBerTlv(new BerTlv(new BerTag(TAG_DRLPARAMS), drl.build()));
			}
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// Input is hex text, such as build()'s output in hex form. StrToBCD packs it to bytes.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_OFFLINE_ONLY));
		// A non-zero first byte is true and a missing tag is false. An empty value throws
		// ArrayIndexOutOfBoundsException.
		m_Offline_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ONLINE_ONLY));
		m_Online_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CASH));
		m_Support_CASH = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CASHBACK));
		m_Support_CASHBACK = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CDCVM));
		m_Support_CDCVM = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CONTACT));
		m_Support_Contact = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_DRL));
		m_Support_DRL = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EXCEPTIONFILE));
		m_Support_ExceptionFile = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_FDDA));
		m_Support_FDDA = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ISSUERSCRIPTUPDATE));
		m_Support_IssuerScriptUpdate = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_MSD));
		m_Support_MSD = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_ODA));
		m_Support_Online_ODA = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_PIN));
		m_Support_Online_PIN = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_QVSDC));
		m_Support_QVSDC = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_REFUND));
		m_Support_REFUND = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SDA));
		m_Support_SDA = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SIGNATURE));
		m_Support_Signature = tlv != null && tlv.getBytesValue()[0] != 0;
		// A present tag always gives a new QvsdcRiskParam built from the value's hex text. The old
		// object is replaced rather than updated.
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_DEFAULT));
		if (tlv == null) {
			m_RiskParam_Default = null;
		} else {
			m_RiskParam_Default = new QvsdcRiskParam();
			m_RiskParam_Default.parser(tlv.getHexValue());
		}
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_PURCHASE));
		if (tlv == null) {
			m_RiskParam_Purchase = null;
		} else {
			m_RiskParam_Purchase = new QvsdcRiskParam();
			m_RiskParam_Purchase.parser(tlv.getHexValue());
		}
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_CASH));
		if (tlv == null) {
			m_RiskParam_Cash = null;
		} else {
			m_RiskParam_Cash = new QvsdcRiskParam();
			m_RiskParam_Cash.parser(tlv.getHexValue());
		}
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_CASHBACK));
		if (tlv == null) {
			m_RiskParam_Cashback = null;
		} else {
			m_RiskParam_Cashback = new QvsdcRiskParam();
			m_RiskParam_Cashback.parser(tlv.getHexValue());
		}
		// findAll() keeps every DF25 match in order, unlike find(), which stops at the first.
		// Three entries give an array of three sets, and none gives an array of length 0.
		java.util.List<BerTlv> drls = tlvs.findAll(new BerTag(TAG_DRLPARAMS));
		m_DrlParams = new QvsdcDrlParam[drls.size()];
		for (int i = 0; i < drls.size(); i++) {
			m_DrlParams[i] = new QvsdcDrlParam();
			// Each set's bytes are turned back into hex text for its own parser().
			m_DrlParams[i].parser(drls.get(i).getHexValue());
		}
	}

	/**
	 * Flag setters only assign. Each flag is written as 01 or 00 at the next build().
	 */
	public void setM_Offline_Only(boolean value) {
		m_Offline_Only = value;
	}

	public void setM_Online_Only(boolean value) {
		m_Online_Only = value;
	}

	public void setM_Support_CASH(boolean value) {
		m_Support_CASH = value;
	}

	public void setM_Support_CASHBACK(boolean value) {
		m_Support_CASHBACK = value;
	}

	public void setM_Support_CDCVM(boolean value) {
		m_Support_CDCVM = value;
	}

	public void setM_Support_Contact(boolean value) {
		m_Support_Contact = value;
	}

	public void setM_Support_DRL(boolean value) {
		m_Support_DRL = value;
	}

	public void setM_Support_ExceptionFile(boolean value) {
		m_Support_ExceptionFile = value;
	}

	public void setM_Support_FDDA(boolean value) {
		m_Support_FDDA = value;
	}

	public void setM_Support_IssuerScriptUpdate(boolean value) {
		m_Support_IssuerScriptUpdate = value;
	}

	public void setM_Support_MSD(boolean value) {
		m_Support_MSD = value;
	}

	public void setM_Support_Online_ODA(boolean value) {
		m_Support_Online_ODA = value;
	}

	public void setM_Support_Online_PIN(boolean value) {
		m_Support_Online_PIN = value;
	}

	public void setM_Support_QVSDC(boolean value) {
		m_Support_QVSDC = value;
	}

	public void setM_Support_REFUND(boolean value) {
		m_Support_REFUND = value;
	}

	public void setM_Support_SDA(boolean value) {
		m_Support_SDA = value;
	}

	public void setM_Support_Signature(boolean value) {
		m_Support_Signature = value;
	}

	/**
	 * Setters store the given object or array by reference, so later edits by the caller show up
	 * in the next build().
	 */
	public void setM_RiskParam_Default(QvsdcRiskParam value) {
		m_RiskParam_Default = value;
	}

	public void setM_RiskParam_Purchase(QvsdcRiskParam value) {
		m_RiskParam_Purchase = value;
	}

	public void setM_RiskParam_Cash(QvsdcRiskParam value) {
		m_RiskParam_Cash = value;
	}

	public void setM_RiskParam_Cashback(QvsdcRiskParam value) {
		m_RiskParam_Cashback = value;
	}

	/**
	 * Replaces the whole list. Passing null drops all DF25 entries from the next build().
	 */
	public void setDrlParams(QvsdcDrlParam[] value) {
		m_DrlParams = value;
	}

	/**
	 * Returns the live object, not a copy. Changing it changes the next build() output.
	 */
	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}

	/**
	 * Also the live object, which is null when no purchase set was set or parsed.
	 */
	public QvsdcRiskParam getM_RiskParam_Purchase() {
		return m_RiskParam_Purchase;
	}
}

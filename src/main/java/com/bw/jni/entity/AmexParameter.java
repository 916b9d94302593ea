/*
 * Holds the American Express kernel's fourteen yes/no options, an optional default risk parameter
 * set and any number of DRL parameter sets, and turns them into one flat BER-TLV byte string and
 * back. build writes the flags in a fixed order, then the risk set, then each DRL set under the
 * same tag. parser looks each tag up by value, so order matters only among the DRL sets. The
 * nested sets are built and parsed by QvsdcRiskParam and QvsdcDrlParam, and their bytes become the
 * value of the outer tag.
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
 * The American Express contactless kernel's options, default risk limits and DRL sets.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class AmexParameter implements Serializable, IKernel {

	/**
	 * Java serialization compares this value when it reads an object back, so changing it makes
	 * earlier serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * These tag numbers belong to this class only. DiscoverParameter gives the same numbers other
	 * meanings, so a TLV string parses correctly only into the class that built it.
	 */
	private static final String TAG_OFFLINE_ONLY = "DF10";
	private static final String TAG_ONLINE_ONLY = "DF11";
	private static final String TAG_SUPPORT_ALTERNATIVE_INTERFACE = "DF12";
	private static final String TAG_SUPPORT_CONTACTLESS = "DF13";
	private static final String TAG_SUPPORT_DRL = "DF14";
	private static final String TAG_SUPPORT_DELAYED_AUTHORISATIONS = "DF15";
	private static final String TAG_SUPPORT_EMV_MODE = "DF16";
	private static final String TAG_SUPPORT_EXCEPTIONFILE = "DF17";
	private static final String TAG_SUPPORT_EXPRESS = "DF18";
	private static final String TAG_SUPPORT_MAGSTRIPE_MODE = "DF19";
	private static final String TAG_SUPPORT_MOBILE_CVM = "DF1A";
	private static final String TAG_SUPPORT_ONLINE_PIN = "DF1B";
	private static final String TAG_SUPPORT_SIGNATURE = "DF1C";
	private static final String TAG_SUPPORT_STATUS_CHECK = "DF1D";
	/**
	 * DF1E holds a whole nested TLV, the risk set's own build output. DF1F appears once per DRL
	 * set, in array order.
	 */
	private static final String TAG_RISKPARAM_DEFAULT = "DF1E";
	private static final String TAG_DRLPARAMS = "DF1F";

	private boolean m_Offline_Only;
	private boolean m_Online_Only;
	private boolean m_Support_Alternative_Interface;
	private boolean m_Support_Contactless;
	private boolean m_Support_DRL;
	private boolean m_Support_Delayed_Authorisations;
	private boolean m_Support_Emv_Mode;
	private boolean m_Support_ExceptionFile;
	private boolean m_Support_Express;
	private boolean m_Support_Magstripe_Mode;
	private boolean m_Support_Mobile_Cvm;
	private boolean m_Support_Online_PIN;
	private boolean m_Support_Signature;
	private boolean m_Support_Status_Check;
	/**
	 * Null means there is no default risk set. build then leaves DF1E out, and parser sets this
	 * back to null when DF1E is absent.
	 */
	private QvsdcRiskParam m_RiskParam_Default;
	/**
	 * After parser this is never null; it is an empty array when no DF1F was found. When set
	 * through setmDrlParams it may be null, and build then writes no DRL sets.
	 */
	private QvsdcDrlParam[] m_DrlParams;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// Each flag is always written, with false as one byte 00, so a built string always carries
		// all fourteen. For example, m_Offline_Only true becomes DF 10 01 01: the tag, length 1,
		// value 01.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_OFFLINE_ONLY), new byte[] { (byte) (m_Offline_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ONLINE_ONLY), new byte[] { (byte) (m_Online_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ALTERNATIVE_INTERFACE), new byte[] { (byte) (m_Support_Alternative_Interface ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CONTACTLESS), new byte[] { (byte) (m_Support_Contactless ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_DRL), new byte[] { (byte) (m_Support_DRL ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_DELAYED_AUTHORISATIONS), new byte[] { (byte) (m_Support_Delayed_Authorisations ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EMV_MODE), new byte[] { (byte) (m_Support_Emv_Mode ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EXCEPTIONFILE), new byte[] { (byte) (m_Support_ExceptionFile ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EXPRESS), new byte[] { (byte) (m_Support_Express ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_MAGSTRIPE_MODE), new byte[] { (byte) (m_Support_Magstripe_Mode ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_MOBILE_CVM), new byte[] { (byte) (m_Support_Mobile_Cvm ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_PIN), new byte[] { (byte) (m_Support_Online_PIN ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SIGNATURE), new byte[] { (byte) (m_Support_Signature ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_STATUS_CHECK), new byte[] { (byte) (m_Support_Status_Check ? 1 : 0) }));
		if (m_RiskParam_Default != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_RISKPARAM_DEFAULT), m_RiskParam_Default.build()));
		}
		if (m_DrlParams != null) {
			// Every element must be non-null, because build is called on each one. The DRL sets
			// keep the array's order.
			for (QvsdcDrlParam drl : m_DrlParams) {
				builder.addBerTlv(new BerTlv(new BerTag(TAG_DRLPARAMS), drl.build()));
			}
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// tlvString is the hex text of one stored set, and it goes through BCDHelper.StrToBCD
		// before the BER-TLV parser reads it.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		// Every field below is assigned whether or not its tag is present, so parsing into a
		// reused object keeps none of its earlier values.
		tlv = tlvs.find(new BerTag(TAG_OFFLINE_ONLY));
		// A missing tag reads as false, and any non-zero first byte reads as true, so 01 and FF
		// both count as true. A flag that is present must hold at least one byte.
		m_Offline_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_ONLINE_ONLY));
		m_Online_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ALTERNATIVE_INTERFACE));
		m_Support_Alternative_Interface = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CONTACTLESS));
		m_Support_Contactless = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_DRL));
		m_Support_DRL = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_DELAYED_AUTHORISATIONS));
		m_Support_Delayed_Authorisations = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EMV_MODE));
		m_Support_Emv_Mode = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EXCEPTIONFILE));
		m_Support_ExceptionFile = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EXPRESS));
		m_Support_Express = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_MAGSTRIPE_MODE));
		m_Support_Magstripe_Mode = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_MOBILE_CVM));
		m_Support_Mobile_Cvm = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_PIN));
		m_Support_Online_PIN = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SIGNATURE));
		m_Support_Signature = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_STATUS_CHECK));
		m_Support_Status_Check = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_RISKPARAM_DEFAULT));
		if (tlv == null) {
			m_RiskParam_Default = null;
		} else {
			m_RiskParam_Default = new QvsdcRiskParam();
			// getHexValue hands the nested set its value as hex text, the same form this parser
			// takes.
			m_RiskParam_Default.parser(tlv.getHexValue());
		}
		// findAll returns the DF1F items in the order they appear in the string, so the array
		// matches the one that was built.
		java.util.List<BerTlv> drls = tlvs.findAll(new BerTag(TAG_DRLPARAMS));
		// A fresh array replaces the old one on every parse.
		m_DrlParams = new QvsdcDrlParam[drls.size()];
		for (int i = 0; i < drls.size(); i++) {
			m_DrlParams[i] = new QvsdcDrlParam();
			m_DrlParams[i].parser(drls.get(i).getHexValue());
		}
	}

	public void setM_Offline_Only(boolean value) {
		m_Offline_Only = value;
	}

	public void setM_Online_Only(boolean value) {
		m_Online_Only = value;
	}

	public void setM_Support_Alternative_Interface(boolean value) {
		m_Support_Alternative_Interface = value;
	}

	public void setM_Support_Contactless(boolean value) {
		m_Support_Contactless = value;
	}

	public void setM_Support_DRL(boolean value) {
		m_Support_DRL = value;
	}

	public void setM_Support_Delayed_Authorisations(boolean value) {
		m_Support_Delayed_Authorisations = value;
	}

	public void setM_Support_Emv_Mode(boolean value) {
		m_Support_Emv_Mode = value;
	}

	public void setM_Support_ExceptionFile(boolean value) {
		m_Support_ExceptionFile = value;
	}

	public void setM_Support_Express(boolean value) {
		m_Support_Express = value;
	}

	public void setM_Support_Magstripe_Mode(boolean value) {
		m_Support_Magstripe_Mode = value;
	}

	public void setM_Support_Mobile_Cvm(boolean value) {
		m_Support_Mobile_Cvm = value;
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

	/**
	 * Stores the reference as given, so later changes to that object show up in the next build.
	 */
	public void setM_RiskParam_Default(QvsdcRiskParam value) {
		m_RiskParam_Default = value;
	}

	/**
	 * The array itself is kept, not copied, so changing its elements afterwards changes what build
	 * writes.
	 */
	public void setmDrlParams(QvsdcDrlParam[] value) {
		m_DrlParams = value;
	}

	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}
}

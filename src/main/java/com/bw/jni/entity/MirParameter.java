/*
 * Holds one kernel's nine on/off options, five amount limits and an optional raw data-exchange
 * byte string, and converts them to and from flat BER-TLV. build() always writes every flag and
 * limit, and adds the DF1E entry only when its bytes are set. parser() takes the hex text of such
 * a blob and reassigns every field: absent flags become false, absent limits 0 and an absent DF1E
 * null. Only the three contactless limits have getters; the other fields can be set from outside
 * but not read back.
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
 * The Mir contactless kernel's options and limits.
 * Kept as BER-TLV like AidKernel: numbers as their decimal digits in BCD, flags as 01/00.
 */
public class MirParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * DF10 to DF1E. The other parameter classes here use the same numbers for different fields, so
	 * a blob must be read by the class that built it.
	 */
	private static final String TAG_ACTIVECFLCHECK = "DF10";
	private static final String TAG_DELAYED_AUTHORIZATION = "DF11";
	private static final String TAG_OFFLINE_ONLY = "DF12";
	private static final String TAG_SUPPORT_CDCVM = "DF13";
	private static final String TAG_SUPPORT_CONTACTLESS = "DF14";
	private static final String TAG_SUPPORT_EXCEPTIONFILE = "DF15";
	private static final String TAG_SUPPORT_ONLINE_PIN = "DF16";
	private static final String TAG_SUPPORT_SIGNATURE = "DF17";
	private static final String TAG_UNABLE_ONLINE = "DF18";
	private static final String TAG_FLOORLIMIT = "DF19";
	private static final String TAG_CONTACTLESSFLOORLIMIT = "DF1A";
	private static final String TAG_CONTACTLESSTRANSLIMIT_NOCVM = "DF1B";
	private static final String TAG_CONTACTLESSCVMLIMIT = "DF1C";
	private static final String TAG_TRANSACTIONRECOVERYLIMIT = "DF1D";
	private static final String TAG_DATAEXCHANGE = "DF1E";

	/**
	 * Flags have no absent state. Each is always written as a single byte, 01 or 00.
	 */
	private boolean m_ActiveCFLCheck;
	private boolean m_Delayed_Authorization;
	private boolean m_Offline_Only;
	private boolean m_Support_CDCVM;
	private boolean m_Support_Contactless;
	private boolean m_Support_ExceptionFile;
	private boolean m_Support_Online_PIN;
	private boolean m_Support_Signature;
	private boolean m_Unable_Online;
	/**
	 * Limits are written as decimal digits. parser() maps a missing tag to 0, indistinguishable
	 * from an explicit 0.
	 */
	private int m_FloorLimit;
	private int m_ContactlessFloorLimit;
	private int m_ContactlessTransLimit_NoCvm;
	private int m_ContactlessCVMLimit;
	private int m_TransactionRecoveryLimit;
	/**
	 * Optional raw bytes passed through unchanged. Null leaves DF1E out of the blob.
	 */
	private byte[] m_DataExchange;

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		// Each flag becomes a one-byte value: true gives 01, false gives 00.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_ACTIVECFLCHECK), new byte[] { (byte) (m_ActiveCFLCheck ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_DELAYED_AUTHORIZATION), new byte[] { (byte) (m_Delayed_Authorization ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_OFFLINE_ONLY), new byte[] { (byte) (m_Offline_Only ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CDCVM), new byte[] { (byte) (m_Support_CDCVM ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_CONTACTLESS), new byte[] { (byte) (m_Support_Contactless ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_EXCEPTIONFILE), new byte[] { (byte) (m_Support_ExceptionFile ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_ONLINE_PIN), new byte[] { (byte) (m_Support_Online_PIN ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_SUPPORT_SIGNATURE), new byte[] { (byte) (m_Support_Signature ? 1 : 0) }));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_UNABLE_ONLINE), new byte[] { (byte) (m_Unable_Online ? 1 : 0) }));
		// The int's decimal text is packed two digits per byte, so 2000 becomes bytes 20 00.
		builder.addBerTlv(new BerTlv(new BerTag(TAG_FLOORLIMIT), BCDHelper.StrToBCD(m_FloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSFLOORLIMIT), BCDHelper.StrToBCD(m_ContactlessFloorLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSTRANSLIMIT_NOCVM), BCDHelper.StrToBCD(m_ContactlessTransLimit_NoCvm + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_CONTACTLESSCVMLIMIT), BCDHelper.StrToBCD(m_ContactlessCVMLimit + "")));
		builder.addBerTlv(new BerTlv(new BerTag(TAG_TRANSACTIONRECOVERYLIMIT), BCDHelper.StrToBCD(m_TransactionRecoveryLimit + "")));
		// This is the only entry build() can omit, so a null m_DataExchange comes back as null
		// after a build/parse round trip.
		if (m_DataExchange != null) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_DATAEXCHANGE), m_DataExchange));
		}
		return builder.buildArray();
	}

	@Override
	public void parser(String tlvString) {
		// Takes hex text, as from build()'s output. StrToBCD packs it to bytes for the library
		// parser.
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		BerTlv tlv;
		tlv = tlvs.find(new BerTag(TAG_ACTIVECFLCHECK));
		// Any non-zero first byte counts as true, and a missing tag as false. A present but empty
		// value throws ArrayIndexOutOfBoundsException at index 0.
		m_ActiveCFLCheck = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_DELAYED_AUTHORIZATION));
		m_Delayed_Authorization = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_OFFLINE_ONLY));
		m_Offline_Only = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CDCVM));
		m_Support_CDCVM = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_CONTACTLESS));
		m_Support_Contactless = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_EXCEPTIONFILE));
		m_Support_ExceptionFile = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_ONLINE_PIN));
		m_Support_Online_PIN = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_SUPPORT_SIGNATURE));
		m_Support_Signature = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_UNABLE_ONLINE));
		m_Unable_Online = tlv != null && tlv.getBytesValue()[0] != 0;
		tlv = tlvs.find(new BerTag(TAG_FLOORLIMIT));
		// Reads the value's hex digits as a decimal number, so bytes 20 00 give 2000. Letters A to
		// F in the value make Integer.parseInt throw NumberFormatException.
		m_FloorLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSFLOORLIMIT));
		m_ContactlessFloorLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSTRANSLIMIT_NOCVM));
		m_ContactlessTransLimit_NoCvm = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_CONTACTLESSCVMLIMIT));
		m_ContactlessCVMLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_TRANSACTIONRECOVERYLIMIT));
		m_TransactionRecoveryLimit = tlv == null ? 0 : Integer.parseInt(tlv.getHexValue());
		tlv = tlvs.find(new BerTag(TAG_DATAEXCHANGE));
		// Copied out as raw bytes with no further parsing, so whatever was set before build()
		// comes back byte for byte.
		m_DataExchange = tlv == null ? null : tlv.getBytesValue();
	}

	/**
	 * Flag setters only assign. The value reaches the blob at the next build().
	 */
	public void setM_ActiveCFLCheck(boolean value) {
		m_ActiveCFLCheck = value;
	}

	public void setM_Delayed_Authorization(boolean value) {
		m_Delayed_Authorization = value;
	}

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

	public void setM_Support_Online_PIN(boolean value) {
		m_Support_Online_PIN = value;
	}

	public void setM_Support_Signature(boolean value) {
		m_Support_Signature = value;
	}

	public void setM_Unable_Online(boolean value) {
		m_Unable_Online = value;
	}

	/**
	 * Any int is accepted here, and build() writes its decimal digits unchanged.
	 */
	public void setM_FloorLimit(int value) {
		m_FloorLimit = value;
	}

	public void setM_ContactlessFloorLimit(int value) {
		m_ContactlessFloorLimit = value;
	}

	public void setM_ContactlessTransLimit_NoCvm(int value) {
		m_ContactlessTransLimit_NoCvm = value;
	}

	public void setM_ContactlessCVMLimit(int value) {
		m_ContactlessCVMLimit = value;
	}

	public void setM_TransactionRecoveryLimit(int value) {
		m_TransactionRecoveryLimit = value;
	}

	/**
	 * The array is kept by reference, so later edits by the caller change the next build() output.
	 */
	public void setM_DataExchange(byte[] value) {
		m_DataExchange = value;
	}

	/**
	 * Getters return what the last setter or parser() call stored, or 0 if neither has set the
	 * field.
	 */
	public int getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public int getM_ContactlessTransLimit_NoCvm() {
		return m_ContactlessTransLimit_NoCvm;
	}
}

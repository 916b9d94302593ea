package com.bw.jni.message;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data of a finished contactless transaction: each tag of the kernel's record and its value, as hex text. */
public class KernelDataRecord {

	private final Map<String, String> values = new HashMap<String, String>();
	private OutcomeParameterSet outcome;

	public void setOutcomeParamRecord(OutcomeParameterSet outcome) {
		this.outcome = outcome;
	}

	/** Keeps the tags of the data record, then those of the discretionary data that the record does not hold. */
	public void setPiccDataRecord(byte[] dataRecord, byte[] discretionaryData) {
		if (discretionaryData != null) {
			put(new BerTlvParser().parse(discretionaryData).getList());
		}
		if (dataRecord != null) {
			put(new BerTlvParser().parse(dataRecord).getList());
		}
	}

	private void put(List<BerTlv> tlvs) {
		for (BerTlv tlv : tlvs) {
			if (tlv.isConstructed()) {
				put(tlv.getValues());
			} else {
				values.put(HexUtil.toHexString(tlv.getTag().bytes).toUpperCase(), tlv.getHexValue());
			}
		}
	}

	/** The value of the tag (hex text, any case), or null when the record has none. */
	public String getDataTlv(String tag) {
		return values.get(tag.toUpperCase());
	}
}

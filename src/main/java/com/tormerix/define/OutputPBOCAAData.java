/*
 * Records the outcome of the first GENERATE AC as Intent extras: the decision byte, card sequence
 * number, IC data, masked PAN, TC data and reversal data. Each is set by a chained setter.
 */
package com.tormerix.define;

import android.content.Intent;

/** What the card's first GENERATE AC gives for the online request: its decision, cryptogram, field 55 and the reversal data. */
public class OutputPBOCAAData extends BaseDecoration {

	public static final String AA_RESULT_FLAG = "AAResult";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	public static final String IC_DATA_FLAG = "ICData";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String TC_DATA_FLAG = "TCData";
	public static final String REVERSAL_DATA_FLAG = "reversalData";

	public OutputPBOCAAData(Intent intent) {
		super(intent);
	}

	/**
	 * Stored as a byte extra, so a reader must use getByteExtra with AA_RESULT_FLAG; reading it as
	 * an int returns the default value.
	 */
	public OutputPBOCAAData setAAResult(byte result) {
		intent.putExtra(AA_RESULT_FLAG, result);
		return this;
	}

	public OutputPBOCAAData setCardSeqNum(String seqNum) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, seqNum);
		return this;
	}

	public OutputPBOCAAData setICData(String icData) {
		intent.putExtra(IC_DATA_FLAG, icData);
		return this;
	}

	public OutputPBOCAAData setMaskedPAN(String maskedPan) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPan);
		return this;
	}

	public OutputPBOCAAData setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
		return this;
	}

	public OutputPBOCAAData setReversalData(String data) {
		intent.putExtra(REVERSAL_DATA_FLAG, data);
		return this;
	}
}

/*
 * Puts the final outcome of a card transaction onto the held Intent: an int result, the reversal,
 * TC and script data as text, and an electronic cash balance with its currency. Each setter
 * returns this.
 */
package com.tormerix.define;

import android.content.Intent;

/** The end of a card transaction: result, certificate, issuer script results, reversal field 55 and EC balance. */
public class OutputPBOCResult extends BaseDecoration {

	public static final String RESULT_FLAG = "result";
	public static final String REVERSAL_DATA_FLAG = "reversalData";
	public static final String TC_DATA_FLAG = "TCData";
	public static final String SCRIPT_DATA_FLAG = "scriptData";
	public static final String CURRENCY_FLAG = "currency";
	public static final String EC_BALANCE_FLAG = "ECBalance";

	public OutputPBOCResult(Intent intent) {
		super(intent);
	}

	public OutputPBOCResult setResult(int result) {
		intent.putExtra(RESULT_FLAG, result);
		return this;
	}

	public OutputPBOCResult setReversalData(String data) {
		intent.putExtra(REVERSAL_DATA_FLAG, data);
		return this;
	}

	public OutputPBOCResult setTCData(String data) {
		intent.putExtra(TC_DATA_FLAG, data);
		return this;
	}

	public OutputPBOCResult setScriptData(String data) {
		intent.putExtra(SCRIPT_DATA_FLAG, data);
		return this;
	}

	/**
	 * Currency and balance are written together; here the balance is text under "ECBalance", while
	 * OutputECBalance stores an int under "balance".
	 */
	public OutputPBOCResult setECBalance(String currency, String balance) {
		intent.putExtra(CURRENCY_FLAG, currency);
		intent.putExtra(EC_BALANCE_FLAG, balance);
		return this;
	}
}

package com.tormerix.define;

import android.content.Intent;

/** The electronic cash balance read from the card, with its currency code. */
public class OutputECBalance extends BaseDecoration {

	public static final String CURRENCY_FLAG = "currency";
	public static final String BALANCE_FLAG = "balance";

	public OutputECBalance(Intent intent) {
		super(intent);
	}

	public OutputECBalance setECBalance(String currency, int balance) {
		intent.putExtra(CURRENCY_FLAG, currency);
		intent.putExtra(BALANCE_FLAG, balance);
		return this;
	}
}

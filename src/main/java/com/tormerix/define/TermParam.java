package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

/** The terminal's merchant name (empty until one is set), merchant id and terminal id, kept across starts. */
public class TermParam {

	private static final String PREFERENCES = "term_param";

	private final SharedPreferences prefs;

	public TermParam(Context context) {
		prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getMerchantName() {
		return prefs.getString("merchantName", "");
	}

	public void setMerchantName(String merchantName) {
		prefs.edit().putString("merchantName", merchantName).apply();
	}

	public void setMerchantId(String merchantId) {
		prefs.edit().putString("merchantId", merchantId).apply();
	}

	public void setTermId(String termId) {
		prefs.edit().putString("termId", termId).apply();
	}
}

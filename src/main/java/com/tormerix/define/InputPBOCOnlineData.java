package com.tormerix.define;

import android.content.Intent;

/** The host's answer to an online request: response code (tag 8A), authorisation data (tag 91) and issuer scripts. */
public class InputPBOCOnlineData extends BaseDecoration {

	public static final String RESPONSE_CODE_FLAG = "responseCode";
	public static final String AUTH_CODE_FLAG = "authCode";
	public static final String IC_DATA_FLAG = "ICData";

	public InputPBOCOnlineData() {
		super(new Intent());
	}

	public InputPBOCOnlineData(Intent intent) {
		super(intent);
	}

	public String getResponseCode() {
		return intent.getStringExtra(RESPONSE_CODE_FLAG);
	}

	public InputPBOCOnlineData setResponseCode(String code) {
		intent.putExtra(RESPONSE_CODE_FLAG, code);
		return this;
	}

	public String getAuthCode() {
		return intent.getStringExtra(AUTH_CODE_FLAG);
	}

	public String getICData() {
		return intent.getStringExtra(IC_DATA_FLAG);
	}
}

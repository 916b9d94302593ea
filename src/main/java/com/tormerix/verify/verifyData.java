package com.tormerix.verify;

/** What the usage record of the running transaction holds: the app, the SDK, the amount, time and card. */
public class verifyData {

	public String amt;
	public String time;
	public String cardNo;
	public String cardType;
	public String apVersion;
	public String appName;
	public String appPackageName;
	public String appVersion;
	public String sdkVersion;

	/** Clears the transaction's part (amount, time and card); the app and SDK stay. */
	public void Clear() {
		amt = null;
		time = null;
		cardNo = null;
		cardType = null;
	}

	/** The record as one line of name=value pairs, the form handed to the verify hooks. */
	public String toDString() {
		return "amt=" + amt + ";time=" + time + ";cardNo=" + cardNo + ";cardType=" + cardType
				+ ";apVersion=" + apVersion + ";appName=" + appName + ";appPackageName=" + appPackageName
				+ ";appVersion=" + appVersion + ";sdkVersion=" + sdkVersion;
	}

	@Override
	public String toString() {
		return toDString();
	}
}

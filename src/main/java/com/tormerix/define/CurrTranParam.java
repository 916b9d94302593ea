/*
 * A plain holder for the values of the current card transaction: amounts as text, card number,
 * sequence number, response codes, IC and qPBOC results, the issuer script, and flags for
 * electronic cash, forced online and transfer. Every field starts at its Java default, because the
 * constructor ignores its context, and callers reach the fields only through the accessors.
 */
package com.tormerix.define;

import android.content.Context;

/** The state of the card transaction under way, shared by the card flows through GlobalTransData. */
public class CurrTranParam {

	/**
	 * Amounts are held as the text given; nothing here checks or formats them.
	 */
	private String amt;
	private String otherAmt;
	private int type;
	private String cardNumber;
	private String cardSeqNo;
	private String creditCode;
	private String f39RetCode;
	private String icResult;
	private int icResultRsp;
	/**
	 * The array is stored and returned by reference, so a caller that changes it also changes the
	 * transaction's copy.
	 */
	private byte[] issuerScript;
	private int qpbocRet;
	private int qpbocStep;
	private int readcount;
	private boolean bEcBusiness;
	private boolean bForceOnline;
	private boolean bNeedAmt;
	private boolean bSupportEc;
	private boolean bTransfer;
	private ConstParam media;
	private InputPBOCInitData cardDevice;

	/**
	 * The context is not kept, so an instance holds no Android state.
	 */
	public CurrTranParam(Context context) {
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public String getOtherAmt() {
		return otherAmt;
	}

	public void setOtherAmt(String otherAmt) {
		this.otherAmt = otherAmt;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCardSeqNo(String cardSeqNo) {
		this.cardSeqNo = cardSeqNo;
	}

	public String getCreditCode() {
		return creditCode;
	}

	public void setCreditCode(String creditCode) {
		this.creditCode = creditCode;
	}

	public String getF39RetCode() {
		return f39RetCode;
	}

	public void setF39RetCode(String f39RetCode) {
		this.f39RetCode = f39RetCode;
	}

	public String getIcResult() {
		return icResult;
	}

	public void setIcResult(String icResult) {
		this.icResult = icResult;
	}

	public int getIcResultRsp() {
		return icResultRsp;
	}

	public void setIcResultRsp(int icResultRsp) {
		this.icResultRsp = icResultRsp;
	}

	public byte[] getIssuerScript() {
		return issuerScript;
	}

	public void setIssuerScript(byte[] issuerScript) {
		this.issuerScript = issuerScript;
	}

	public int getQpbocRet() {
		return qpbocRet;
	}

	public void setQpbocRet(int qpbocRet) {
		this.qpbocRet = qpbocRet;
	}

	public int getQpbocStep() {
		return qpbocStep;
	}

	public void setQpbocStep(int qpbocStep) {
		this.qpbocStep = qpbocStep;
	}

	/**
	 * readcount, bNeedAmt and bTransfer have no setter in this class, so their getters always
	 * return 0 or false; cardSeqNo and media can be set but have no getter.
	 */
	public int getReadcount() {
		return readcount;
	}

	public boolean isbEcBusiness() {
		return bEcBusiness;
	}

	public void setbEcBusiness(boolean bEcBusiness) {
		this.bEcBusiness = bEcBusiness;
	}

	public boolean isbForceOnline() {
		return bForceOnline;
	}

	public void setbForceOnline(boolean bForceOnline) {
		this.bForceOnline = bForceOnline;
	}

	public boolean isbNeedAmt() {
		return bNeedAmt;
	}

	public boolean isbSupportEc() {
		return bSupportEc;
	}

	public void setbSupportEc(boolean bSupportEc) {
		this.bSupportEc = bSupportEc;
	}

	public boolean isbTransfer() {
		return bTransfer;
	}

	public void setMedia(ConstParam media) {
		this.media = media;
	}

	public InputPBOCInitData getCardDevice() {
		return cardDevice;
	}

	public void setCardDevice(InputPBOCInitData cardDevice) {
		this.cardDevice = cardDevice;
	}
}

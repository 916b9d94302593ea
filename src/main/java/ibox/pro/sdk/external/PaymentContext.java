/*
 * Holds the caller's settings for one payment as plain fields: amount, currency, method, receipt
 * contacts, product data and JSON extra data. A few setters keep related fields consistent.
 * setAmount and setCurrency round the amounts down to the currency's getE() digits, and setMethod
 * clears the NFC flag and linked-card id when the new method does not use them. The extra data is
 * stored as JSON text: getAuxData parses it again on each call, and putPurchase rewrites it.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentContext implements Serializable {

	private static final long serialVersionUID = 9220617834335120648L;

	private double amount;
	private double amountCashGot;
	private PaymentController.Currency currency;
	private String description;
	private String transactionID;
	private byte[] image;
	private String paymentProductCode;
	private HashMap<String, byte[]> paymentProductImageData;
	private HashMap<String, String> paymentProductTextData;
	/**
	 * Starts as CARD, and reset restores CARD rather than null, so a fresh or reset context is a
	 * card payment.
	 */
	protected PaymentController.PaymentMethod method = PaymentController.PaymentMethod.CARD;
	private boolean nfcOnly;
	private String acquirerCode;
	private String receiptEmail;
	private String receiptPhone;
	private Integer linkedCardID;
	private String auxData;
	private String extID;
	private int ern;
	private boolean suppressSignatureWaiting;

	/**
	 * Returns every field to its initial value, including CARD as the method, so one instance can
	 * be reused for the next payment.
	 */
	public void reset() {
		amount = 0;
		amountCashGot = 0;
		currency = null;
		description = null;
		transactionID = null;
		image = null;
		method = PaymentController.PaymentMethod.CARD;
		nfcOnly = false;
		linkedCardID = null;
		acquirerCode = null;
		receiptEmail = null;
		receiptPhone = null;
		paymentProductCode = null;
		paymentProductTextData = null;
		paymentProductImageData = null;
		auxData = null;
		extID = null;
		ern = 0;
		suppressSignatureWaiting = false;
	}

	/**
	 * Rounds both amounts toward zero to getE() digits after the point via BigDecimal, e.g. 10.129
	 * with getE() of 2 becomes 10.12 and -1.239 becomes -1.23. Nothing happens while currency is
	 * null.
	 */
	private void trimAmountToCurrencyE() {
		if (currency != null) {
			amount = BigDecimal.valueOf(amount).setScale(
					currency.getE(), BigDecimal.ROUND_DOWN)
					.doubleValue();
			amountCashGot = BigDecimal.valueOf(amountCashGot).setScale(
					currency.getE(), BigDecimal.ROUND_DOWN)
					.doubleValue();
		}
	}

	/**
	 * Rounds only when a currency is already set, so the order setCurrency then setAmount gives
	 * the same result as setAmount then setCurrency.
	 */
	public void setAmount(double amount) {
		this.amount = amount;
		if (currency != null) {
			trimAmountToCurrencyE();
		}
	}

	public double getAmount() {
		return amount;
	}
	
	public double getAmountCashGot()
	{
		return amountCashGot;
	}
	
	/**
	 * Unlike setAmount, this does not round; the cash amount is rounded only by a later setAmount
	 * or setCurrency call made while a currency is set.
	 */
	public PaymentContext setAmountCashGot(double amountCashGot)
	{
		this.amountCashGot = amountCashGot;
		return this;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public byte[] getImage() {
		return image;
	}

	public void setPaymentProductCode(String paymentProductCode) {
		this.paymentProductCode = paymentProductCode;
	}

	public String getPaymentProductCode() {
		return paymentProductCode;
	}

	public void setPaymentProductImageData(
			HashMap<String, byte[]> paymentProductImageData) {
		this.paymentProductImageData = paymentProductImageData;
	}

	public HashMap<String, byte[]> getPaymentProductImageData() {
		return paymentProductImageData;
	}

	public void setPaymentProductTextData(
			HashMap<String, String> paymentProductTextData) {
		this.paymentProductTextData = paymentProductTextData;
	}

	public HashMap<String, String> getPaymentProductTextData() {
		return paymentProductTextData;
	}

	public PaymentController.Currency getCurrency() {
		return currency;
	}

	public void setCurrency(PaymentController.Currency currency) {
		this.currency = currency;
		if (currency != null) {
			trimAmountToCurrencyE();
		}
	}

	public final PaymentController.PaymentMethod getMethod() {
		return method;
	}

	/**
	 * Any method other than CARD clears nfcOnly, and any method other than LINKED_CARD clears
	 * linkedCardID. A null method clears both.
	 */
	public PaymentContext setMethod(PaymentController.PaymentMethod method) {
		this.method = method;
		if (method != PaymentController.PaymentMethod.CARD) {
			nfcOnly = false;
		}
		if (method != PaymentController.PaymentMethod.LINKED_CARD) {
			linkedCardID = null;
		}
		return this;
	}

	/**
	 * true switches to CASH; false resets the method to null only if it is currently CASH,
	 * otherwise it changes nothing.
	 */
	@Deprecated
	public final void setCash(boolean value) {
		if (value) {
			setMethod(PaymentController.PaymentMethod.CASH);
		} else if (this.method == PaymentController.PaymentMethod.CASH) {
			setMethod(null);
		}
	}

	@Deprecated
	public final PaymentContext setCredit(boolean value) {
		if (value) {
			setMethod(PaymentController.PaymentMethod.CREDIT);
		} else if (this.method == PaymentController.PaymentMethod.CREDIT) {
			setMethod(null);
		}
		return this;
	}

	@Deprecated
	public final boolean isCash() {
		return method == PaymentController.PaymentMethod.CASH;
	}

	@Deprecated
	public final boolean isCredit() {
		return method == PaymentController.PaymentMethod.CREDIT;
	}

	/**
	 * Sets the flag before calling setMethod(CARD); setMethod keeps nfcOnly when the method is
	 * CARD, so the flag survives. false leaves the method unchanged.
	 */
	public void setNFC(boolean value) {
		nfcOnly = value;
		if (nfcOnly) {
			setMethod(PaymentController.PaymentMethod.CARD);
		}
	}

	public boolean getNFC() {
		return nfcOnly;
	}

	/**
	 * Stores only the JSON text, so later changes to the passed object are not seen by this
	 * context.
	 */
	public void setAuxData(JSONObject auxData) {
		this.auxData = (auxData == null ? null : auxData.toString());
	}

	/**
	 * Builds a new JSONObject on every call, so edits to the returned object are lost unless
	 * passed back through setAuxData. Blank or unparsable text yields null.
	 */
	public JSONObject getAuxData() {
		if (auxData != null && auxData.trim().length() > 0) {
			try {
				return new JSONObject(auxData);
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public String getAcquirerCode() {
		return acquirerCode;
	}

	public void setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
	}

	public String getReceiptEmail() {
		return receiptEmail;
	}

	public void setReceiptEmail(String receiptEmail) {
		this.receiptEmail = receiptEmail;
	}

	public String getReceiptPhone() {
		return receiptPhone;
	}

	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}

	/**
	 * The id is stored before setMethod(LINKED_CARD), which keeps it because the method matches. A
	 * null id leaves the current method as it is.
	 */
	public void setLinkedCardID(Integer linkedCardID) {
		this.linkedCardID = linkedCardID;
		if (linkedCardID != null) {
			setMethod(PaymentController.PaymentMethod.LINKED_CARD);
		}

	}

	public Integer getLinkedCardID() {
		return linkedCardID;
	}

	public void setExtID(String extID) {
		this.extID = extID;
	}

	public String getExtID() {
		return extID;
	}

	public int getErn() {
		return ern;
	}

	public void setErn(int ern) {
		this.ern = ern;
	}

	/**
	 * Appends the purchase's JSON to the "Purchases" array in the extra data and writes the whole
	 * object back as text.
	 */
	public boolean putPurchase(Purchase purchase) {
		try {
			JSONObject jAux = null;
			if (auxData != null && auxData.trim().length() > 0) {
				try {
					jAux = new JSONObject(auxData);
				} catch (JSONException e) {
				}
			}
			// When the stored text is blank or unparsable, a new empty object is used, and saving
			// it replaces the old text. For example, "abc" becomes {"Purchases":[…]}.
			if (jAux == null) {
				jAux = new JSONObject();
			}

			if (!jAux.has("Purchases")
					|| jAux.getJSONArray("Purchases") == null) {
				JSONArray purchases = new JSONArray();
				jAux.put("Purchases", purchases);
			}

			JSONArray purchasesArray = jAux.getJSONArray("Purchases");
			if (purchasesArray != null) {
				purchasesArray.put(purchase.getJSON());
				auxData = jAux.toString();
				return true;
			}
		} catch (JSONException e) {
		}
		return false;
	}

	public boolean isSuppressSignatureWaiting() {
		return suppressSignatureWaiting;
	}

	public PaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
		this.suppressSignatureWaiting = suppressSignatureWaiting;
		return this;
	}
}

/*
 * Holds the parameters for a reverse operation on an earlier transaction: transaction ID, action,
 * amount, currency, receipt contacts, external IDs, flags and free-form auxiliary JSON. Callers
 * fill it through setters, two of which return the context so calls can be chained. The auxiliary
 * JSON is kept as text; getAuxData parses that text again on each call, and putPurchase rewrites
 * it by adding purchase entries. reset puts every field back to the state a new instance starts
 * in.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReversePaymentContext implements Serializable {
	private static final long serialVersionUID = 6746292902829588822L;
	private String transactionID;
	private String receiptEmail;
	private String receiptPhone;
	private ReverseAction action;
	private Double returnAmount;
	private Currency currency;
	/**
	 * Kept as JSON text, not as an object, so every read yields a fresh parsed copy and changes to
	 * that copy only take effect once passed back through setAuxData.
	 */
	private String auxData;
	private String extID;
	private int ern;
	private boolean suppressSignatureWaiting;
	private String acquirerCode;
	private boolean nfcOnly;

	/**
	 * Clears to the same values a no-argument constructor leaves: null references, 0 for ern, and
	 * false for both flags.
	 */
	public void reset() {
		transactionID = null;
		receiptEmail = null;
		receiptPhone = null;
		action = null;
		returnAmount = null;
		currency = null;
		auxData = null;
		extID =  null;
		ern = 0;
		suppressSignatureWaiting = false;
		acquirerCode = null;
		nfcOnly = false;
	}
	
	public ReversePaymentContext() {		
	}
	
	public ReversePaymentContext(ReversePaymentContext other) {
		setTransactionID(other.getTransactionID());
		setAction(other.getAction());
		setCurrency(other.getCurrency());
		setReturnAmount(other.getReturnAmount());
		// getAuxData returns a parsed object, so this calls the JSONObject setter; source text
		// that does not parse arrives in the copy as null.
		setAuxData(other.getAuxData());
		setReceiptEmail(other.getReceiptEmail());
		setReceiptPhone(other.getReceiptPhone());
		setExtID(other.getExtID());
		setErn(other.getErn());
		setSuppressSignatureWaiting(other.isSuppressSignatureWaiting());
		setAcquirerCode(other.getAcquirerCode());
	}
	
	public void setTransactionID(String transactionID){
		this.transactionID = transactionID;
	}
	
	public String getTransactionID() {
		return this.transactionID;
	}
	
	public void setAction(ReverseAction action){
		this.action = action;
	}
	
	public ReverseAction getAction(){
		return this.action;
	}
	
	public Currency getCurrency() {
		return currency;
	}
	
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
	
	public Double getReturnAmount() {
		return returnAmount;
	}
	
	public void setReturnAmount(Double returnAmount) {
		this.returnAmount = returnAmount;
	}
	
	private void setAuxData(String auxData) {
		this.auxData = auxData;
	}
	
	public void setAuxData(JSONObject auxData) {
		this.auxData = auxData == null ? null : auxData.toString();
	}
	
	/**
	 * Returns null for null, blank or unparsable text rather than throwing, so callers must check
	 * for null.
	 */
	public JSONObject getAuxData() {
		JSONObject json = null;
		if (this.auxData!=null && this.auxData.trim().length()>0) try {
			json = new JSONObject(this.auxData);
		} catch (JSONException e) {
		}
		return json;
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
	
	public String getExtID() {
		return extID;
	}
	
	public void setExtID(String extID) {
		this.extID = extID;
	}
	
	public int getErn() {
		return ern;
	}
	
	public void setErn(int ern) {
		this.ern = ern;
	}
	
	public boolean isSuppressSignatureWaiting() {
		return suppressSignatureWaiting;
	}
	
	/**
	 * Returns this so it can be chained with setAcquirerCode.
	 */
	public ReversePaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
		this.suppressSignatureWaiting = suppressSignatureWaiting;
		return this;
	}
	
	/**
	 * Appends the purchase's JSON to a "Purchases" array inside the auxiliary data, creating the
	 * object and array as needed; for example, auxData "{}" becomes {"Purchases":[<purchase>]}.
	 * Returns false if a JSON step throws, such as when "Purchases" exists but is not an array.
	 */
	public boolean putPurchase(Purchase purchase) { 
		boolean result = false;
		
		try {
			JSONObject jAux = null;
			if (this.auxData!=null && this.auxData.trim().length()>0) try {
				jAux = new JSONObject(this.auxData);
			} catch (JSONException e) {
			}
			// Blank or unparsable text is replaced by an empty object, so such text is lost once
			// the purchase is added.
			if (jAux==null)
				jAux = new JSONObject();

			
			if (!jAux.has("Purchases") || jAux.getJSONArray("Purchases") == null) {
				JSONArray purchases = new JSONArray();
				jAux.put("Purchases", purchases);
			}
			final JSONArray purchasesArray = jAux.getJSONArray("Purchases");			
			if (purchasesArray != null) {
				 purchasesArray.put(purchase.getJSON());
				 // auxData is rewritten only after the append succeeds, so a failure leaves the
				 // previous text in place.
				 this.auxData = jAux.toString();
				 result = true;
			}
		} catch (JSONException e) {
			result = false;
		}

		return result;
	}
	
	public String getAcquirerCode() {
		return acquirerCode;
	}
	
	public ReversePaymentContext setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
		return this;
	}
	
	public void setNFC(boolean value) {
		this.nfcOnly = value;
	}
	
	public boolean getNFC() {
		return this.nfcOnly;
	}
}

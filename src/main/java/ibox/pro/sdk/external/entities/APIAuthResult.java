/*
 * Auth API result that exposes the account object and finds a tax ID, taking it first from the
 * account and otherwise from the response's "Client" object.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APIAuthResult extends APIResult {

	public APIAuthResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Returns null when the "Account" object is missing or cannot be built.
	 */
	public Account getAccount() {
		Account account = null;
		try {
			account = new Account(getJSON().getJSONObject(Consts.Account));
		} catch (Exception e) {
		}
		return account;
	}

	/**
	 * Account.getTaxID yields "" for a missing value, so a blank account tax ID falls through to
	 * the Client lookup; a missing "Client" object makes getJSONObject throw, and the result is
	 * "".
	 */
	public String getTaxID() {
		String taxID = "";
		try {
			Account account = getAccount();
			if (account!=null)
				taxID = account.getTaxID();
			
			if (taxID == null || taxID.trim().length()==0){
				JSONObject client = getJSON().getJSONObject("Client");
				if (client != null && client.has(Consts.ClientTaxID) && !client.isNull(Consts.ClientTaxID))
					taxID = client.getString(Consts.ClientTaxID);
			}
		} catch (Exception e) {
			taxID = "";
		}
		return taxID;
	}
	
	private static class Consts {
		private static final String Transactions = "Transactions";
		private static final String Account = "Account";
		private static final String ClientTaxID = "TaxID";
	}
}

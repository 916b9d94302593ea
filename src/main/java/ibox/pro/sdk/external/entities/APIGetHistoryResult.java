/*
 * History API result that turns the "Transactions" and "InProcess" arrays into TransactionItem
 * lists. Each list is built on first request and cached in its field. A failed or absent list
 * leaves the field null, so the next call tries the build again.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIGetHistoryResult extends APIResult {
	private static final long serialVersionUID = -1427421327349167049L;
	private ArrayList<TransactionItem> mTransactions;
	private ArrayList<TransactionItem> mInProcess;

	public APIGetHistoryResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Returns null when "Transactions" is absent or JSON null, or when any element fails to parse;
	 * a single bad element discards the whole list.
	 */
	public ArrayList<TransactionItem> getTransactions() {
		if (mTransactions == null) {
			if (getJSON().has(Consts.Transactions)
					&& !getJSON().isNull(Consts.Transactions)) {
				try {
					JSONArray transactionsJson = getJSON().getJSONArray(
							Consts.Transactions);
					mTransactions = new ArrayList<TransactionItem>(
							transactionsJson.length());
					for (int i = 0; i < transactionsJson.length(); i++) {
						mTransactions.add(new TransactionItem(transactionsJson
								.getJSONObject(i)));
					}
				} catch (Exception e) {
					mTransactions = null;
				}
			}
		}
		return mTransactions;
	}

	/**
	 * Does no presence check: a missing "InProcess" key makes getJSONArray throw, and the method
	 * returns null the same way it does for a bad element.
	 */
	public ArrayList<TransactionItem> getInProcessTransactions() {
		if(mInProcess == null) {
			try {
				JSONArray transactionsJson = getJSON().getJSONArray(
						Consts.InProcess);
				mInProcess = new ArrayList<TransactionItem>(
						transactionsJson.length());
				for (int i = 0; i < transactionsJson.length(); i++) {
					mInProcess.add(new TransactionItem(transactionsJson.getJSONObject(i)));
				}
			} catch (Exception e) {
				mInProcess = null;
			}
		}
		return mInProcess;
	}

	private static class Consts {
		private static final String Transactions = "Transactions";
		private static final String InProcess = "InProcess";
	}
}

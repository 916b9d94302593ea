/*
 * Payment-status API result that turns the nested "Transaction" object into a TransactionItem the
 * first time it succeeds. If that fails, it returns null and the cache stays empty, so the next
 * call tries again.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APITryGetPaymentStatusResult extends APIResult {
    private final static String Transaction = "Transaction";
    private TransactionItem mTransaction = null;

    public APITryGetPaymentStatusResult(JSONObject json) throws JSONException {
        super(json);
    }

    public TransactionItem getTransaction() {
        TransactionItem t = null;
        try {
            if (mTransaction == null) {
                mTransaction = new TransactionItem(getJSON().getJSONObject(Transaction));
            }
            t = mTransaction;
        } catch (Exception e) {
        }
        return t;
    }
}

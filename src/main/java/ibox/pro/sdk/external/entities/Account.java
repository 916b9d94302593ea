/*
 * Account data from the auth response: plain string getters default to "", and the account's
 * payment options and linked cards are parsed lazily and cached in fields. getAcquirersByMethods
 * builds on getPaymentOptions, grouping each option's acquirer code and name under the
 * PaymentMethod mapped from its input type. A failed build leaves its cache null, so later calls
 * try again.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends AbstractEntity {

	/**
	 * Cache: payment method to a map from acquirer code to acquirer name.
	 */
	private HashMap<PaymentMethod, Map<String, String>> acquirersByMethods;  
	private ArrayList<LinkedCard> mLinkedCards;
	private static class Consts {
		private static final String Name = "Name";
		private static final String Email = "Email";

        private static final String ID = "ID";
        private static final String SingleStepAuth = "SingleStepAuthMode";

		private static final String BranchName = "BranchName";
		private static final String BranchPhone = "BranchPhone";
		private static final String BranchAddress = "BranchAdress";

		private static final String ClientName = "ClientName";
		private static final String ClientLegalName = "ClientLegalName";
		private static final String ClientPhone = "ClientPhone";
		private static final String ClientLegalAddress = "AdressDeJure";
		private static final String ClientRealAddress = "AdressDeFacto";
		private static final String TerminalName = "TerminalName";
		private static final String TaxID = "TaxID";
		private static final String BankName = "BankName";

		private static final String ClientWeb = "ClientWeb";

		private static final String PaymentOptions = "PaymentOptions";
		private static final String LinkedCards = "LinkedCards";

	}

	/**
	 * Uses "" as the default, so none of the string getters below returns null.
	 */
	private String getString(String fieldName) {
		return super.getString(fieldName, ""); 
	}
	
	public String getName() {
		return getString(Consts.Name);
	}

	public String getEmail() {
		return getString(Consts.Email);
	}

	public String getBranchName() {
		return getString(Consts.BranchName);
	}

	public String getBranchPhone() {
		return getString(Consts.BranchPhone);
	}

    public String getBranchAddress() {
        return getString(Consts.BranchAddress);
    }

	public String getClientName() {
		return getString(Consts.ClientName);
	}

	public String getClientLegalName() {
		return getString(Consts.ClientLegalName);
	}

	public String getClientLegalAddress() {
		return getString(Consts.ClientLegalAddress);
	}

	public String getClientRealAddress() {
		return getString(Consts.ClientRealAddress);
	}

	public String getClientPhone() {
		return getString(Consts.ClientPhone);
	}

	public String getClientWeb() {
		return getString(Consts.ClientWeb);
	}

	public String getBankName() {
		return getString(Consts.BankName);
	}

	public String getTerminalName() {
		return getString(Consts.TerminalName);
	}

	public String getTaxID() {
		return getString(Consts.TaxID);
	}

    /**
     * Defaults to false when the field is missing, null or not a boolean.
     */
    public boolean getSingleStepAuth() {
        boolean result = false;
        try {
            if (getJSON().has(Consts.SingleStepAuth) && !getJSON().isNull(Consts.SingleStepAuth))
                result = getJSON().getBoolean(Consts.SingleStepAuth);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Defaults to 0 when "ID" is missing or not an integer.
     */
    public int getID() {
        int result = 0;
        try {
            result = getJSON().getInt(Consts.ID);
        } catch (Exception e) {
        }
        return result;
    }

	public Account(JSONObject json) {
		super(json);
	}
	
	public HashMap<PaymentMethod, Map<String, String>> getAcquirersByMethods() {
		// getPaymentOptions must run first: the loop reads the paymentOptions field it fills. When
		// the account has no options, nothing is built and null is returned.
		if (this.acquirersByMethods==null && this.getPaymentOptions() != null) {
			try {
				this.acquirersByMethods = new HashMap<PaymentMethod, Map<String, String>>();
				// FromInputType is not accessible from here, so it is called through reflection
				final Method fromIOType = PaymentMethod.class.getDeclaredMethod("FromInputType", PaymentInputType.class); 
				fromIOType.setAccessible(true);
				// Options without an input type are skipped, and so are those whose type maps to a
				// null method.
				for (final PaymentOption option: this.paymentOptions) {
					if (option.getInputType() != null) {
						final PaymentMethod meth = (PaymentMethod) fromIOType.invoke(null, option.getInputType()); 
						// Options that share a method go into one inner map; a repeated acquirer
						// code replaces the earlier name.
						if (this.acquirersByMethods.containsKey(meth)) {
							this.acquirersByMethods.get(meth).put(option.getCode(), option.getAcquirerName());
						} else {
							if (meth!=null) {
								final HashMap<String, String> methodOptions = new HashMap<String, String>();
								methodOptions.put(option.getCode(), option.getAcquirerName());
								this.acquirersByMethods.put(meth, methodOptions);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reset to null so a partly filled map is never returned, and the next call starts
				// over.
				this.acquirersByMethods = null;
			}
		}
		return this.acquirersByMethods;
	}

	private List<PaymentOption> paymentOptions;
	
	/**
	 * Returns null when "PaymentOptions" is absent or JSON null; only JSONException is caught, and
	 * it also resets the list to null.
	 */
	public List<PaymentOption> getPaymentOptions() {
		if (this.paymentOptions==null) try {
			if (getJSON().has(Consts.PaymentOptions) && !getJSON().isNull(Consts.PaymentOptions)) {
				final JSONArray options = getJSON().getJSONArray(Consts.PaymentOptions);
				this.paymentOptions = new ArrayList<PaymentOption>(options.length());
				for (int jj = 0; jj < options.length(); jj++)
					this.paymentOptions.add(new PaymentOption(options.getJSONObject(jj)));
			}
		} catch (JSONException e) {
			this.paymentOptions=null;
		}
		return this.paymentOptions;
	}

	/**
	 * A missing array or any bad element yields null and is tried again on the next call.
	 */
	public ArrayList<LinkedCard> getLinkedCards(){
		if (mLinkedCards == null) {
			try {
				JSONArray jsonArray = getJSON().getJSONArray(Consts.LinkedCards);
				mLinkedCards = new ArrayList<LinkedCard>(jsonArray.length());
				for (int i=0; i < jsonArray.length(); i++) {
					mLinkedCards.add(new LinkedCard(jsonArray.getJSONObject(i)));
				}
			} catch (Exception e) {
				mLinkedCards = null;
			}
		}
		return mLinkedCards;
	}
	
	/**
	 * One payment option entry: an input type, an acquirer code and an acquirer name, each null
	 * when missing.
	 */
	public static class PaymentOption extends AbstractEntity {
		private static class Consts {
			private static final String Id = "Id";
			private static final String Code = "AcquirerCode";
			private static final String AcquirerName = "AcquirerName";
		}
		private static final long serialVersionUID = -683619597083571834L;
		public PaymentOption(JSONObject json) {
			super(json);
		}
		
		/**
		 * "Id" is an integer passed to PaymentInputType.fromValue; a missing field or any
		 * exception gives null.
		 */
		public PaymentInputType getInputType() {
			PaymentInputType value = null;
			try {
				if (getJSON().has(Consts.Id) && !getJSON().isNull(Consts.Id)) {
					value = PaymentInputType.fromValue(getJSON().getInt(Consts.Id));
				}
			} catch (Exception e) {
			}
			return value;
		}
		
		public String getCode() {
			String value = null;
			try {
				if (getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code)) {
					value = getJSON().getString(Consts.Code);
				}
			} catch (JSONException e) {
			}
			return value;
		}
		
		public String getAcquirerName() {
			String value = null;
			try {
				if (getJSON().has(Consts.AcquirerName) && !getJSON().isNull(Consts.AcquirerName)) {
					value = getJSON().getString(Consts.AcquirerName);
				}
			} catch (JSONException e) {
			}
			return value;
		}
		
	}

}

/*
 * Base for API responses: the constructor unwraps the "Result" object, and that object becomes the
 * entity's JSON. Status comes from its "Error" object, where code 0 means success.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity{
	
	private static final long serialVersionUID = -771842661237716091L;
	private static String MSG_SERVER_ERROR = "Connection error";

	public APIResult(JSONObject json) throws JSONException {
		// Throws JSONException when "Result" is absent, so no instance exists without it.
		super(json.getJSONObject(Consts.Result));
	}

	/**
	 * Returns -1 when "Error" or its "Code" is missing or not an integer.
	 */
	public int getErrorCode() {
		int result = -1;
		try {
			result = getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Returns "" for code 0 or a null message. If "Error" is missing, the code is -1 and reading
	 * the message throws, so the result is "Connection error"; a positive code such as 5 would be
	 * appended as " (5)".
	 */
	public String getErrorMessage() {
		String errMsg="";
		try {
			if (getErrorCode() != 0 && !getJSON().getJSONObject(Consts.ErrorEntity).isNull(Consts.ErrorMsg)) {
				errMsg = getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
			} 
		} catch (Exception e) {
			errMsg = MSG_SERVER_ERROR + (getErrorCode() > 0 ? " (" + getErrorCode() + ")" : "");
		}
		return errMsg;
	}
	
	public boolean isValid() {
		return getErrorCode() == 0;
	}

	private static class Consts {
        private static final String Result = "Result";
		private static final String ErrorEntity = "Error";
		private static final String ErrorCode = "Code";
		private static final String ErrorMsg = "Message";
	}
}

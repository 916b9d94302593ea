/*
 * Linked-cards API result that turns the "LinkedCards" array into LinkedCard objects once and
 * caches the list.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIReadLinkedCardsResult extends APIResult {

	private ArrayList<LinkedCard> mLinkedCards;
	public APIReadLinkedCardsResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * A missing array or any bad element yields null, and the cache stays empty so the next call
	 * tries again.
	 */
	public ArrayList<LinkedCard> getLinkedCards() {
		if (mLinkedCards==null) try {
			JSONArray jsonArray = getJSON().getJSONArray(Consts.LinkedCards);
			mLinkedCards = new ArrayList<LinkedCard>(jsonArray.length());
			for(int i=0; i<jsonArray.length(); i++){
				mLinkedCards.add(new LinkedCard(jsonArray.getJSONObject(i)));
			}
		} catch (Exception e) {
			mLinkedCards=null;
		}			
		return mLinkedCards;
	}
	
	private static class Consts {
        private static final String LinkedCards = "LinkedCards";
	}
}

/*
 * A linked card built from JSON. Card details (PAN ending, masked PAN, BIN) come from a nested
 * "Card" object when one can be built, and otherwise from same-named top-level fields. State is
 * read as an enum index and status as a mapped code. Numeric and boolean getters fall back to 0,
 * false or DISABLED instead of throwing.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.entities.TransactionItem.Card;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedCard extends AbstractEntity {

	private Card mCard;

	public LinkedCard(JSONObject json) {
		super(json);
	}

	/**
	 * Builds a new Card from "Card" on every call and overwrites mCard; a missing or bad object
	 * leaves it null.
	 */
	private Card getCard(){
		try {
			mCard = new Card(getJSON().getJSONObject("Card"));
		} catch (Exception e) {
			mCard = null;
		}
		return mCard;
	}

	public int getID(){
		int id = 0;
		try {
			id = getJSON().getInt(Consts.ID);
		} catch (JSONException e) {
		}
		return id;
	}

	/**
	 * "State" is used as an index into State: 0 gives DISABLED and 1 gives ENABLED; a missing
	 * value or an index such as 2 gives DISABLED.
	 */
	public State getState(){
		State state;
		try {
			state = State.values()[getJSON().getInt(Consts.State)];
		} catch (Exception e) {
			state = State.DISABLED;
		}
		return state;
	}

	public boolean isDeleted(){
		boolean deleted = false;
		try {
			deleted = getJSON().getBoolean(Consts.Deleted);
		} catch (JSONException e) {
		}
		return deleted;
	}

	/**
	 * A blank or missing alias is replaced by a mask built from the PAN ending; for example,
	 * PANEnding "1234" gives "**** 1234", and no ending at all gives "**** ".
	 */
	public String getAlias(){

		String alias = "";
		try {
			if (getJSON().has(Consts.Alias)
					&& !getJSON().isNull(Consts.Alias)
					&& getJSON().getString(Consts.Alias).trim().length() != 0) {
				alias = getJSON().getString(Consts.Alias);
			} else {
				alias = "**** " + getPANEnding();
			}
		} catch (JSONException e) {
		}
		return alias;
	}

	/**
	 * Calls getCard twice on the Card path, which parses the nested object both times.
	 */
	public String getPANEnding(){
		String panEnding;
		if (getCard() == null){
			panEnding = "";
			try {
				if (getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding))
					panEnding = getJSON().getString(Consts.PANEnding);
			} catch (JSONException e) {
			}
		} else {
			panEnding = getCard().getPanEnding();
		}
		return panEnding;
	}

	public String getPanMasked(){
		String mPanMasked = "";
		if (getCard() == null){
			try {
				if (getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked)) {
					mPanMasked = getJSON().getString(Consts.PANMasked);
				}
			} catch (Exception e) {}
		} else {
			mPanMasked = getCard().getPanMasked();
		}
		return mPanMasked;
	}
	/**
	 * Defaults to 0.0 when "Balance" is missing or not numeric.
	 */
	public double getBalance(){
		double balance = 0.0;
		try {
			balance = getJSON().getDouble(Consts.Balance);
		} catch (Exception e) {}
		return balance;
	}

	public String getBin(){
		String bin = "";
		if (getCard() == null){
			try {
				if (getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN)) {
					bin = getJSON().getString(Consts.BIN);
				}
			} catch (Exception e) {
			}
		} else {
			bin = getCard().getBin();
		}
		return bin;
	}

	/**
	 * Returns null when "Status" is missing, not an integer, or matches no constant.
	 */
	public Status getStatus(){
		Status status = null;
		try {
			status = Status.FromInt(getJSON().getInt(Consts.Status));
		} catch (Exception e){

		}

		return status;
	}

	private static class Consts {
		private static final String ID = "ID";
		private static final String State = "State";
		private static final String Deleted = "Deleted";
		private static final String Alias = "Alias";
		private static final String PANEnding = "PANEnding";
		private static final String PANMasked = "PANMasked";
		private static final String Balance = "Balance";
		private static final String BIN = "BIN";
		private static final String Status = "Status";
	}

	public enum Status{
		CREATED(1),
		VERIFYING(2),
		VERIFIED(3),
		FAILED_TO_VERIFY(10);

		int value;

		Status(int value){
			this.value = value;
		}

		/**
		 * Linear search by code, so 10 gives FAILED_TO_VERIFY and an unlisted code such as 4 gives
		 * null.
		 */
		public static Status FromInt(int value){
			Status result = null;
			for (Status item: values())
				if (item.value == value) {
					result = item;
					break;
				}
			return result;
		}

	}

	/**
	 * Order matters: constants are looked up by ordinal in getState.
	 */
	public enum State {
		DISABLED, ENABLED
	}
}

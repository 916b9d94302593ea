/*
 * Base for JSON-backed entities: each wraps one JSONObject, and subclasses read fields through
 * lenient typed getters. Those getters return a caller-given default when a field is missing, JSON
 * null or of the wrong type. Java serialization is replaced by writing the JSON as a string and
 * parsing it back on read.
 */
package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEntity implements Serializable {
	private static final long serialVersionUID = 3780267147362035822L;
	private JSONObject mJSON;

	public AbstractEntity(JSONObject json) {
		mJSON = json;
	}

	public JSONObject getJSON() {
		return mJSON;
	}

	/**
	 * Stores only the JSON text, so subclass fields used as caches are not written and are rebuilt
	 * after reading.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
	    oos.writeObject(mJSON.toString());
	}
	 
	/**
	 * On a parse failure the stack trace is printed and mJSON stays null, so getJSON then returns
	 * null.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
	    try {
			mJSON = new JSONObject(ois.readObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return mJSON == null ? "null" : mJSON.toString();
	}
	
	/**
	 * The presence and null checks cover missing and JSON-null fields; the catch covers values
	 * that cannot be converted, and in every case defVal is returned.
	 */
	protected final String getString(String fieldName, String defVal) {
		String strValue = defVal;
		try {
			if (getJSON().has(fieldName) && !getJSON().isNull(fieldName))
				strValue = getJSON().getString(fieldName);
		} catch (Exception e) {
		}
		return strValue;
	}
	
	protected final double getDouble(String fieldName, double defVal) {
		double retVal = defVal;
		try {
			if (getJSON().has(fieldName) && !getJSON().isNull(fieldName))
				retVal = getJSON().getDouble(fieldName);
		} catch (Exception e) {
		}
		return retVal;
	}

	protected final int getInt(String fieldName, int defVal) {
		int retVal = defVal;
		try {
			if (getJSON().has(fieldName) && !getJSON().isNull(fieldName))
				retVal = getJSON().getInt(fieldName);
		} catch (Exception e) {
		}
		return retVal;
	}

	protected final boolean getBoolean(String fieldName, boolean defVal) {
		boolean retVal = defVal;
		try {
			if (getJSON().has(fieldName) && !getJSON().isNull(fieldName))
				retVal = getJSON().getBoolean(fieldName);
		} catch (Exception e) {
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	protected final <T extends AbstractEntity> List<T> getEntityList(String jSonArrayName, Class<T> clazz) {
		List<T> entities = null;
		try {
			if (getJSON().has(jSonArrayName) && !getJSON().isNull(jSonArrayName)) {
				final JSONArray jArray = getJSON().getJSONArray(jSonArrayName);
				if (jArray != null) {
					entities = new ArrayList<T>(jArray.length());
					for (int i = 0; i < jArray.length(); i ++) {
						final JSONObject objJSon = jArray.getJSONObject(i);
						final T item = clazz.getConstructor(JSONObject.class).newInstance(objJSon);
						entities.add(item);
					}
				}
			}
		} catch (Exception e) {
			entities = null;
		}

		return entities;
	}
}

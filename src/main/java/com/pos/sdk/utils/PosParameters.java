/*
 * Holds settings as string pairs and converts them to and from one line of text. The typed set
 * overloads store each value as its toString text, the typed getters parse it back, and flatten
 * and unflatten join and split on ';' and '='.
 */
package com.pos.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Settings as key=value pairs, flattened to "k1=v1;k2=v2" for the service and read back from it. */
public class PosParameters {
    /**
     * Insertion order decides the flatten order; setting an existing key again replaces its value
     * but keeps its place.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void set(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    public void set(String key, boolean value) {
        values.put(key, Boolean.toString(value));
    }

    public void set(String key, float value) {
        values.put(key, Float.toString(value));
    }

    public String get(String key) {
        return values.get(key);
    }

    /** The number, or -1 when there is none or it does not parse. */
    public int getInt(String key) {
        try {
            // A missing key passes null, which Integer.parseInt rejects with
            // NumberFormatException, so a missing key also yields -1.
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public float getFloat(String key) {
        try {
            // Float.parseFloat throws NullPointerException for a missing key, which is why this
            // catch is wider than the one in getInt.
            return Float.parseFloat(values.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    public String flatten() {
        StringBuilder flat = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (flat.length() > 0) flat.append(';');
            flat.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return flat.toString();
    }

    public void unflatten(String flattened) {
        values.clear();
        if (flattened == null) return;
        for (String pair : flattened.split(";")) {
            int at = pair.indexOf('=');
            // at > 0 skips pieces that have no '=' or an empty key; the value runs from the first
            // '=', so "b=x=y" stores b as "x=y".
            if (at > 0) values.put(pair.substring(0, at), pair.substring(at + 1));
        }
    }
}

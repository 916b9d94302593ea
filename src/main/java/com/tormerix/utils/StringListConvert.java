/*
 * Joins list items into comma-separated text and splits it back, every item returning as a String.
 */
package com.tormerix.utils;

import java.util.ArrayList;
import java.util.List;

/** A list kept as one comma-separated string. */
public class StringListConvert {

	public static String ListToString(List<Object> list) {
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		return sb.toString();
	}

	public static List<Object> StringToList(String text) {
		List<Object> list = new ArrayList<>();
		// Empty text gives an empty list rather than one empty item.
		if (!text.isEmpty()) {
			for (String item : text.split(",")) {
				list.add(item);
			}
		}
		return list;
	}
}

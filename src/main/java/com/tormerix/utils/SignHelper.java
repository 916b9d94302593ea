/*
 * Sorts a pair of parallel key and value arrays in place by key, moving each value along with its
 * key, and hands the same arrays back through the getters. The constructor and setParams run the
 * same exchange sort: every pair i<j goes through compareMinAndReplace, which swaps the two
 * entries when the earlier key orders after the later one. The arrays passed in are the ones
 * sorted and returned; no copies are made.
 */
package com.tormerix.utils;

public class SignHelper {

	private  String keys[] = null;
	private  String values[] = null;
	
	public SignHelper(){}
	public SignHelper(String params_key[], String params_value[]){
		keys = params_key;
		values = params_value;
		
		// An empty keys array makes the bound -1, so nothing runs. A null keys array throws
		// NullPointerException here. values must be indexable at every key index.
		for (int i = 0; i < keys.length-1; i++) {
			for(int j=i+1; j < keys.length; j++){
				compareMinAndReplace(i, j);
			}
		}
	}
	
	public void setParams(String params_key[], String params_value[]){
		keys= params_key;
		values = params_value;
		
		for (int i = 0; i < keys.length-1; i++) {
			for(int j=i+1; j < keys.length; j++){
				compareMinAndReplace(i, j);
			}
		}
	}
	
	/**
	 * Swaps the pairs only when the first differing char of keys[before] is greater. If one key is
	 * a prefix of the other, the shorter key is moved ahead.
	 */
	private void compareMinAndReplace(int before, int behind) {
		String tmpString =keys[before];
		String tmpValueString = values[before];
		int len = 0;

		// len is the shorter key's length, so charAt in the loop stays within both keys.
		if (keys[before].length() < keys[behind].length()) {
			len = keys[before].length();
		} else {
			len = keys[behind].length();
		}
		for (int i = 0; i < len; i++) {
			if (keys[before].charAt(i) > keys[behind].charAt(i)) {
				keys[before] = keys[behind];
				keys[behind] = tmpString;
				
				values[before] = values[behind];
				values[behind] = tmpValueString;
				break;
			}else if(keys[before].charAt(i)<keys[behind].charAt(i)){
				break;
			}
		}
		// For example, with "ab" before "a", the loop checks only index 0 and finds no difference.
		// This check then swaps them so that "a" comes first.
		if (keys[before].length() > len && keys[before].startsWith(keys[behind])) {
			keys[before] = keys[behind];
			keys[behind] = tmpString;
			
			values[before] = values[behind];
			values[behind] = tmpValueString;
		}
	}
	
	public String[] getKeys(){
		return keys;
	}
	public String[] getValues(){
		return values;
	}
	
}

package com.tormerix.base.application;

import android.content.Context;
import android.os.Build;

import com.tormerix.utils.AppTools;

/**
 * Base of ServiceManager and its binders: the Android context they run in, the argument checks
 * that each public call makes first, and the verify hooks (which do nothing unless overridden).
 */
public class BaseService {

	protected Context androidContext;

	protected void validateNull(Object value, String name) throws Exception {
		if (value == null) {
			throw new Exception(name + " can't be null");
		}
	}

	protected void validateMinNumber(long value, String name, long min) throws Exception {
		if (value < min) {
			throw new Exception(name + " can't be less than " + min);
		}
	}

	protected void validateMaxNumber(long value, String name, long max) throws Exception {
		if (value > max) {
			throw new Exception(name + " can't be greater than " + max);
		}
	}

	protected void validateEqual(int value, String name, int expected) throws Exception {
		if (value != expected) {
			throw new Exception(name + " must be " + expected);
		}
	}

	protected void validateInclude(int value, String name, int[] allowed) throws Exception {
		for (int a : allowed) {
			if (a == value) {
				return;
			}
		}
		throw new Exception(name + " is not one of the allowed values");
	}

	/** Throws unless the SDK is newer than the given version (see AppTools.validateSdkVersion). */
	protected void validateSdkVersion(String version) throws Exception {
		AppTools.validateSdkVersion(version);
	}

	/** The W9110 terminal has no PIN pad of its own: the PIN pad calls are refused on it. */
	protected void validateW9110() throws Exception {
		if (Build.MODEL != null && Build.MODEL.contains("W9110")) {
			throw new Exception("This operation is not supported on W9110");
		}
	}

	public void verifyData(String data) {
	}

	public void verifyPrint(String data) {
	}

	public void verifySelf(String data) {
	}
}

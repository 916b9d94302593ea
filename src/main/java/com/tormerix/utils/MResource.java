package com.tormerix.utils;

import android.content.Context;

/** A resource's id by its type and name, for code that isn't built with the app's R. */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}

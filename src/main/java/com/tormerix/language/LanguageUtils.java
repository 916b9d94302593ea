package com.tormerix.language;

import android.content.Context;

import java.util.Locale;

/** Picks the Chinese or the English text of a message after the device's language. */
public class LanguageUtils {

	private static final LanguageUtils instance = new LanguageUtils();

	private boolean chinese;

	public static LanguageUtils getInstanse() {
		return instance;
	}

	public void init(Context context) {
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		chinese = "zh".equals(locale.getLanguage());
	}

	public String getLanguageString(String zh, String en) {
		return chinese ? zh : en;
	}
}

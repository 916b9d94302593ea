package com.tormerix.define;

import android.content.Intent;

/** Base of the SDK's data entities: each keeps its values as extras of an Intent that it hands on. */
public class BaseDecoration {

	protected Intent intent;

	public BaseDecoration(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}

package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.BaseService;

/** The printer's binder that ServiceManager hands out; printing itself runs through PrintService. */
public class PrinterBinder extends BaseService {

	public PrinterBinder(Context context) {
		androidContext = context;
	}
}

package com.tormerix.printService;

/** One item queued for printing: a text (String) or an image (Bitmap), with its print parameters. */
public class PrintDataBean {

	private final Object data;
	private final PrintParams params;

	public PrintDataBean(Object data, PrintParams params) {
		this.data = data;
		this.params = params;
	}

	public Object getData() {
		return data;
	}

	public PrintParams getParams() {
		return params;
	}
}

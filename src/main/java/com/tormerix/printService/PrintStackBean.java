package com.tormerix.printService;

/** Print dots ready for the printer: the bytes (48 to a dot row) and the number of rows. */
public class PrintStackBean {

	private final byte[] data;
	private final int line;

	public PrintStackBean(byte[] data, int line) {
		this.data = data;
		this.line = line;
	}

	public byte[] getData() {
		return data;
	}

	public int getLine() {
		return line;
	}
}

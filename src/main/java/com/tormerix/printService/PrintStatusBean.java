package com.tormerix.printService;

/** What PrintStack hands the print engine: a package of dot rows (or none) and the stack's status. */
public class PrintStatusBean {

	private final byte[] data;
	private final int status;

	public PrintStatusBean(byte[] data, int status) {
		this.data = data;
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}
}

package com.bw.jni.message;

/** The kernel's user interface request (EMV contactless, tag DF8116): byte 1 the message to show, byte 2 the status. */
public class UserInterfaceRequestData {

	public byte MessageIdentifier;
	public byte Status;

	public UserInterfaceRequestData() {
	}

	public UserInterfaceRequestData(byte[] data) {
		if (data != null && data.length >= 2) {
			MessageIdentifier = data[0];
			Status = data[1];
		}
	}
}

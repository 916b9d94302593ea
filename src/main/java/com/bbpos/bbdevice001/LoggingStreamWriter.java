/*
 * Writes each byte array to a given OutputStream and passes its hex form to an empty log method.
 * An IOException is printed and not passed on, and connect() does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class LoggingStreamWriter extends OutputChannel {
	private static final String TAG = LoggingStreamWriter.class.getName();
	
	private CommLink listener;
	private OutputStream outputStream;

	/**
	 * Constructor
	 */
	protected LoggingStreamWriter(CommLink listener, OutputStream outputStream) {
		this.listener = listener;
		this.outputStream = outputStream;
	}
	
	private void log(String content) {
	}

	/**
	 * @param data the data to send
	 */
	@Override
	protected void send(byte[] data) {
		try {
			log("send data : " + SerialConnector.bytesToHex(data));
			outputStream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void connect() {
	}

}

/*
 * Writes each byte array to the wrapped OutputStream in full and flushes it at once; an
 * IOException is printed and not rethrown, and connect() does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class StreamWriter extends OutputChannel {
	private static final String TAG = StreamWriter.class.getName();
	
	private OutputStream stream;

	/**
	 * Constructor
	 */
	protected StreamWriter(OutputStream stream) {
		this.stream = stream;
	}

	/**
	 * @param data the data to send
	 */
	@Override
	protected void send(byte[] data) {
		try {
			stream.write(data, 0, data.length);
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void connect() {
	}

}

package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;

/**
 * Same polling receiver as PipeReceiver, but over any InputStream, with a hook to log each
 * received batch.
 */
class StreamLoggingReceiver extends InputChannel {
	private static final String TAG = StreamLoggingReceiver.class.getName();
	
	private CommLink listener;
	private InputStream inputStream;
	private boolean stopped = false;

	/**
	 * Constructor
	 */
	protected StreamLoggingReceiver(CommLink listener, InputStream inputStream) {
		this.listener = listener;
		this.inputStream = inputStream;
	}
	
	private void log(String content) {
	}
	
	/**
	 * start receiving
	 */
	@Override
	protected void start() {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (stopped == false) {
					try {
						// A stream that always reports 0 here is never read and the thread only
						// sleeps; data then reaches the listener only when available() is nonzero.
						int dataLength = inputStream.available();
						if (dataLength > 0) {
							byte[] buffer = new byte[dataLength];
							inputStream.read(buffer);
							// The log line is built before delivery, so hex formatting costs time
							// on every batch even though log() does nothing.
							log("receive data : " + SerialConnector.bytesToHex(buffer));
							listener.onDataReceived(buffer);
						}
						else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * stop receiving
	 */
	@Override
	protected void stop() {
		stopped = true;
	}

}

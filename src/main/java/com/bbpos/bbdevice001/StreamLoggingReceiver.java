/*
 * Reads a general InputStream on a background thread, polling available() every 10 ms and passing
 * each non-empty read to the CommLink listener. Unlike the pipe receivers, it stops on its own at
 * the first IOException; otherwise it runs until stop() sets the volatile flag.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class StreamLoggingReceiver extends InputChannel {
	private static final String TAG = StreamLoggingReceiver.class.getName();
	
	private CommLink listener;
	private InputStream inputStream;
	private volatile boolean stopped = false;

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
						int dataLength = inputStream.available();
						if (dataLength > 0) {
							byte[] buffer = new byte[dataLength];
							int readLength = inputStream.read(buffer);
							if (readLength > 0) {
								// read may return fewer bytes than available() reported, so the
								// array is cut to readLength and the listener gets no unfilled
								// bytes. For example, 10 available but 6 read gives a 6-byte
								// array.
								if (readLength < dataLength) {
									buffer = Arrays.copyOf(buffer, readLength);
								}
								log("receive data : " + SerialConnector.bytesToHex(buffer));
								listener.onDataReceived(buffer);
							}
						}
						else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						// Leaving the loop ends the thread; start() must be called again to resume
						// reading.
						break;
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

/*
 * Polls a PipedInputStream on its own thread every 10 ms and hands each batch of available bytes
 * to the CommLink listener, passing its hex form to an empty log method. stop() only sets a
 * volatile flag: the thread ends after its current pass and is not joined.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

class PipeLoggingReceiver extends InputChannel {
	private static final String TAG = PipeLoggingReceiver.class.getName();
	
	private CommLink listener;
	private PipedInputStream inputStream;
	private volatile boolean stopped = false;

	/**
	 * Constructor
	 */
	protected PipeLoggingReceiver(CommLink listener, PipedInputStream inputStream) {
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
						// Only as many bytes as available() reports are requested, so the read is
						// not asked for more than the pipe holds.
						if (dataLength > 0) {
							byte[] buffer = new byte[dataLength];
							inputStream.read(buffer);
							
							log("Receive data : " + BytesUtil2.toHexString(buffer));
							listener.onDataReceived(buffer);
						}
						else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								log("Receive data exception : " + e.getMessage());
							}
						}
					} catch (IOException e) {
						log("Receive data IO exception : " + e.getMessage());
					} catch (Exception e) {
						log("Receive data exception : " + e.getMessage());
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

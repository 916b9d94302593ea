/*
 * A background thread checks the pipe every 10 ms and forwards the available bytes to the listener
 * until stop() sets the volatile flag. It works like PipeLoggingReceiver but does no logging.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

class PipeReceiver extends InputChannel {
	private CommLink listener;
	private PipedInputStream inputStream;
	private volatile boolean stopped = false;

	/**
	 * Constructor
	 */
	protected PipeReceiver(CommLink listener, PipedInputStream inputStream) {
		this.listener = listener;
		this.inputStream = inputStream;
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
						// An IOException is swallowed and the loop polls again at once, without
						// the 10 ms pause.
						int dataLength = inputStream.available();
						if (dataLength > 0) {
							byte[] buffer = new byte[dataLength];
							inputStream.read(buffer);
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

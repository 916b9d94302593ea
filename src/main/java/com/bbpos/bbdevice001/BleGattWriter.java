/*
 * Sends byte arrays over a Bluetooth LE GATT characteristic, split into chunks of mtuSize bytes
 * (18 unless setMtuSize gives a positive value). For the write-with-response characteristic, each
 * chunk waits on a lock shared with the creator until another thread notifies it. For any other
 * characteristic, chunks go out 10 ms apart without waiting.
 */
package com.bbpos.bbdevice001;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class BleGattWriter extends OutputChannel {
	private static final String TAG = BleGattWriter.class.getName();
	
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object lock;
	
	private int mtuSize = 18;

	/**
	 * Constructor
	 */
	protected BleGattWriter(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock;
	}
	
	private void log(String content) {
	}

	protected void setMtuSize(int size) {
		log("[setMtuSize] input : " + size);
		// A zero or negative size is ignored and the previous chunk length is kept.
		if (size > 0) {
			mtuSize = size;
		}
	}
	
	/**
	 * @param data the data to send
	 */
	@SuppressLint("NewApi")
	@Override
	protected synchronized void send(byte[] data) {
		if (characteristic.getUuid().equals(BleUuids.WRITE_WITH_RESPONSE_UUID)) {
			int lengthOfOneWrite = mtuSize;

			int offset = 0;

			// each chunk waits until the lock is notified
			while (offset < data.length) {
				// For 40 bytes and a size of 18 the chunks are 18, 18 and 4 bytes; Math.min trims
				// the last one.
				byte[] sub = new byte[Math.min(lengthOfOneWrite, data.length - offset)];
				System.arraycopy(data, offset, sub, 0, sub.length);
				characteristic.setValue(sub);
				synchronized (lock) {
					// The write is issued while the lock is held and before waiting, so a notify
					// on completion cannot arrive before wait starts. If the write is refused, the
					// remaining bytes are not sent.
					if (!gatt.writeCharacteristic(characteristic)) {
						break;
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					offset += lengthOfOneWrite;
				}
			} 
		}
		else {
			int lengthOfOneWrite = mtuSize;

			int offset = 0;

			while (offset < data.length) {
				byte[] sub = new byte[Math.min(lengthOfOneWrite, data.length - offset)];
				System.arraycopy(data, offset, sub, 0, sub.length);
				characteristic.setValue(sub);
				// The write result is not checked here; the 10 ms pause spaces out successive
				// writes.
				gatt.writeCharacteristic(characteristic);
				offset += lengthOfOneWrite;
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			} 
		}
	}

	@Override
	protected void connect() {
	}

}

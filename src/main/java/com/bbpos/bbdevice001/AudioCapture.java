/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone on a background thread and feeds every
 * sample into a ToneGenerator decoder, reporting decoded packets and decoder status changes to the
 * CommLink listener. start() opens an AudioRecord and launches the reader thread. stop() clears
 * the recording flag, joins that thread and only then releases the recorder, so the recorder is
 * not released while it is being read. Between startBuffering() and takeSamples() the raw bytes
 * are also copied into an in-memory buffer, which takeSamples() returns as samples and then
 * empties.
 */
package com.bbpos.bbdevice001;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

class AudioCapture extends InputChannel {
	
	private static final int sampleRate = 44100;//Hz
	private static final int recordingChannel = AudioFormat.CHANNEL_IN_MONO;
	private static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Static, so start() and stop() of every instance are serialised against each other.
	 */
	private static final Object lock = new Object();
	/**
	 * Fifty times the platform minimum for this format, so the recorder can hold audio between
	 * reads.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, recordingChannel, encoding) * 50;

	private AudioRecord recorder;

	protected volatile boolean recording = false;
	private Thread recordThread;
	private ToneGenerator encoder;
	private boolean capturing = false;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private CommLink listener;
	protected boolean enabled = false;

	protected AudioCapture(CommLink listener) {
		this.listener = listener;
		initEncoder();
	}

	protected void initEncoder() {
		// Calling this again swaps in a fresh decoder built from the AudioCalibrator settings at
		// that moment.
		encoder = new ToneGenerator(ToneGenerator.ToneType.SILENCE,
				AudioCalibrator.toneFrequency, sampleRate,
				AudioCalibrator.encodingMode, null, AudioCalibrator.encodingFlag);
	}

	@Override
	protected void start() {
		if (!recording) {
			synchronized (lock) {
				recording = true;

				// A recorder left from an earlier session is stopped before a new one is created,
				// and any failure there is ignored.
				try {
					if (recorder != null)
						recorder.stop();
				} catch (Exception e) {
				}
				
				recorder = new AudioRecord(AudioCalibrator.variant, sampleRate,
						recordingChannel, encoding, bufferSize);
				
				// If the new recorder reports uninitialized, this waits 200 ms, and if it is still
				// uninitialized, another 1000 ms; startRecording is then tried whatever the state.
				if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					recorder.startRecording();
				} catch (IllegalStateException e) {
					recording = false;
					recorder.release();
					recorder = null;
					throw e;
				}
			}

			recordThread = new Thread(new Runnable() {

				@Override
				public void run() {
					byte[] data = new byte[1024 * 4];
					// At 88200 bytes per second (44100 samples of 2 bytes) this is 0.3 s. Whole
					// reads are dropped until the count reaches zero or below, so with 4096-byte
					// reads seven reads (28672 bytes) are discarded.
					int delay = 26460;// bytes skipped at the start of recording
					while (recording) {
						int bytes = recorder.read(data, 0, data.length);

						if (delay > 0) {
							delay -= bytes;
							continue;
						}

						if (bytes > 0) {
							if (capturing) {
								buffer.write(data, 0, bytes);
							}

							// Bytes are paired low byte first into signed 16-bit samples; the
							// bound i < bytes - 1 leaves out an odd trailing byte.
							for (int i = 0; i < (bytes - 1); i = i + 2) {
								short sample = (short) ((data[i] & 0xff) | ((data[i + 1] & 0xff) << 8));
								// A true result means this sample completed a packet;
								// onPacketDecoded is reported before the decoded bytes are handed
								// over.
								if (encoder.decodeSample(sample)) {
									listener.onPacketDecoded();
									byte[] decoded = encoder.getDecodedData();
									listener.onDataReceived(decoded);
								}
								
								if (encoder.hasStatusChange()) {
									listener.onDecoderStatusChanged();
								}
							}
						}
					}
				}
			});

			recordThread.start();
		}
	}

	@Override
	protected void stop() {
		synchronized (lock) {
			recording = false;

			// Joining first lets the reader leave its loop before the recorder it reads from is
			// stopped and released.
			if (recordThread != null) {
				try {
					recordThread.join();
				} catch (InterruptedException e) {
				}
			}

			if (recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				recorder.release();
				recorder = null;
				
				try {
					// This pause happens while the lock is held, so a start() right after stop()
					// waits at least this long before opening a new recorder.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void startBuffering() {
		// Discards anything left from an earlier capture before the reader starts appending.
		buffer.reset();
		capturing = true;
	}

	protected short[] takeSamples() {
		capturing = false;

		// Two bytes per sample, low byte first, in the same order the reader thread uses to
		// decode.
		byte[] received = buffer.toByteArray();
		buffer.reset();

		short[] samples = new short[received.length / 2];
		for (int i = 0; i < received.length; i = i + 2) {
			short sample = (short) ((received[i] & 0xff) | ((received[i + 1] & 0xff) << 8));
			samples[i / 2] = sample;
		}

		return samples;
	}

}

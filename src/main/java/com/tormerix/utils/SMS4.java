package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** SM4 (SMS4) in ECB mode. */
public class SMS4 {

	/** data, a whole number of 16-byte blocks, deciphered under the 16-byte key. */
	public static byte[] decodeSMS4(byte[] data, byte[] key) {
		SM4Engine engine = new SM4Engine();
		engine.init(false, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int off = 0; off < data.length; off += engine.getBlockSize()) {
			engine.processBlock(data, off, out, off);
		}
		return out;
	}
}

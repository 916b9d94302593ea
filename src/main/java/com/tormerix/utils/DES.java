package com.tormerix.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Triple DES in ECB mode over hex text. */
public class DES {

	/**
	 * data (hex) enciphered (mode 0) or deciphered (mode 1) under key (hex, 16 or 24 bytes); the
	 * result in upper-case hex.
	 */
	public static String DES_3_ECB(String data, String key, int mode) throws Exception {
		byte[] k = BCDHelper.StrToBCD(key);
		if (k.length == 16) {
			byte[] k24 = new byte[24];
			System.arraycopy(k, 0, k24, 0, 16);
			System.arraycopy(k, 0, k24, 16, 8);
			k = k24;
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		byte[] out = cipher.doFinal(BCDHelper.StrToBCD(data));
		return BCDHelper.bcdToString(out, 0, out.length);
	}
}

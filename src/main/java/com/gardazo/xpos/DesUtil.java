package com.gardazo.xpos;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Single DES in ECB mode with no padding, as the device's key blocks use it. */
public class DesUtil {
    /** The data (a multiple of 8 bytes) encrypted with the first 8 bytes of the key. */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

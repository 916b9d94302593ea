/*
 * Integer key-type codes in which several names share one value. PED_TLK, PIN_KEY and DUKPT_DES
 * are all 0x01, and each PED code from 0x02 to 0x05 has an alias. A switch on these values can
 * therefore hold only one name per value.
 */
package com.tormerix.define;

public class KeyType {
    public static final int DUKPT_MAC = 0x00;
    public static final int DUKPT_DES = 0x01;
    public static final int PED_TLK = 0x01;
    public static final int PIN_KEY = 0x01;
    public static final int PED_TMK = 0x02;
    public static final int TRACK_KEY = 0x02;
    public static final int PED_TPK = 0x03;
    public static final int MAC_KEY = 0x03;
    public static final int PED_TAK = 0x04;
    public static final int PROTECT_KEY = 0x04;
    public static final int PED_TDK = 0x05;
    public static final int TMP_KEY = 0x05;
    public static final int PED_TEK = 0x06;
    public static final int PED_TTK = 0x09;

    /**
     * This block starts at 0x10, above PED_TTK (0x09), so these three codes never clash with the
     * PED codes.
     */
    public static final int PED_SNKEY = 0x10;
    public static final int RSA_KEY_PUB = 0x11;
    public static final int RSA_KEY_PRI = 0x12;
}

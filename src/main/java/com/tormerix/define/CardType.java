/*
 * Card type codes formed by OR-ing each base with 0x0100. Each base already has that bit set, so
 * the values stay 0x0101 to 0x0105.
 */
package com.tormerix.define;

public class CardType {
	private static final int CARD_TYPE_OFFSET = 0x0100; 
	public static final int CARD_TYPE_UNKNOWN = 0x0101 | CARD_TYPE_OFFSET;
	public static final int MAG_CARD = 0x0102 | CARD_TYPE_OFFSET;
	public static final int IC_CARD = 0x0103 | CARD_TYPE_OFFSET;
	public static final int RF_CARD = 0x0104 | CARD_TYPE_OFFSET;
	public static final int M1_CARD = 0x0105 | CARD_TYPE_OFFSET;
}

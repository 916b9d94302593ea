/*
 * Integer codes 0 to 3 that select DUKPT decryption or encryption in ECB or CBC mode.
 */
package com.tormerix.define;

/**
 * 	PED Encryption/Decryption Algorighims.
 */
public class AlgorithmType {
	public final static int DUKPT_ECB_DEC = 0;
	public final static int DUKPT_ECB_ENC = 1;
	public final static int DUKPT_CBC_DEC = 2;
	public final static int DUKPT_CBC_ENC = 3;

}

package com.bw.jni.message;

/**
 * The kernel's outcome parameter set (EMV contactless, tag DF8129): byte 1 the status (0x10 approved,
 * 0x20 declined, 0x30 online request, ...), byte 4 the CVM (0x00 none, 0x10 signature, 0x20 online PIN, ...).
 */
public class OutcomeParameterSet {

	public byte Status;
	public byte CVM;

	public OutcomeParameterSet(byte[] data) {
		if (data != null && data.length >= 4) {
			Status = data[0];
			CVM = data[3];
		}
	}
}

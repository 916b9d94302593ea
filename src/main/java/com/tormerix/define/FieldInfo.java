package com.tormerix.define;

/** One field of a host message (field 55 in the card flows): its bytes and whether it is set. */
public class FieldInfo {

	public byte[] content;
	public int contentLen;
	public boolean isSet;
}

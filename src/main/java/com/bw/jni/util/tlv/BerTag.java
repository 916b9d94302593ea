package com.bw.jni.util.tlv;

import com.payneteasy.tlv.HexUtil;

/** The BER-TLV library's tag, also made from its hex text (for instance "9F02"), as the kernel's entities name tags. */
public class BerTag extends com.payneteasy.tlv.BerTag {

	public BerTag(String hex) {
		super(HexUtil.parseHex(hex));
	}
}

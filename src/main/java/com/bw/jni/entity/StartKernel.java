package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.tormerix.utils.AppUtil;

/** What starts a contactless transaction in the kernel: its amount (tag 9F02, twelve BCD digits, in minor units). */
public class StartKernel {

	private static final String TAG_AMOUNT = "9F02";

	private final String amount;

	public StartKernel(String amount) {
		this.amount = amount;
	}

	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		builder.addBerTlv(new BerTlv(new BerTag(TAG_AMOUNT), BCDHelper.StrToBCD(AppUtil.transAmtFormat2(amount))));
		return builder.buildArray();
	}
}

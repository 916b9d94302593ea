/*
 * Keeps exception-file entries in insertion order and writes each entry's TLV nested under one
 * item tag; parser rebuilds the list from that form. Entries match on their whole built bytes, so
 * delete and updata find only exact copies.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The cards on the exception file, kept as one BER-TLV with an item (tag DF71) per entry, like AidListKernel. */
public class ExceptionFileListKernel implements Serializable, IListKernel<ExceptionFileKernel> {

	private static final long serialVersionUID = 1L;
	private static final String TAG_ITEM = "DF71";

	private final List<ExceptionFileKernel> items = new ArrayList<ExceptionFileKernel>();

	/**
	 * The key is the entry's complete TLV as text. Two entries therefore match only when their
	 * PAN, their sequence number and which of the two are present all agree byte for byte. An
	 * entry with neither field gives the same key as any other empty entry.
	 */
	private static String key(ExceptionFileKernel item) {
		return BCDHelper.bcdToString(item.build(), 0, item.build().length);
	}

	@Override
	public void add(ExceptionFileKernel item) {
		if (item == null) {
			throw new NullPointerException();
		}
		items.add(item);
	}

	@Override
	public int delete(ExceptionFileKernel item) {
		if (item == null) {
			throw new NullPointerException();
		}
		for (int i = 0; i < items.size(); i++) {
			if (key(items.get(i)).equals(key(item))) {
				items.remove(i);
				return 0;
			}
		}
		return -1;
	}

	@Override
	public List<ExceptionFileKernel> all() {
		return items;
	}

	@Override
	public int updata(ExceptionFileKernel item) {
		if (item == null) {
			throw new NullPointerException();
		}
		// A delete followed by an add moves the replaced entry to the end of the list. With no
		// match, nothing is added.
		if (delete(item) == 0) {
			add(item);
			return 0;
		}
		return -1;
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		for (ExceptionFileKernel item : items) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_ITEM), item.build()));
		}
		return builder.buildArray();
	}

	@Override
	public List<ExceptionFileKernel> parser(String tlvString) {
		items.clear();
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		for (BerTlv tlv : tlvs.findAll(new BerTag(TAG_ITEM))) {
			ExceptionFileKernel item = new ExceptionFileKernel();
			item.parser(tlv.getHexValue());
			items.add(item);
		}
		return items;
	}

	@Override
	public void clear() {
		items.clear();
	}
}

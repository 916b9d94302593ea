/*
 * Keeps CA public keys in insertion order and matches entries through CapkKernel.key(). build
 * nests each key's own TLV, and parser clears the list and refills it in the stored order.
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

/** The CA public keys that the contactless kernels hold; a key is named by its RID and index, kept as one BER-TLV with an item (tag DF70) per entry, like AidListKernel. */
public class CapkListKernel implements Serializable, IListKernel<CapkKernel> {

	private static final long serialVersionUID = 1L;
	private static final String TAG_ITEM = "DF70";

	private final List<CapkKernel> items = new ArrayList<CapkKernel>();

	@Override
	public void add(CapkKernel item) {
		// add does not look for an existing key, so duplicates can be held, and delete then
		// removes only the first match.
		if (item == null) {
			throw new NullPointerException();
		}
		items.add(item);
	}

	@Override
	public int delete(CapkKernel item) {
		if (item == null) {
			throw new NullPointerException();
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).key().equals(item.key())) {
				items.remove(i);
				return 0;
			}
		}
		return -1;
	}

	@Override
	public List<CapkKernel> all() {
		// The live list is returned, so any change a caller makes to it changes what build writes.
		return items;
	}

	@Override
	public int updata(CapkKernel item) {
		if (item == null) {
			throw new NullPointerException();
		}
		// Replacing is a delete followed by an add, so the new entry moves to the end of the list.
		// With no match, nothing is added.
		if (delete(item) == 0) {
			add(item);
			return 0;
		}
		return -1;
	}

	@Override
	public byte[] build() {
		BerTlvBuilder builder = new BerTlvBuilder();
		for (CapkKernel item : items) {
			builder.addBerTlv(new BerTlv(new BerTag(TAG_ITEM), item.build()));
		}
		return builder.buildArray();
	}

	@Override
	public List<CapkKernel> parser(String tlvString) {
		items.clear();
		BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(tlvString));
		for (BerTlv tlv : tlvs.findAll(new BerTag(TAG_ITEM))) {
			CapkKernel item = new CapkKernel();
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

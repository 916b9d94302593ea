package com.bw.jni.entity;

import java.util.List;

/** A list of the kernel's parameter sets (AIDs, CAPKs, ...), kept as one BER-TLV with an item per entry. */
public interface IListKernel<T> {

	void add(T item);

	/** Removes the entry with the same key; 0 when one was removed, -1 when none matched. */
	int delete(T item);

	List<T> all();

	/** Replaces the entry with the same key; 0 when one was replaced, -1 when none matched. */
	int updata(T item);

	byte[] build();

	List<T> parser(String tlvString);

	void clear();
}

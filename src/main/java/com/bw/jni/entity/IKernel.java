package com.bw.jni.entity;

/** A parameter set of the contactless kernel, kept as BER-TLV: built to bytes, parsed back from hex text. */
public interface IKernel {

	byte[] build();

	void parser(String tlvString);
}

package com.bw.jni;

import com.bw.jni.entity.StartKernel;

/** The Java side of the contactless kernel: starting it, clearing it, and answering its callbacks. */
public interface IKernelFun {

	void setKernelTrans(StartKernel transaction);

	void setKernelView(IKernelView view);

	void KernelStart(byte[] sendData, byte[] outData);

	void KernelClear();

	/** Answers the kernel's callback of the given type (APDU, random number, PIN, report, ...). */
	String CallbackProcessKernel(int type, byte[] data, int dataLen);
}

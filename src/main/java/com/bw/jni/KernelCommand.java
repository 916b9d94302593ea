package com.bw.jni;

import com.bw.jni.entity.KernelType;

/** The state that the kernel's callbacks and the caller share: restarts, card detection, second tap and the kernel chosen. */
public class KernelCommand {

	private volatile boolean kernelRestart;
	private volatile boolean restartTransact;
	private volatile boolean detectRun;
	private volatile boolean secondTap;
	private volatile boolean onClickExit;
	private volatile KernelType kernelType;

	public boolean isKernelRestart() {
		return kernelRestart;
	}

	public void setKernelRestart(boolean kernelRestart) {
		this.kernelRestart = kernelRestart;
	}

	public void setRestartTransact(boolean restartTransact) {
		this.restartTransact = restartTransact;
	}

	public void setDetectRun(boolean detectRun) {
		this.detectRun = detectRun;
	}

	public void setSecondTAP(boolean secondTap) {
		this.secondTap = secondTap;
	}

	/** Whether the holder asked to leave the second-tap wait. */
	public boolean isOnClickExit() {
		return onClickExit;
	}

	public void setKernelType(KernelType kernelType) {
		this.kernelType = kernelType;
	}
}

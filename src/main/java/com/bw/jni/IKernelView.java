package com.bw.jni;

/** What shows the kernel's messages to the holder; the kernel is handed one and keeps it. */
public interface IKernelView {
}

/*
 * Enumerates five kernel kinds as bare constants with no fields or methods.
 */
package com.bw.jni.entity;
public enum KernelType {
 QuicsKernel, QvsdcKernel, MastrtKernel, DiscoveKernel, AmexKernel
}

/*
 * Static Java front end for a native payment kernel library, loaded when the class is first used.
 * Most public methods pass a TLV buffer and its length straight to the matching native function
 * and return its int result. InitialAidList and InitialCapkList first clear the native list, then
 * encode each entity through its build() method and load the results. CallbackProcessEntryPoint
 * forwards a callback to the KernelApp singleton.
 */
package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;

import java.util.List;

public class BwKernel {
	static {
		// Runs once at class load; if the library cannot be found, loading the class fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("BW_POS_Kernel_v1.0");
	}

	private static native int InitialEntryFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialAidListFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int StartKernelFun(int TlvBufferLen, byte[] tlvpBuffer,
			byte[] ret);
	private static native int CleanKernelFun(int TlvBufferLen, byte[] tlvpBuffer,
			byte[] ret);
	private static native int GetVersion(byte[] version);
	private static native int InitialKernelConfigFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialTerminalInfoFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialQvsdcParameterFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialQpbocParameterFun(int TlvBufferLen,
			byte[] tlvpBuffer);

	private static native int InitialAmexParameterFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialMirParameterFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialMastrtParameterFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialDiscoverParameterFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialExceptionFilesFun(int TlvBufferLen,
			byte[] tlvpBuffer);
	private static native int InitialPublicRevocationFun(int TlvBufferLen,
			byte[] tlvpBuffer);

	private static native int AddCapkFun(int TlvBufferLen, byte[] tlvpBuffer);
	public static native int ClearAidFun();
	public static native int ClearCapkFun();

	public static int InitialEntryPoint(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialEntryFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialKernelConfig(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialKernelConfigFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialTerminalInfo(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialTerminalInfoFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialQvsdcParameter(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialQvsdcParameterFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialQpbocParameter(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialQpbocParameterFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialAmexParameter(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialAmexParameterFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialMirParameter(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialMirParameterFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialMastrtParameter(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialMastrtParameterFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialDiscoverParameter(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialDiscoverParameterFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialAidList(List<AidKernel> mAidKernel) {

		// AIDs are sent in batches of 20: 45 AIDs give two calls of 20 and one of 5, 40 AIDs give
		// two calls of 20, and an empty list gives none.
		int AIDsizeperCommand = 20;// Amount of AIDs per JNI call
		int AIDsize = mAidKernel.size();
		// Clearing first means this call replaces the list the native side held instead of adding
		// to it.
		ClearAidFun();
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		byte[] mAidTot;
		if (AIDsize % AIDsizeperCommand == 0)// case AIDsize is a multiple of
												// AIDsizeperCommand
		{
			// Here every full batch of AIDsizeperCommand AIDs goes in one call; an empty
			// list makes no call at all.
			for (int i = 1; i <= AIDsize; i++) {
				// Each AID's built bytes are wrapped in a 9F06 TLV and appended to the current
				// batch, which is sent and restarted every 20 entries.
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("9F06"),
						mAidKernel.get(i - 1).build()));
				if (i % AIDsizeperCommand == 0)// case i is a
														// multiple of
														// AIDsizeperCommand
				{
					mAidTot = mBerTlvBuilder.buildArray();
					InitialAidListFun(mAidTot.length, mAidTot);
					mBerTlvBuilder = new BerTlvBuilder();
				}
			}

			// The results of the native calls are not checked; both branches return 0.
			return 0;

		} else// case AIDsize is NOT a multiple of AIDsizeperCommand
		{
			// First come the AIDsize / 20 full batches; index i * 20 + j - 1 walks the list in
			// order, so batch i = 1 with j = 1 picks item 20.
			for (int i = 0; i < (AIDsize / AIDsizeperCommand); i++) {

				for (int j = 1; j <= AIDsizeperCommand; j++) {
					mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("9F06"),
							mAidKernel.get(i * AIDsizeperCommand + j - 1).build()));

					if (j == AIDsizeperCommand) {
						mAidTot = mBerTlvBuilder.buildArray();

						InitialAidListFun(mAidTot.length, mAidTot);

						mBerTlvBuilder = new BerTlvBuilder();
					}

				}
			}

			// remaining AIDs after the full blocks
			for (int i = 1; i <= AIDsize % AIDsizeperCommand; i++) {
				// Index AIDsize - AIDsize % 20 + i - 1 starts right after the full batches: with
				// 45 AIDs it covers items 40 to 44, which are sent together when i reaches 5.
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("9F06"),
						mAidKernel.get(AIDsize - AIDsize % AIDsizeperCommand + i - 1).build()));

				if (i == (AIDsize % AIDsizeperCommand)) {
					mAidTot = mBerTlvBuilder.buildArray();

					InitialAidListFun(mAidTot.length, mAidTot);

					mBerTlvBuilder = new BerTlvBuilder();
				}
			}

			return 0;
		}// else case AIDsize is NOT a multiple of AIDsizeperCommand

	}// InitialAidList

	public static int InitialCapkList(List<CapkKernel> mCapkKernels) {

		// The native CAPK list is cleared first, then each entry is added one call at a time.
		ClearCapkFun();

		for (CapkKernel mCapkKernel : mCapkKernels) {

			byte[] build = mCapkKernel.build();
			// The first rejected entry stops the loop and returns -1; entries added before it stay
			// loaded.
			if (AddCapkFun(build.length, build) != 0) {
				return -1;
			}
		}

		return 0;
	}

	public static int InitialExceptionFiles(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialExceptionFilesFun(TlvBufferLen, tlvpBuffer);
	}

	public static int InitialIssuerPublicRevocation(int TlvBufferLen,
			byte[] tlvpBuffer) {
		return InitialPublicRevocationFun(TlvBufferLen, tlvpBuffer);
	}

	public static int StartKernel(int TlvBufferLen, byte[] tlvpBuffer,
			byte[] ret) {
		return StartKernelFun(TlvBufferLen, tlvpBuffer, ret);
	}
	public static int CleanKernel(int TlvBufferLen, byte[] tlvpBuffer,
			byte[] ret){
		return CleanKernelFun(TlvBufferLen, tlvpBuffer, ret);
		
	}

	public static String GetKernelVersion() {
		// Room for a version of up to 40 bytes; the native call returns the length used, or -1 on
		// failure, which yields null.
		byte[] ver = new byte[40];
		int len = GetVersion(ver);

		if (len != -1)
			return new String(ver, 0, len);    // return the version string

		return null;
	}

    /**
     * 客户化定制功能方法
     */
    public static int KernelCustomized(byte signal_type, byte[] syn_data, int syn_data_len){
        // Always returns -1, and the arguments are not used.
        return -1;
    }

	public static String CallbackProcessEntryPoint(int pintype, byte[] piData,
			int piLen) {

		// Delegates to the shared KernelApp instance, whose dispatcher produces the returned
		// string.
		return KernelApp.getKernelApp().callbackProcessEntryPoint(pintype,
				piData, piLen);

	}

}// public class BwKernel

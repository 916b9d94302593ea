package com.tormerix.utils;

import com.bw.jni.PiccParam;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.util.Arrays;

/**
 * Loads the terminal's EMV parameters into the EMV core, and into the contactless kernel for overseas cards when
 * its library is there. An AID or CAPK comes as the BER-TLV of the terminal parameter download: for an AID 9F06
 * (AID), DF01 (selection indicator), 9F09 (version), DF11/DF12/DF13 (TAC default, online, denial), 9F1B (floor
 * limit), DF15 (threshold), DF16/DF17 (maximum and target percentage), DF14 (default DDOL), 9F7B (EC limit),
 * DF19/DF20/DF21 (contactless floor, transaction and CVM limits); for a CAPK 9F06 (RID), 9F22 (index),
 * DF02 (modulus), DF04 (exponent), DF03 (check sum).
 */
public class LoadParamManage {

	private static final LoadParamManage instance = new LoadParamManage();

	public static LoadParamManage getInstance() {
		return instance;
	}

	private static byte[] value(BerTlvs tlvs, String tag) {
		BerTlv tlv = tlvs.find(new BerTag(BCDHelper.StrToBCD(tag)));
		return tlv == null ? null : tlv.getBytesValue();
	}

	/** A binary number (9F1B, DF15) or, with bcd, a BCD one (the n12 limits); 0 when absent. */
	private static int number(BerTlvs tlvs, String tag, boolean bcd) {
		byte[] v = value(tlvs, tag);
		if (v == null || v.length == 0) {
			return 0;
		}
		if (bcd) {
			return (int) Long.parseLong(BCDHelper.bcdToString(v, 0, v.length));
		}
		int n = 0;
		for (byte b : v) {
			n = (n << 8) | (b & 0xff);
		}
		return n;
	}

	private static void copy(byte[] from, byte[] to) {
		if (from != null) {
			System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
		}
	}

	public int LoadAIDParam(byte[] tlv, int len) {
		BerTlvs tlvs;
		try {
			tlvs = new BerTlvParser().parse(tlv, 0, len);
		} catch (RuntimeException e) {
			LogUtil.se(getClass(), e);
			return -1;
		}
		byte[] aid = value(tlvs, "9F06");
		if (aid == null || aid.length < 5 || aid.length > 16) {
			return -1;
		}
		PosEmvAppList app = new PosEmvAppList();
		copy(aid, app.AID);
		app.AidLen = aid.length;
		byte[] asi = value(tlvs, "DF01");
		app.SelFlag = asi == null ? 0 : asi[0];
		copy(value(tlvs, "9F09"), app.Version);
		copy(value(tlvs, "DF11"), app.TACDefault);
		copy(value(tlvs, "DF12"), app.TACOnline);
		copy(value(tlvs, "DF13"), app.TACDenial);
		byte[] ddol = value(tlvs, "DF14");
		if (ddol != null) {
			app.dDOL[0] = (byte) ddol.length;
			System.arraycopy(ddol, 0, app.dDOL, 1, Math.min(ddol.length, app.dDOL.length - 1));
		}
		app.FloorLimit = number(tlvs, "9F1B", false);
		app.Threshold = number(tlvs, "DF15", false);
		app.MaxTargetPer = number(tlvs, "DF16", false);
		app.TargetPer = number(tlvs, "DF17", false);
		app.TermLeastTransLimit = number(tlvs, "9F7B", true);
		app.ContactlessOfflineTransMoneyLimit = number(tlvs, "DF19", true);
		app.ContactlessTransMoneyLimit = number(tlvs, "DF20", true);
		app.TermDoCvmMoneyLimit = number(tlvs, "DF21", true);
		return LoadAIDParam(app);
	}

	public int LoadAIDParam(PosEmvAppList app) {
		int ret = PosEmvCoreManager.getDefault().EmvAddApp(app);
		if (ret == 0 && ServiceManager.getInstence().isIfSupportOverseaCards()) {
			new PiccParam().PiccAddAid(app);
		}
		return ret;
	}

	public int LoadCAPKParam(byte[] tlv, int len) {
		PosEmvCapk capk = parseCapk(tlv, len);
		return capk == null ? -1 : LoadCAPKParam(capk);
	}

	public int LoadCAPKParam(PosEmvCapk capk) {
		int ret = PosEmvCoreManager.getDefault().EmvAddCapk(capk);
		if (ret == 0 && ServiceManager.getInstence().isIfSupportOverseaCards()) {
			new PiccParam().PiccAddCapk(capk);
		}
		return ret;
	}

	/** An SM2 CA public key (the national algorithm); the EMV core keeps it with the others. */
	public int LoadSm4CAPKParam(byte[] tlv, int len) {
		PosEmvCapk capk = parseCapk(tlv, len);
		return capk == null ? -1 : PosEmvCoreManager.getDefault().EmvAddCapk(capk);
	}

	private PosEmvCapk parseCapk(byte[] tlv, int len) {
		BerTlvs tlvs;
		try {
			tlvs = new BerTlvParser().parse(tlv, 0, len);
		} catch (RuntimeException e) {
			LogUtil.se(getClass(), e);
			return null;
		}
		byte[] rid = value(tlvs, "9F06");
		byte[] index = value(tlvs, "9F22");
		byte[] modulus = value(tlvs, "DF02");
		if (rid == null || rid.length != 5 || index == null || modulus == null) {
			return null;
		}
		PosEmvCapk capk = new PosEmvCapk();
		copy(rid, capk.RID);
		capk.KeyID = index[0];
		copy(modulus, capk.Modul);
		capk.ModulLen = Math.min(modulus.length, capk.Modul.length);
		byte[] exponent = value(tlvs, "DF04");
		if (exponent != null) {
			copy(exponent, capk.Exponent);
			capk.ExponentLen = Math.min(exponent.length, capk.Exponent.length);
		}
		copy(value(tlvs, "DF03"), capk.CheckSum);
		return capk;
	}

	/** Clears the terminal's applications and CA public keys. */
	public void DeleteAllTerParamFile() {
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
		PosEmvCoreManager.getDefault().EmvDelAllCapk();
	}
}

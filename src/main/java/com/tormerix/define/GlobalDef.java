/*
 * Shared terminal constants: key slot indexes, tag numbers, command codes, card names, broadcast
 * actions and extras, sensor states and printer error codes. Everything here is final except
 * ScreenSize. keyTypes lists seven PED key codes from KeyType (TLK, TAK, TDK, TEK, TMK, TPK and
 * TTK) and ends with a 0 entry, for eight slots in all.
 */
package com.tormerix.define;

public class GlobalDef {
	/**
	 * This field is not final, so any code can reassign it, and every later reader sees the new
	 * value.
	 */
	public static int ScreenSize = 384;
	public final static int MODE_FIXED = 0;
	public final static int MODE_RANDOM = 1;

	public final static int SUC_FREQ = 3000;
	public final static int SUC_TIME = 100;

	/**
	 * Broadcast action names for the TLK and TMK backup uploads; the two differ only in their last
	 * segment.
	 */
	public final static String STLK = "com.pos.action.instrance.backup.upload.tlk";
	public final static String STMK = "com.pos.action.instrance.backup.upload.tmk";

	public final static int ALG_DES = 0x01;
	public final static int ALG_SM = 0x02;

	public static final int TLKINDEX = 0x3d;
	public static final int TMKINDEX = 0x3e;

	public static final int SNKEYINDEX = 0x40;
	public static final int TPKINDEX = 0x3f;
	/**
	 * Has the same value as TMKINDEX (0x3e), so a switch cannot hold cases for both, and a lookup
	 * by value treats them as one slot.
	 */
	public static final int WKYINDEX = 0x3e;

	/**
	 * CARDTYPETAG (16), CMDTYPETAG (17), CARDAREATAG (18) and the operation tags (21 to 23) each
	 * have a distinct value.
	 */
	public static final int CARDTYPETAG = 16;
	public final static String MAG = "mag";
	public final static String CPU = "cpu";
	public final static String M1 = "M1";
	public final static String MEMORY = "Memory";
	public final static String ISO15693 = "Iso15693";
	
	public final static String PSAM1 = "psam1";
	public final static String PSAM2 = "psam2";
	
	public static final int CARDAREAMM = 0;
	public static final int CARDAREAPM = 1;
	public static final int CARDAREASM = 2;
	public static final int CARDAREATAG = 18;

	public static final int CARDTYPESLE4428 = 6;
	public static final int CARDTYPESLE4442 = 7;

	public static final String Card4442 = "4442";

	public static final int AREA0 = 0;
	public static final int MAXAREANUM = 60;
	public static final int ONEAREATMKNUM = 1000;
	
	public static final int CMDTYPETAG = 17;
	
	/**
	 * Command codes run from 0 to 9 with no gaps, one code per command.
	 */
	public static final int CMD_CLOSE = 0;
	public static final int CMD_OPEN = 1;
	public static final int CMD_READ = 2;
	public static final int CMD_WRITE = 3;
	public static final int CMD_VERIFY = 4;
	public static final int CMD_UPDATE = 5;
	public static final int CMD_PAC = 6;
	public static final int CMD_AUTH = 7;
	public static final int CMD_CONFIG = 8;
	public static final int CMD_STATUS = 9;

	public static final int OPERADDRESSTAG = 21;
	public static final int OPERADDRESSLENTAG = 22;
	public static final int OPERDATATAG = 23;

	public static final int MixCardOpenTag = 3;

	public final static String SidCmd_Reqb = "6403050000";

	public final static String SidCmd_GetUid = "64050036000008";

	public final static String SidCmd_GetAttib = "64091D0000000000080108";

	public final static String SidCmd_FramePara = "610400019E10620400019E106301026601096704000002006801356901206A0101";
	
	public static final String CLICK = "android.intent.action.CLICK";

	public final static String VERSION = "2.0.23.20181205";
	
	public static final String BD_START_LOCATION = "bd.start.location";
	public static final String BD_STOP_LOCATION = "bd.stop.location";
	public static final String BD_REQUEST_LOCATION = "bd.request.location";

	public static final String PROPTAG = "sys.pos.main_sdk_version";
	
	// Key types.
	public final static int keyTypes[] = new int[] {
			KeyType.PED_TLK,
			KeyType.PED_TAK,
			KeyType.PED_TDK,
			KeyType.PED_TEK,
			KeyType.PED_TMK,
			KeyType.PED_TPK,
			KeyType.PED_TTK,
			0,
	};
	
	public final static int VERSION1 = 0x01;
	public final static int VERSION2 = 0x02;
	public final static int VERSION3 = 0x03;
	
	/**
	 * sensor uncovered status.
	 * */
	public static final int SP_STATUS_OK = 0;
	/**
	 * sensor covered status.
	 * */
	public static final int SP_STATUS_TRIGGERED = 1;
	/**
	 * Device locked, abnormal state.
	 * */
	public static final int SP_STATUS_LOCK = 2;
	/**
	 * unkown status.
	 * */
	public static final int SP_STATUS_UNKNOW = -1;
	
	/**
	 * Broadcast action: sensor status changed error.
	 * */
	public static final String EXTRA_STATE = "state";
	/**
	 * Broadcast action: broadcast sensor value extra.
	 * */
	public static final String EXTRA_SENSOR_VALUE = "sensor_value";
	/**
	 * Broadcast action: broadcast sensor triggered time.
	 * */
	public static final String EXTRA_TRIGGER_TIME = "trigger_time";
	
	
	/**
	 * Printer error codes are all negative, and none of them equals SP_STATUS_UNKNOW (-1).
	 */
	public static final int PRINTER_ERROR_NO_PAPER = -40002;
	
	public static final int PRINTER_ERROR_OVER_HEAT = -40003;
	
	public static final int PRINTER_ERROR_OTHER = -40005;
	
	public static final int PRINTER_ERROR_BATTERY = -40006;
	/**
	 * sensor to restart sensor service.
	 * */
	public static final String ACTION_RECONNECT_POS_SERVICE = "com.pos.action.RECONNECT_POS_SERVICE";
	/**
	 * hardware sensor status change broadcast.
	 * */
	public static final String ACTION_HW_SENSOR_TRIGGERED = "com.pos.action.HW_SENSOR_TRIGGERED";
}

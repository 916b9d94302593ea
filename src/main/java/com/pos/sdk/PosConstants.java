/*
 * Holds the service names, broadcast actions, intent extra keys and permission strings of a POS
 * SDK. It also holds debug and feature switches read from Android system properties. Those
 * switches are computed once when the class loads, so later property changes are not seen by this
 * class.
 */
package com.pos.sdk;

import android.os.SystemProperties;

public class PosConstants {
    /**
     * SDK version
     */
    public static final String SDK_VERSION = "2.1.36_20171110";

    public static final String SERVICE_MANAGER = "com.pos.service.servicemanager";

    public static final String PRINTER_SERVICE = "com.pos.service.printer";

    public static final String SECURITY_SERVICE = "com.pos.service.security";

    public static final String CARD_SERVICE = "com.pos.service.card";

    public static final String CARDREADER_SERVICE = "com.pos.service.cardreader";

    public static final String ACCESSORY_SERVICE = "com.pos.service.accessory";

    public static final String EMVCORE_SERVICE = "com.pos.service.emvcore";

    public static final String KEYPAD_SERVICE = "com.pos.service.keypad";

    /**
     * POS SP state changed broadcast
     */
    public static final String ACTION_SP_STATE_CHANGED = "com.pos.action.SP_STATE_CHANGED";
    public static final String ACTION_RECONNECT_POS_SERVICE = "com.pos.action.RECONNECT_POS_SERVICE";
    /**
     * Key under which a state value is passed. POS_SP_STATE_OFF and POS_SP_STATE_ON are the values
     * defined beside it.
     */
    public static final String EXTRA_STATE = "state";
    public static final int POS_SP_STATE_OFF = 0;
    public static final int POS_SP_STATE_ON = 1;

    /**
     * Hardware sensor trigger event broadcast
     */
    public static final String ACTION_HW_SENSOR_TRIGGERED =
            "com.pos.action.HW_SENSOR_TRIGGERED";
    public static final String EXTRA_SENSOR_VALUE = "sensor_value";
    public static final String EXTRA_TRIGGER_TIME = "trigger_time";

    public static final String ACTION_PRINTER_STATE_CHANGED =
            "com.pos.action.PRINTER_STATE_CHANGED";

    public static final String ACTION_PRINTER_PRINT_EMPTY_LINES =
            "com.pos.action.PRINTER_PRINT_EMPTY_LINES";
    /**
     * Key for a count of blank lines, defined beside the print-empty-lines action.
     */
    public static final String EXTRA_EMPTY_LINE_CNT = "empty_line_cnt";

    /* Debug level with default value */
    private static final int DEBUG_LEVEL = SystemProperties.getInt("persist.sys.pos.debug_level", 2);

    /**
     * The debug level defaults to 2 when persist.sys.pos.debug_level is unset, so DEBUG is true by
     * default. Level 0 turns it off unless ro.debuggable is 1, which forces it on.
     */
    public static final boolean DEBUG = (DEBUG_LEVEL > 0
            || SystemProperties.getInt("ro.debuggable", 0) == 1);


    /**
     * Needs level 2 or higher. With the default of 2 it is on. With level 1 only DEBUG stays on,
     * again unless ro.debuggable is 1.
     */
    public static final boolean DEBUG_CRITICAL = (DEBUG_LEVEL > 1
            || SystemProperties.getInt("ro.debuggable", 0) == 1);

    /**
     * Each feature switch is false unless its ro.pos property is set true. ro properties cannot be
     * changed once set on the device.
     */
    public static final boolean FEAUTURE_SUPPORT_MULTI_LISTENERS = SystemProperties.getBoolean("ro.pos.spt_multi_listeners", false);

    public static final boolean FEAUTURE_SUPPORT_DETECT_CARD_KEY_INPUT = SystemProperties.getBoolean("ro.pos.spt_dectcard_keyinput", false);

    public static final boolean FEAUTURE_SUPPORT_PRINT_PARAM_BY_BATTERY_LEVEL = SystemProperties.getBoolean("ro.pos.spt_print_by_bat_level", false);

    public static final boolean FEAUTURE_SUPPORT_PRINT_STEP_BY_KEYEVENT = SystemProperties.getBoolean("ro.pos.spt_print_step_by_key", false);

    /**
     * PERMISSION
     */
    public static final String PERMISSION_COMMUNICATION = "com.pos.permission.COMMUNICATION";

    public static final String PERMISSION_SECURITY = "com.pos.permission.SECURITY";

    public static final String PERMISSION_ACCESSORY_BEEP = "com.pos.permission.ACCESSORY_BEEP";

    public static final String PERMISSION_ACCESSORY_DATETIME = "com.pos.permission.ACCESSORY_DATETIME";

    public static final String PERMISSION_ACCESSORY_LED = "com.pos.permission.ACCESSORY_LED";

    public static final String PERMISSION_ACCESSORY_RFREGISTER = "com.pos.permission.ACCESSORY_RFREGISTER";

    public static final String PERMISSION_CARD_READER_MAG = "com.pos.permission.CARD_READER_MAG";

    public static final String PERMISSION_CARD_READER_ICC = "com.pos.permission.CARD_READER_ICC";

    public static final String PERMISSION_CARD_READER_PICC = "com.pos.permission.CARD_READER_PICC";

    public static final String PERMISSION_PRINTER = "com.pos.permission.PRINTER";

    public static final String PERMISSION_EMVCORE = "com.pos.permission.EMVCORE";


}

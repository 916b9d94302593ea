/*
 * Debug output helpers that do nothing unless LogUtil.ifShowLog is set: d forwards a message to
 * the Android debug log, and dumpHex prints a byte array to standard output as a hex dump of
 * sixteen bytes per row, each row prefixed by its starting offset.
 */
package com.tormerix.commu.tools;

import android.util.Log;

import com.tormerix.log.LogUtil;

public final class DebugHelper {
    public static void d(String TAG, String msg) {
        if (LogUtil.ifShowLog) {
            Log.d(TAG, msg);
        }
    }

    
    
    
    public static void dumpHex(byte[] body) {
        if (LogUtil.ifShowLog) {
            dumpHex(null, body);
        }
    }

   
    
    
    public static void dumpHex(String label, byte[] body) {
        if (LogUtil.ifShowLog) {
            int len = body.length;
            if (label == null) {
                label = "";
            }

            System.out.printf("-------------------------- " + label + "(len:%d) --------------------------\n", len);

            // Example: 20 bytes give two rows, at offsets 0x00000000 and 0x00000010. A newline
            // comes before each new row except the first, and one more after the loop.
            for (int i = 0; i < body.length; i++) {
                if (i % 16 == 0) {
                    if (i != 0) {
                        System.out.println();
                    }
                    System.out.printf("0x%08X    ", i);
                }
                System.out.printf("%02X ", body[i]);
            }
            System.out.println("");
        }
    }
}

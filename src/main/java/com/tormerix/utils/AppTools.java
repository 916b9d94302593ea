/*
 * Static helpers for a device SDK. They convert between a Bitmap and PNG bytes, test elapsed-time
 * timeouts, and gate operations on ServiceManager's SDK_VERSION. They also reject calls on an
 * unopened device and normalise a serial number. No state is shared; each method reads only its
 * arguments, the clock or the ServiceManager instance.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTools {

    /**
     * 转换图片成流
     *
     * @param bitmap
     * @return
     */
    public static byte[] getBytes(Bitmap bitmap) {
        LogUtil.si(AppTools.class, "Convert from bitmap to byte array");
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// PNG is lossless, so the quality value 100 does not change the output. The bitmap is
    	// recycled right after, so callers must not draw or reuse it once this returns.
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    	bitmap.recycle();
		byte[] bits = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.si(AppTools.class, "Convert from bitmap to byte array over");
		return bits;	
    }

    /**
     * 转换流成图片
     *
     * @param b 二进制串
     * @return
     */
    public static Bitmap getBitmap(byte[] b) {
        if (b != null) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }
    
    /**
     * 判断时间是否超时
     * @param starttime 开始时间
     * @param timeout 超时时间
     * @return
     */
    public static boolean isTimeout(long starttime, int timeout) {
        // Times are milliseconds from currentTimeMillis, and a negative timeout turns the check
        // off. With start 1000 and timeout 500, the result is false at 1500 (elapsed equals
        // timeout) and true at 1501.
        if (timeout >= 0 && System.currentTimeMillis() - starttime > timeout) {
            return true;
        }
        return false;
    }
    
    /**
     * 校验SDK版本号 当前SDK版本不高于比较的版本号时抛出异常
     * @param versionT 比较的版本号
     * @throws Exception
     */
    public static void validateSdkVersion(String versionT) throws Exception {
    	LogUtil.si(KeyTools.class, "validateSdkVersion");
    	// If versionT is null or lacks a '.' or '_', no check runs and the call passes. Only the
    	// integer after the first '_' is compared. With SDK_VERSION "1.0_12", target "1.0_10"
    	// passes and "1.0_12" throws, so the SDK number must be strictly greater. A non-numeric
    	// part makes parseInt throw NumberFormatException.
    	if (versionT!=null && versionT.contains(".") && versionT.contains("_")) {
    		if (ServiceManager.getInstence().SDK_VERSION!=null && ServiceManager.getInstence().SDK_VERSION.contains(".") && ServiceManager.getInstence().SDK_VERSION.contains("_")) {
    			String[] verT = versionT.split("_");
    			String[] verS = ServiceManager.getInstence().SDK_VERSION.split("_");
    			String[] dateT = verT[0].split(".");
    			String[] dateS = verS[0].split(".");
    			int versiondataT = Integer.parseInt(verT[1]);
    			int versiondataS = Integer.parseInt(verS[1]);
    			if (versiondataS > versiondataT) {
					return;
				} else {
					throw new Exception("It is not allowed to perform this operation on a lower than " + versionT + " version");
				}
    		} else {
    			// A missing or malformed SDK_VERSION counts as too old whenever a well-formed
    			// target is given.
    			throw new Exception("It is not allowed to perform this operation on a lower than " + versionT + " version.");
			}
		}
	}
    
    /**
     * 校验SDK版本号 当前SDK版本低于比较的版本号时抛出异常
     * @param versionT 比较的版本号
     * @throws Exception
     */
    public static void validateSdkVersionL(String versionT) throws Exception {
    	LogUtil.si(KeyTools.class, "validateSdkVersionL");
    	if (versionT!=null && versionT.contains(".") && versionT.contains("_")) {
    		if (ServiceManager.getInstence().SDK_VERSION!=null && ServiceManager.getInstence().SDK_VERSION.contains(".") && ServiceManager.getInstence().SDK_VERSION.contains("_")) {
    			String[] verT = versionT.split("_");
    			String[] verS = ServiceManager.getInstence().SDK_VERSION.split("_");
    			String[] dateT = verT[0].split(".");
    			String[] dateS = verS[0].split(".");
    			int versiondataT = Integer.parseInt(verT[1]);
    			int versiondataS = Integer.parseInt(verS[1]);
    			// Unlike validateSdkVersion, an equal number passes here. Only an SDK number below
    			// the target's throws, for example "1.0_9" against "1.0_10".
    			if (versiondataS < versiondataT) {
					throw new Exception("It's not allowed to be below " + versionT + " this operation is performed on the version");
				}
    		} else {
    			throw new Exception("It's not allowed to be below " + versionT + " this operation is performed on the version");
			}
		}
	}
    
	public static void validateApiIsExist(boolean isopen) throws Exception{
		if (!isopen) {
			throw new Exception("The device has not been opened，wrong operation!");
		}
	}
	
	public static String getFixedDeviceSn(String sn) {
		LogUtil.si(AppTools.class, "getFixedDeviceSn = " + sn);
		String fixedSn = sn;
		String sn0 = "0000150400001504";
		// sn must be non-null. Only serials starting with this prefix are changed, but replace
		// swaps every occurrence: "0000150400001504AB" becomes "00001504AB".
		if (sn.startsWith(sn0)) {
			LogUtil.se(AppTools.class, "You need to process the serial number!");
			fixedSn = sn.replace(sn0, "00001504");
		}
		LogUtil.si(AppTools.class, "fixedSn = " + fixedSn);
		return fixedSn;
	}
}

/*
 * Puts calls into a native verification library behind a flag. The static initializer tries to
 * load the library once, when the class is initialized, and stores the result in ServiceManager.
 * The instance flag isLibExist starts true and takes that stored result only when init() is
 * called. Each verify method logs the flag and passes a string command to a native method only
 * while the flag is true. The fixed-purpose methods send a set label, such as "scan" or "print
 * <width>", through verifyData. The class is reached through a lazily created singleton.
 */
package com.tormerix.verify;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

public class DataVerify {
	/**
	 * Stays true until init() copies the load result from ServiceManager.
	 */
	private boolean isLibExist = true;
	static{
    	try{
    		LogUtil.si(DataVerify.class, "System.loadLibrary");
    		System.loadLibrary("bw_verify");
    		LogUtil.si(DataVerify.class, "System.loadLibrary success");
    		ServiceManager.getInstence().setIsLibExist(true);
    	}catch(Throwable e){
    		LogUtil.si(DataVerify.class, "No verify library");
    		ServiceManager.getInstence().setIsLibExist(false);
    	}
	}
	private static DataVerify instance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DataVerify getInstance(){
		if(instance == null){
			instance = new DataVerify();
		}
		return instance;
	}
	private DataVerify(){}
	
	public void verifyData(String msg){
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		VerifyData(msg);
	}
	public void verifyPrint(String msg){
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		VerifyPrint(msg);
	}
	public void verifySelf(String msg){
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		VerifySelf(msg);
	}
	
	
	private static final String scan = "scan";
	private static final String search = "search";
	private static final String mag = "mag";
	private static final String icc = "icc";
	private static final String picc = "picc";
	private static final String print = "print";
	public void verifyScan(){
		LogUtil.si(DataVerify.class, "verifyScan>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		verifyData(scan);
	}
	public void verifySearch(){
		LogUtil.si(DataVerify.class, "verifySearch>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		verifyData(search);
	}
	public void verifyMag(){
		LogUtil.si(DataVerify.class, "verifyMag>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		verifyData(mag);
	}
	public void verifyIcc(){
		LogUtil.si(DataVerify.class, "verifyIcc>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		verifyData(icc);
	}
	public void verifyPicc(){
		LogUtil.si(DataVerify.class, "verifyPicc>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		verifyData(picc);
	}
	/**
	 * The width follows a space, so a width of 384 sends "print 384" to VerifyData.
	 */
	public void verifyPrint(int width){
	
		LogUtil.si(DataVerify.class, "verifyPrint>>>" + width);
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
		verifyData(print + " " + width);
	}
	
	/**
	 * Until this runs, isLibExist keeps its default of true, whatever the library load outcome
	 * was.
	 */
	public void init(){
		LogUtil.si(DataVerify.class, "init");
		isLibExist = ServiceManager.getInstence().getIsLibExist();
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
	}
	
	/**
	 * These are bound to the library loaded in the static block.
	 */
	private native void VerifyData(String param);
	private native void VerifyPrint(String param);
	private native void VerifySelf(String param);
}

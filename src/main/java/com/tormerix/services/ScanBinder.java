/*
 * Starts a barcode scan on behalf of a JavaScript caller and routes the result back through a
 * broadcast receiver. Each start method stores the caller's callback and timeout, registers a
 * fresh BarcodeBroadcastReceiver for the action held in ScanBroadCast, and then picks one of two
 * paths from system properties. On the scan-service path it sends a broadcast (SPECIAL_SCAN or
 * ZXING_SCAN) with extras that depend on the method. On the local path it launches a scan activity
 * in a new task. The methods differ only in the extras they attach; stopScan asks the scanner to
 * stop with a broadcast.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanBinder extends BaseService {

	/**
	 * Overwritten by every start method, so only the most recent caller's callback is handed to
	 * the newly built receiver.
	 */
	private OnBarcodeCallBack barcode_callback = null;

	/**
	 * Holds only the receiver registered by the latest start call; the reference to any earlier
	 * one is replaced, not unregistered here.
	 */
	private BarcodeBroadcastReceiver receiver = null;

	/**
	 * Read by the start methods at registration time, so a change made through setScanBroadCast
	 * applies to later start calls only.
	 */
	private String ScanBroadCast="BarcodeResultAction";
	
	/**
	 * The stored context is used by every method here to register receivers, send broadcasts and
	 * start activities, so a null context fails at the first registerReceiver call.
	 */
	public ScanBinder(Context context) {
		LogUtil.si(getClass(), "创建扫码句柄");
		LogUtil.si(getClass(), "Create the scan handle");
		androidContext = context;
	}

	/**
	 * 跳转到扫码界面
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public void startScan(long timeout, OnBarcodeCallBack barcodeCallBack) throws Exception {
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		// Both checks run before any field is touched, so if either one throws, the previous
		// callback, receiver and ScanTimeout stay as they were.
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		// ScanTimeout lives on the GlobalTransData singleton, so the value from the latest start
		// call replaces any earlier one for every reader of that shared field.
		GlobalTransData.getInstance().ScanTimeout = timeout;

		// A new receiver is built on every call with the current callback and context, and the
		// filter matches only the action string currently in ScanBroadCast.
		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);

		if (null == receiver) {
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
		}
		if (null == filter) {
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if (null == androidContext) {
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		// The receiver is registered before the scan is triggered below, so it is already
		// listening when the service or activity starts.
		androidContext.registerReceiver(receiver, filter);
		// Example: with ro.scan.ifscanservicesupport set to exactly "true", the broadcast path is
		// taken; if it is absent or holds another value such as "TRUE" (equals is case-sensitive),
		// the local activity path runs instead.
		String scanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(null != scanServiceSupport && scanServiceSupport.equals("true")){
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			// If the read-only property exists with any value, even "false", the persist property
			// is not consulted.
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(null == ifusespecial){
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(null != ifusespecial && ifusespecial.equals("true")){
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				// The read-only property wins; the persist property is read only when the read-only
				// one is absent, and type "1" is used when neither is set.
				String type = AppUtil.getProp("ro.scan.specialscantype", null);
				if(null == type){
					type = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码" + type);
				LogUtil.si(getClass(), "Sweep code coding " + type);
				// The resolved type is attached under the key "ro.scan.specialscantype"; for
				// example, if neither type property is set, the extra is "1".
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				androidContext.sendBroadcast(intent);
			}else{
				// When the special-scan switch is not exactly "true", a plain ZXING_SCAN broadcast
				// with no extras is sent.
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				androidContext.sendBroadcast(intent);
			}
		}else{
			// verifyScan runs before the activity is launched; an exception from it propagates out
			// of this method and the activity is not started.
			DataVerify.getInstance().verifyScan();
			Intent intent = new Intent();
			// The context may not be an Activity, and Android refuses startActivity from a
			// non-Activity context unless FLAG_ACTIVITY_NEW_TASK is set.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
	}

	/**
	 * 跳转到扫码界面
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public void startScan(long timeout, boolean ifneedSwich, OnBarcodeCallBack barcodeCallBack) throws Exception {
		// The setup and routing match the two-argument startScan; only the SPECIAL_SCAN broadcast
		// carries ifneedSwich.
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);

		if (null == receiver) {
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
		}
		if (null == filter) {
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if (null == androidContext) {
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);
		String scanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(null != scanServiceSupport && scanServiceSupport.equals("true")){
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(null == ifusespecial){
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(null != ifusespecial && ifusespecial.equals("true")){
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type = AppUtil.getProp("ro.scan.specialscantype", null);
				if(null == type){
					type = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码" + type);
				LogUtil.si(getClass(), "Sweep code coding " + type);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				// The flag goes out under the key "ifneedswitch". The ZXING_SCAN broadcast and the
				// local activity launch below do not pass it.
				intent.putExtra("ifneedswitch", ifneedSwich);
				androidContext.sendBroadcast(intent);
			}else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				androidContext.sendBroadcast(intent);
			}
		}else{
			DataVerify.getInstance().verifyScan();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
	}

	/**
	 * 关闭扫码
	 */
	@JavascriptInterface
	public void stopScan() {
		// This only sends the STOP_SCAN broadcast. It does not check the scan-service property, so
		// it is sent on the local path too, and it leaves the receiver and callback as they are.
		LogUtil.e(getClass(), "准备关闭扫码");
		Intent intent = new Intent("android.intent.action.STOP_SCAN");
		androidContext.sendBroadcast(intent);
	}

	/**
	 * 扫码，跳转到扫码界面后自动不退出
	 * 
	 * @param timeout
	 * @param barcodeCallBack
	 * @throws Exception
	 */
	@JavascriptInterface
	public void startScanUninterrupt(long timeout, OnBarcodeCallBack barcodeCallBack) throws Exception {
		// The setup and routing match startScan. Both broadcasts add ifContinue=true, while the
		// local activity launch carries no such extra.
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;

		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);

		if (null == receiver) {
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
		}
		if (null == filter) {
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if (null == androidContext) {
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);
		String scanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(null != scanServiceSupport && scanServiceSupport.equals("true")){
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(null == ifusespecial){
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(null != ifusespecial && ifusespecial.equals("true")){
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type = AppUtil.getProp("ro.scan.specialscantype", null);
				if(null == type){
					type = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码" + type);
				LogUtil.si(getClass(), "Sweep code coding " + type);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				intent.putExtra("ifContinue", true);
				androidContext.sendBroadcast(intent);
			}else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("ifContinue", true);
				androidContext.sendBroadcast(intent);
			}
		}else{
			DataVerify.getInstance().verifyScan();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
	}

	/**
	 * 扫码，跳转到扫码界面后自动不退出
	 * 
	 * @param target
	 * @param timeout
	 * @param barcodeCallBack
	 * @throws Exception
	 */
	@JavascriptInterface
	public void startTargetScanUninterrupt(int target, long timeout, OnBarcodeCallBack barcodeCallBack)
			throws Exception {
		// This combines startTargetScan and startScanUninterrupt: both broadcasts carry target and
		// ifContinue=true, and the local activity path passes neither.
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;

		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);

		if (null == receiver) {
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
		}
		if (null == filter) {
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if (null == androidContext) {
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);
		String scanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(null != scanServiceSupport && scanServiceSupport.equals("true")){
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(null == ifusespecial){
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(null != ifusespecial && ifusespecial.equals("true")){
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type = AppUtil.getProp("ro.scan.specialscantype", null);
				if(null == type){
					type = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码" + type);
				LogUtil.si(getClass(), "Sweep code coding " + type);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				// The target is attached as an int extra, unchanged from the caller.
				intent.putExtra("target", target);
				intent.putExtra("ifContinue", true);
				androidContext.sendBroadcast(intent);
			}else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("ifContinue", true);
				intent.putExtra("target", target);
				androidContext.sendBroadcast(intent);
			}
		}else{
			DataVerify.getInstance().verifyScan();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
	}

	/**
	 * 跳转到扫码界面
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public void startTargetScan(int target, long timeout, OnBarcodeCallBack barcodeCallBack) throws Exception {
		// The setup and routing match startScan. Both broadcasts carry the caller's target, and no
		// ifContinue extra is added.
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;

		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);

		if (null == receiver) {
			LogUtil.si(getClass(), "receiver为空");
			LogUtil.si(getClass(), "receiver is empty");
		}
		if (null == filter) {
			LogUtil.si(getClass(), "filter为空");
			LogUtil.si(getClass(), "filter is empty");
		}
		if (null == androidContext) {
			LogUtil.si(getClass(), "mContext为空");
			LogUtil.si(getClass(), "mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);
		String scanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(null != scanServiceSupport && scanServiceSupport.equals("true")){
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if(null == ifusespecial){
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan", null);
			}
			if(null != ifusespecial && ifusespecial.equals("true")){
				LogUtil.si(getClass(), "系统配置使用特殊扫码！");
				LogUtil.si(getClass(), "Special scan code for system configuration!");
				String type = AppUtil.getProp("ro.scan.specialscantype", null);
				if(null == type){
					type = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(), "扫码编码" + type);
				LogUtil.si(getClass(), "Sweep code coding " + type);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", type);
				intent.putExtra("target", target);
				androidContext.sendBroadcast(intent);
			}else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("target", target);
				androidContext.sendBroadcast(intent);
			}
		}else{
			DataVerify.getInstance().verifyScan();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}
	}

	/**
	 * Unlike the other start methods, the service path here skips the special-scan properties and
	 * always sends a bare ZXING_SCAN. The local path launches ZbarScanActivity without calling
	 * DataVerify.verifyScan.
	 */
	@JavascriptInterface
	public void startScanZbar(long timeout, OnBarcodeCallBack barcodeCallBack) throws Exception{
		LogUtil.si(getClass(), "跳转到扫码界面");
		LogUtil.si(getClass(), "Jump to the scan interface");
		validateMinNumber(timeout, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		// This registers the receiver with no null logging around it; a null context fails here.
		androidContext.registerReceiver(receiver, filter);
		
		String scanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if(null != scanServiceSupport && scanServiceSupport.equals("true")){
			LogUtil.si(getClass(), "存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(), "There is a scan service，do not use local resources");
			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(intent);

		}else{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, ZbarScanActivity.class);
				
			androidContext.startActivity(intent);
			
		}
	}
	
	/**
	 * 设置扫码返回广播,广播接收服务类会根据此广播获取扫码结果
	 * @param scanBroadCast 广播内容
	 */
	public void setScanBroadCast(String scanBroadCast){
		// The value is not validated, and receivers already registered keep the filter built from
		// the old value.
		ScanBroadCast = scanBroadCast;
	}
}

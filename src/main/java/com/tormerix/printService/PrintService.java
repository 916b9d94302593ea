/*
 * Collects text and bitmap print items, sends them to the printer accessory as numbered
 * raw-command packages, and reports the outcome to one OnPrinterListener. Callers reset state with
 * cleanCache, queue items with addTextToCurCache or addBmpToCurCache, and then call print. A
 * background thread started by print pulls chunks from PrintStack until it reaches the final one.
 * PrintEventListener counts package replies in callbacktime, compares them with printTime
 * (packages sent), and raises errors on non-zero status. A watchdog thread and reportFinish ensure
 * onFinish fires at most once even if replies stop, while printText and printBmp send a whole
 * rendered buffer immediately, outside this counting.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

/**
 * 处理打印的服务类
 * 提供如下接口  加入数据  及时传送  结束传送  三个步骤
 */
public class PrintService {
	
	public static final int NORMALPRINTER=1;
	public static final int DOCPRINTER=4;
	
	
	private static PrintService instance = null;
	
	private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
	private PrintEventListener printEventListener = new PrintEventListener();
	private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
	int position=0;
	/**
	 * Set by onError or by any failing reply to stop the send loop in print; only cleanCache
	 * clears it.
	 */
	volatile boolean exit=false;
	
	private PrintPrepareService service = null;
	private PrintParams printParams=null;
	private OnPrinterListener listener=null;
	private int printIndex=0;
	/**
	 * True once the final chunk has been handed off, so a success reply can be taken as the end of
	 * the job.
	 */
	volatile boolean printFinish=false;
	/**
	 * Guards the single terminal callback: once set, no onFinish and no further onError is
	 * delivered until cleanCache clears it.
	 */
	volatile boolean ifcallback=false;
	/**
	 * printTime counts packages sent by print and callbacktime counts replies longer than one
	 * byte; completion needs the two to be equal.
	 */
	volatile int printTime=0;
	volatile int callbacktime=0;
	/**
	 * Sequence number passed to PrintCmd.getCmd and restarted at 1 per job; as a byte it wraps to
	 * negative values past 127.
	 */
	byte pkgNum=1;
	int printerType=1;

	
	private  PrintService()
	{
		 service=new PrintPrepareService();
		 printParams=new PrintParams(1,0,10);
	}
	public static PrintService getInstance (){
		if(instance==null){
			instance = new  PrintService();
		}
		return instance;
	}
	/**
	 * 清除缓存  把所有排队要打印的数据清空 重置 
	 * 为下一次打印准备
	 */
	public void cleanCache(){
		// Must run before queuing a new job: besides emptying both queues it resets the counters
		// and flags that print relies on, and re-registers the listener that setPrintGray removes.
		service.clean();
		PrintStack.getInstance().clear();
		printTime=0;
		callbacktime=0;
		exit=false;
		printFinish=false;
		ifcallback=false;
		mPosAccessoryManager.registerListener(printEventListener);
		
	}
	
	public void setPrintGray(int gray){
		// Payload is 0x41, length 2, then gray as high and low bytes; gray 300 gives 0x01 and
		// 0x2C.
		byte[] buffer={(byte) 0x41,0x02,(byte) (gray/256),(byte) (gray%256)};
		// While unregistered, the reply to this command does not reach onTransmitRawCmdRet, so it
		// is not counted as a print callback.
		mPosAccessoryManager.unregisterListener(printEventListener);
		// When the serial-port number API exists, commands go to port spNum - 1; otherwise plain
		// transmitRawCmd is used, the same choice made for every send here.
		if (ServiceManager.getInstence().isGetSpNumApiExist()) {
			mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, true,
                    PrintCmd.getCmdGray((byte) 0x31, buffer, (byte) 1), new PosByteArray());
		}
		else {
			mPosAccessoryManager.transmitRawCmd(true,
                    PrintCmd.getCmdGray((byte) 0x31, buffer, (byte) 1), new PosByteArray());
		}
	}
	/**
	 * 设置打印参数
	 * @param mPrintParams
	 */
	public void setPrintParams(PrintParams mPrintParams){
			printParams=mPrintParams;
	}
	/**
	 * 加入数据到队列中
	 * @param text
	 */
	public void addTextToCurCache(String text){
		// Clones the current printParams for this item, so a later setPrintParams applies only to
		// items added after it.
		service.addText(text, printParams.DeepClone());
		
	}
	/**
	 * 加入图片
	 * @param bitmap
	 */
	public void addBmpToCurCache(Bitmap bitmap){
		service.addBitmap(bitmap, printParams.DeepClone());
		
	}
	/**
	 * 重载
	 * @param text
	 * @param mPrintParams
	 */
	public void addTextToCurCache(String text,PrintParams mPrintParams){
		service.addText(text,mPrintParams.DeepClone());
		
	}
	/**
	 * 重载
	 * @param bitmap
	 * @param mPrintParams
	 */
	public void addBmpToCurCache(Bitmap bitmap,PrintParams mPrintParams){
		service.addBitmap(bitmap, mPrintParams.DeepClone());
		
	}
	
	/**
	 * 启动打印
	 * @param listen
	 */
	public void  print(OnPrinterListener listen){
		listener=listen;
		listener.onStart();
		// The thread below reads PrintStack concurrently, where status 0 means more lines are
		// still pending.
		service.doWork();
		mPosAccessoryManager.registerListener(printEventListener);
		pkgNum=1;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				printIndex=0;
				// Polls without sleeping: status 1 sends a full chunk, status 0 retries, and
				// status 2 sends the last chunk and leaves the loop.
				while(!exit){	
				
					PrintStatusBean  bean = PrintStack.getInstance().getPrintData();
					LogUtil.si(this.getClass(), LogUtil.LOG_PRINT,"获取打印队列状态  "+bean.getStatus());
					if(bean.getStatus()==1){
						printTime++;
						if (ServiceManager.getInstence().isGetSpNumApiExist()) {
							mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, false,
                                                                  PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum), new PosByteArray());
						}
						else {
							mPosAccessoryManager.transmitRawCmd(false,
                                    PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum),
                                    new PosByteArray());
						}
						pkgNum++;

					}else if(bean.getStatus()==0){

					}else if(bean.getStatus()==2){
						
						// printTime is raised and printFinish set before sending, so a reply that
						// comes back quickly already sees the final totals.
						if(bean.getData()!=null){
							printTime++;
							printFinish=true;
							
							// Fallback: report completion if the callbacks stop arriving
							new Thread(new Runnable() {
								
								@Override
								public void run() {

									// Every 100 ms it checks the replies. If all have arrived, the
									// listener path has reported and it returns. If none came in
									// the last interval, it reports finish itself. With printTime
									// 5 and replies reading 4, then 4, it breaks at the second
									// check.
									int callbacktimeOld=callbacktime;
									while(true)
									{					
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										if (callbacktime == printTime)
											return;
										else if (callbacktime == callbacktimeOld)
											break;
										else
											callbacktimeOld = callbacktime;
									}
									reportFinish();
									
								}
							}).start();
							if (ServiceManager.getInstence().isGetSpNumApiExist()) {
								mPosAccessoryManager.transmitRawCmdEx(
                                        ServiceManager.getInstence().spNum - 1, false,
                                        PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum),
                                        new PosByteArray());
							}
							else {
								mPosAccessoryManager.transmitRawCmd(false,
                                        PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum),
                                        new PosByteArray());
							}
							pkgNum++;

						} else {
							// Without final data, finish is reported here only if every sent
							// package is already acknowledged; otherwise the success-reply path
							// does it.
							printFinish = true;
							if (callbacktime == printTime)
								reportFinish();
						}
						break;
					}
				}	
			}
		}).start();
		
	}
	
	public void printText(String text, PrintParams mPrintParams) {
		byte[] buffer = DataCollecter.getTextPrintData(text, mPrintParams);
		printRowData(buffer);
	}
	
	public void printBmp(Bitmap bitmap, PrintParams mPrintParams) {
		byte[] buffer = DataCollecter.getBmpPrintData(bitmap, mPrintParams);
		printRowData(buffer);
	}
	
	private void printRowData(byte[] buffer) {
		// Splits into chunks of ONETIME*48 bytes plus a remainder. With chunk size C, a 2.5C
		// buffer gives packages of C, C and 0.5C, and an exact 2C buffer gives a third,
		// zero-length package.
		int times = buffer.length / (DataCollecter.ONETIME * 48) + 1;
		pkgNum = 1;
		for (int i = 0; i < times; i++) {
			byte[] buff;
			if (i == (times - 1)) {
				buff = new byte[buffer.length - DataCollecter.ONETIME * 48 * (times - 1)];
			} else {
				buff = new byte[DataCollecter.ONETIME * 48];
			}
			System.arraycopy(buffer, DataCollecter.ONETIME * 48 * i, buff, 0, buff.length);
			if (ServiceManager.getInstence().isGetSpNumApiExist()) {
				mPosAccessoryManager.transmitRawCmdEx(ServiceManager.getInstence().spNum - 1, false,
						PrintCmd.getCmd((byte) 0X32, buff, pkgNum), new PosByteArray());
			} else {
				mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0X32, buff, pkgNum),
						new PosByteArray());
			}
			pkgNum++;
		}
	}
	
	
	/**
	 * Synchronized with the ifcallback check so that the send thread, the watchdog and the reply
	 * listener together deliver onFinish at most once.
	 */
	private synchronized void reportFinish() {
		if (!ifcallback) {
			ifcallback = true;
			mPosAccessoryManager.getSpVersion();
			listener.onFinish();
		}
	}
	
	public class PrintEventListener implements PosAccessoryManager.EventListener {
		public void onError(PosAccessoryManager paramPosAccessoryManager,
				int paramInt1, int paramInt2) {
			LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "onError " + paramInt1+" "+paramInt2);
			// Only stops the send loop; no listener callback is made for this event.
			exit=true;
		}
		
		public void onInfo(PosAccessoryManager paramPosAccessoryManager,
				int paramInt1, int paramInt2) {
			LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "onInfo " + paramInt1+" "+paramInt2);
		}
		
		public void onTransmitRawCmdRet(
				PosAccessoryManager paramPosAccessoryManager, byte[] data) {
			LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "onTransmitRawCmdRet " + BCDHelper.hex2DebugHexString(data, data.length));
			// Replies of one byte or less are neither counted nor checked; bytes 5 and 6 of longer
			// replies form the status.
			if (data.length > 1) {
				callbacktime++;
				LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "printTime " + printTime);
				LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "callbacktime " + callbacktime);
				if (data[5] == (byte) 0x00 && data[6] == (byte) 0x00) {
					// Success ends the job only when this reply matches the last sent package and
					// the final chunk has gone out.
					if (callbacktime == printTime) {
						if (printFinish) {
							reportFinish();
						}
					}
				} else if (data[5] == (byte) 0xFD && data[6] == (byte) 0xA7) {
					// Any failing status stops the loop, and through ifcallback only the first
					// error is reported and a later onFinish is suppressed.
					if (!ifcallback) {
						LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "缺纸");
						LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "Paper deficiency");
						exit = true;
						ifcallback = true;
						listener.onError(-40002, "Printer needs paper");
					}
				} else if (data[5] == (byte) 0xFD && data[6] == (byte) 0xA6) {
					if (!ifcallback) {
						LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "过热");
						LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "overheating");
						exit = true;
						ifcallback = true;
						listener.onError(-40003, "The printer is overheating");
					}
				} else {
					if (!ifcallback) {
						exit = true;
						ifcallback = true;
						listener.onError(-40005, "Other errors");
					}
				}
			}
		}
	}
}

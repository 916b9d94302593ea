/*
 * Wraps a printer owned by a system service, reached through the Binder service manager, so an app
 * can list printers, open one, fill its print cache and print. Static methods call the service
 * directly. open() builds an instance whose constructor asks the service for a per-printer client,
 * and each instance method forwards to that client and returns its status code, or -1 when the
 * remote call throws. Service events arrive on Binder threads in PrinterListener, are posted as
 * Messages to EventHandler, and reach the app's EventListener on the looper chosen at
 * construction. After release() every instance method throws NullPointerException.
 */
package com.pos.sdk.printer;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.utils.PosParameters;
import com.pos.sdk.utils.PosUtils;

/*
 * 说  明：POS打印组件客户端接口类，主要用于对打印功能类的操作。
 */
public class PosPrinter {
    private static final String TAG = "PosPrinter";
    private static final boolean DEBUG = PosConstants.DEBUG;

    public static final int  PRINTER_TYPE_THERMO   = 1;
    public static final int  PRINTER_TYPE_OPTICAL  = 2;
    public static final int  PRINTER_TYPE_DIGITAL  = 3;
    public static final int  PRINTER_TYPE_BLUETOOTH = 4;

    public static final int  PRINTER_STATE_NONE     = 0;
    public static final int  PRINTER_STATE_IDLE     = 1;
    public static final int  PRINTER_STATE_CACHING  = 2;
    public static final int  PRINTER_STATE_PRINTING = 3;
    public static final int  PRINTER_STATE_NO_PAPER = 4;
    public static final int  PRINTER_STATE_TEMP_OVERHEAT = 5;
    public static final int  PRINTER_STATE_ERROR    = 6;
    public static final int  PRINTER_STATE_DISCONNECTED = 7;
    public static final int  PRINTER_STATE_NO_BATTERY = 8;

    public static final int  PRINTER_ERROR_OVER_HEAT  = 1;
    public static final int  PRINTER_ERROR_NO_PAPER   = 2;
    public static final int  PRINTER_ERROR_CACHE_OVERLOAD = 3;
    public static final int  PRINTER_ERROR_STATE      = 4;
    public static final int  PRINTER_ERROR_NO_BLACKMARK = 5;
    public static final int  PRINTER_ERROR_NO_BATTERY = 6;

    public static final int  PRINTER_INFO_STATE_CHANGED = 1;

    /**
     * Message.what codes used only between PrinterListener, which posts them, and EventHandler,
     * which dispatches them; the service's own info or error code travels separately in arg1.
     */
    public static final int PRINTER_MSG_ONINFO = 1;
    public static final int PRINTER_MSG_ONERROR = 2;
    public static final int PRINTER_MSG_CURSOR_CHANGED = 3;

    /**
     * Token Binder created once per instance; the same object is passed to createPrinter in the
     * constructor and to removePrinter in release().
     */
    private IBinder mICallBack;
    /**
     * Per-printer client from the service; null after a successful release(), and every instance
     * method checks it before doing anything.
     */
    private IPosPrinterClient mPosPrinter;
    /**
     * Stays null when neither the creating thread's looper nor the main looper exists;
     * PrinterListener then drops every event.
     */
    private EventHandler mEventHandler;
    private PrinterListener mPrinterListener;
    /**
     * Read by EventHandler at dispatch time, not at post time, so it may be set or replaced at any
     * point after open.
     */
    private EventListener mEventListener;

    /*
     * 功    能：获取当前的打印机个数
     * 限    制：无
     * 返 回 值：返回int型的数据，为当前的打印机个数
     */
    public static final int getNumberOfPrinters() {
        // Stays 0 if the remote call throws, so a service failure looks the same as having no
        // printers; open() relies on this count.
        int count = 0;
        try {
            IPosPrinterService s = getService();
            count =  s.getNumberOfPrinters();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /*
     * 功    能：获取指定编号的打印机信息
     * 限    制：索引号超出范围后，无法获取打印机信息
     * 参数说明：id: 打印机索引编号; info: 用于接收打印机信息的对象
     */
    public static void getPrinterInfo(int id, PosPrinterInfo info) {
        // Nothing is returned; on RemoteException the error is only printed and info gets no new
        // data from this call.
        try {
            IPosPrinterService s = getService();
            s.getPrinterInfo(id, info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * 功    能：获取指定编号的打印机状态信息
     * 限    制：索引号超出范围后，无法获取打印机信息
     * 参数说明：id: 打印机索引编号
     * 返 回 值：返回PosPrintStateInfo类型的对象，包含打印机型号信息和状态信息
     */
    public static PosPrintStateInfo getPrintStateInfo(int id) {
        // Returns null when the remote call throws, so callers must check the result before using
        // it.
        PosPrintStateInfo stateInfo = null;
        try {
            IPosPrinterService s = getService();
            stateInfo = s.getPrintStateInfo(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return stateInfo;
    }

    /*
     * 功    能：打开指定编号的打印机
     * 限    制：索引号超出范围后，无法打开打印机
     * 参数说明：id: 要打开的打印机编号
     * 返 回 值：返回已打开的PosPrinter对象
     */
    public static PosPrinter open(int id) {
        // No range check on id here; the constructor throws NullPointerException when the service
        // gives back no client.
        return new PosPrinter(id);
    }

    /*
     * 功    能：打开默认的打印机
     * 限    制：无
     * 返 回 值：返回已打开的PosPrinter对象，没有打印机时返回null
     */
    public static PosPrinter open() {
        // Uses index 0 only when at least one printer is reported, and returns null otherwise,
        // including when the count query failed and fell back to 0.
        int count = getNumberOfPrinters();
        if (count > 0)
            return new PosPrinter(0);
        else
            return null;
    }

    /**
     * Looks the service up by its registered name on every call instead of caching the Binder.
     */
    private static IPosPrinterService getService() {
        return IPosPrinterService.Stub.asInterface(ServiceManager.getService("com.pos.service.printer"));
    }

    /**
     * Gets a client bound to printer id, picks the looper for events and registers the listener;
     * any RemoteException, or a null client, ends in NullPointerException so no half-built
     * instance is returned.
     */
    private PosPrinter(int id) {
        try {
            Looper looper;
            mICallBack = new Binder();
            mPosPrinter = getService().createPrinter(id, mICallBack);
            // The current thread's looper wins over the main looper; the handler exists before
            // registerListener runs, so callbacks that arrive right after registration already
            // have a queue.
            if ((looper = Looper.myLooper()) != null) {
                mEventHandler = new EventHandler(this, looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
            mPrinterListener = new PrinterListener();
            mPosPrinter.registerListener(mPrinterListener);
        } catch (RemoteException e) {
            // A failure inside registerListener also lands here and discards a client that
            // createPrinter already returned.
            mPosPrinter = null;
        }
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        PosUtils.checkVersion("PosPrinter");
    }

    /*
     * 功    能：释放打印机对象所使用的资源
     * 限    制：使用结束后需要调用，以释放系统资源
     */
    public void release() {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        try {
            // Unregisters the listener, releases the client, then removes it from the service
            // using the same token as the constructor.
            mPosPrinter.unregisterListener(mPrinterListener);
            mPosPrinter.release();
            getService().removePrinter(mPosPrinter, mICallBack);
            // Cleared only when all three calls succeed; if one throws, the field keeps its value
            // and release() may be called again.
            mPosPrinter = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * 功    能：设置打印机的默认打印参数
     * 限    制：无
     * 参数说明：params: 默认打印参数对象
     */
    public void setParameters(Parameters params) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        try {
            // Parameters travel to the service as one flattened string, the same form
            // getParameters() unflattens.
            mPosPrinter.setParameters(params.flatten());
        } catch (RemoteException e) {
            e.printStackTrace();
            // Unlike the other instance methods, a remote failure here is rethrown instead of
            // being reported through a return value.
            throw new RuntimeException("setParameters failed", e);
        }
    }

    /*
     * 功    能：获取打印机的默认打印参数
     * 限    制：无
     * 返 回 值：返回默认打印参数对象
     */
    public Parameters getParameters() {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        Parameters params = null;
        try {
            // A fresh object is filled wholly from the service's string, so it reflects the
            // printer's current defaults.
            params = new Parameters();
            String flat = mPosPrinter.getParameters();
            params.unflatten(flat);
        } catch (RemoteException e) {
            e.printStackTrace();
            // On remote failure the caller gets null, not an empty parameter set.
            params = null;
        }
        return params;
    }

    /*
     * 功    能：获取打印机的状态信息
     * 限    制：无
     * 参数说明：stateInfo: 接收打印机状态参数对象实例
     */
    public void getPrintStateInfo(PosPrintStateInfo stateInfo) {
        // Fills the caller's stateInfo; unlike the static getPrintStateInfo(int) it allocates
        // nothing, and on RemoteException the object gets no new data.
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        try {
            mPosPrinter.getPrintStateInfo(stateInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*
     * 功    能：设置打印机缓存空间的打印位置
     * 限    制：当打印机缓存数据被打印后，需要调用此接口重新设置打印位置
     * 参数说明：x: 从横向处起始的偏移像素，此参数暂不使用， y: 从纵向处起始的偏移像素，以打印空间的顶部为0
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
	@Deprecated
    public int setCursor(int x, int y) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        // -1 is produced only when the remote call throws; every other value is whatever the
        // service returns.
        int ret = -1;
        try {
            // Takes explicit coordinates, like addTextToCache and addBmpToCache, while the
            // CurCache methods place content at the current cursor.
            ret = mPosPrinter.setCursor(x, y);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：向打印机添加一个文本渲染对象到缓存区
     * 限    制：指定的打印机或服务不存在，无法使用
     * 参数说明：text: 要打印的文字， x: 从横向处起始的偏移像素，需要小于打印空间的宽度，
     *         y: 从纵向处起始的偏移像素，需要小于打印空间的高度
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误,   PosErrorCode.ERROR_LOGIC:x或y的值越界
     */
	@Deprecated
    public int addTextToCache(String text, int x, int y) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.addTextToCache(text, x, y);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：指定打印偏移量走纸尺寸
     * 限    制：1、必须要有打印内容 2、成功传入打印缓存后立刻发送打印命令
     * 参数说明：step：偏移量步长
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int setPrintCtrlFeed(int step) {
    	// Same as the three-argument form with black-mark detection 0 and threshold 0.
    	return setPrintCtrlFeed(step,0,0);
    }
    /*
     * 功    能：指定定点黑标走纸和偏移量走纸尺寸
     * 限    制：1、必须要有打印内容 2、成功传入打印缓存后立刻发送打印命令
     * 参数说明：step：偏移量步长 / detecOffset：定点黑标判断;0：无 1：是(需设备支持黑标) 
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int setPrintCtrlFeed(int step,int detecOffset) {
    	// Threshold defaults to 0.
    	return setPrintCtrlFeed(step,detecOffset,0);
    }
    /*
     * 功    能：指定定点黑标走纸和偏移量走纸尺寸
     * 限    制：1、必须要有打印内容 2、成功传入打印缓存后立刻发送打印命令
     * 参数说明：step：偏移量步长 / detecOffset：定点黑标判断;0：无 1：是(需设备支持黑标)
     *         /blackMark:黑标检测阈值(需设备支持黑标)
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int setPrintCtrlFeed(int step,int detecOffset,int blackMark) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.setPrintCtrlFeed(step,detecOffset,blackMark);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
    /*
     * 功    能：向打印机添加当前文本渲染对象到缓存区
     * 限    注：打印起始点为当前光标所在的位置
     * 参数说明：text：要打印的文本内容。
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误,   PosErrorCode.ERROR_LOGIC:x或y的值越界
     */
    public int addTextToCurCache(String text) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.addTextToCurCache(text);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：向打印机添加一个图片渲染对象到缓存区
     * 限    注：指定的打印机或服务不存在，无法使用
     * 参数说明：fileName: 图片位置（支持扩展存储卡上的图片）， x: 从横向处起始的偏移像素，需要小于打印空间的宽度，
     *         y: 从纵向处起始的偏移像素，需要小于打印空间的高度
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误,   PosErrorCode.ERROR_LOGIC:x或y的值越界,
     *          PosErrorCode.ERROR_MEMORY:内存分配失败,
     *          PosErrorCode.ERROR_OVERLOAD:打印内容超出的打印空间
     */
	@Deprecated
    public int addBmpToCache(String fileName, int x, int y) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.addBmpToCache(fileName, x, y);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：向打印机添加当前图片渲染对象到缓存区
     * 限    制：(1)在调用前需要调用addTextToCurCache来设置锚点
     *         (2)指定的打印机或服务不存在，无法使用
     * 参数说明：fileName: 图片位置(支持扩展存储卡上的图片)
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误,   PosErrorCode.ERROR_LOGIC:x或y的值越界,
     *          PosErrorCode.ERROR_MEMORY:内存分配失败,
     *          PosErrorCode.ERROR_OVERLOAD:打印内容超出的打印空间
     */
    public int addBmpToCurCache(String fileName) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.addBmpToCurCache(fileName);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：清空打印机缓存区
     * 限    制：需要打印其它内容，需要再次设置打印位置
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int cleanCache() {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.cleanCache();
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：打印机缓存区的当前内容传送到打印机开始打印动作并清空打印机缓存区
     * 限    制：打印成功后，需要清空缓存区
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int print() {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.print();
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：打印指定文本
     * 限    制：文本区域超出打印空间时，后面的文本将不会被打印
     * 参数说明：text: 待打印的文本内容
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int printText(String text) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.printText(text);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：打印指定图片
     * 限    制：图片内容超出打印空间时，后面的内容将不会被打印
     * 参数说明：fileName: 要打印的图片文件
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int printBmp(String fileName) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.printBmp(fileName);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 功    能：添加二进制数据到打印机缓存区
     * 限    制：打印数据有问题，不要打印
     * 参数说明：data: 要添加的二进制数据
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int addRawDataToCache(byte[] data) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.addRawDataToCache(data);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
    /*
     * 功    能：打印二进制数据
     * 限    制：打印数据有问题，不要打印
     * 参数说明：data: 要打印的二进制数据
     * 返 回 值：PosErrorCode.SUCCESS:操作成功,   PosErrorCode.ERROR_PARAMETER:参数非法,
     *          PosErrorCode.ERROR_STATE:状态错误
     */
    public int printRawData(byte[] data) {
        if (mPosPrinter == null) {
            throw new NullPointerException("mPosPrinter is null!!");
        }
        int ret = -1;
        try {
            ret = mPosPrinter.printRawData(data);
        }  catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Runs on the looper picked in the constructor and turns queued messages into EventListener
     * calls, passing the owning PosPrinter as the first argument.
     */
    private class EventHandler extends Handler {
        private PosPrinter mPrinter;

        public EventHandler(PosPrinter libs, Looper looper) {
            // Bound to the given looper, so handleMessage always runs on that looper's thread.
            super(looper);
            mPrinter = libs;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRINTER_MSG_ONINFO:
                    // A message handled while no listener is set is dropped, not held back for a
                    // later listener.
                    if (mEventListener != null)
                        mEventListener.onInfo(mPrinter, msg.arg1, msg.arg2);
                    break;

                case PRINTER_MSG_ONERROR:
                    if (mEventListener != null)
                        mEventListener.onError(mPrinter, msg.arg1, msg.arg2);
                    break;

                case PRINTER_MSG_CURSOR_CHANGED:
                    if (mEventListener != null) {
                        int index = 0;
                        int x, y, lastX, lastY;

                        // 光标坐标以4个大端整数打包在消息数据中
                        byte[] data = (byte[])msg.obj;
                        // Reads the four ints at offsets 0, 4, 8 and 12, in the same order
                        // PrinterListener wrote them: x, y, lastX, lastY.
                        x = PosUtils.bytesToIntBe(data, index, 4);
                        index += 4;
                        y = PosUtils.bytesToIntBe(data, index, 4);
                        index += 4;
                        lastX = PosUtils.bytesToIntBe(data, index, 4);
                        index += 4;
                        lastY = PosUtils.bytesToIntBe(data, index, 4);
                        mEventListener.onCursorChanged(mPrinter, x, y, lastX, lastY);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Binder stub the service calls on Binder threads; each callback only repackages its arguments
     * into a Message so the app's listener runs on the handler's looper.
     */
    private class PrinterListener extends IPosPrinterListener.Stub {
        @Override
        public void onInfo(int what, int extra) {
            // With no looper available the event is dropped here.
            if (mEventHandler != null) {
                // arg1 and arg2 carry the service's what and extra unchanged; the message's own
                // what only tells the handler which listener method to call.
                Message m = mEventHandler.obtainMessage(PRINTER_MSG_ONINFO, what, extra);
                mEventHandler.sendMessage(m);
            }
        }

        @Override
        public void onError(int what, int extra) {
            if (mEventHandler != null) {
                Message m = mEventHandler.obtainMessage(PRINTER_MSG_ONERROR, what, extra);
                mEventHandler.sendMessage(m);
            }
        }

        @Override
        public void onCursorChanged(int x, int y, int lastX, int lastY) {
            if (mEventHandler != null) {
                int index = 0;
                // Four coordinates do not fit in a Message's two int args, so they go into msg.obj
                // as 16 bytes, 4 per value.
                byte[] data = new byte[16];

                System.arraycopy(PosUtils.intToBytesBe(x), 0, data, index, 4); index += 4;
                System.arraycopy(PosUtils.intToBytesBe(y), 0, data, index, 4); index += 4;
                System.arraycopy(PosUtils.intToBytesBe(lastX), 0, data, index, 4); index += 4;
                System.arraycopy(PosUtils.intToBytesBe(lastY), 0, data, index, 4);
                // The array belongs to this message only; EventHandler reads it once and keeps no
                // reference.
                Message m = mEventHandler.obtainMessage(PRINTER_MSG_CURSOR_CHANGED, data);
                mEventHandler.sendMessage(m);
            }
        }
    };

    /**
     * All three methods run on the handler's looper thread and receive the PosPrinter that got the
     * event.
     */
    public interface EventListener{
        public void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY);
        public void onError(PosPrinter printer, int errno, int extra);
        public void onInfo(PosPrinter printer, int info, int extra);
    }

    /**
     * Passing null stops delivery; messages already queued are then ignored when handled.
     */
    public void setOnEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Typed getters and setters over the key/value store of PosParameters; changes reach the
     * printer only when the object is passed to setParameters().
     */
    public class Parameters extends PosParameters {
        /*
         * 设置和获取打印机默认打印参数
         */
        public static final int EFFECT_NONE  = 0x00;
        public static final int EFFECT_BOLD  = 0x01;
        public static final int EFFECT_LEAN  = 0x02;
        /**
         * Effects are bit flags: bold 0x01 OR lean 0x02 gives 0x03.
         */
        public static final int EFFECT_BOLD_LEAN = EFFECT_BOLD|EFFECT_LEAN;

        /**
         * Alignment values are single choices for KEY_PRINT_ALIGN, not flags to combine.
         */
        public static final int ALIGH_LEFT   = 0x00;
        public static final int ALIGH_CENTER = 0x01;
        public static final int ALIGH_RIGHT  = 0x02;

        /*
         * 指定打印字体名
         */
        public static final String KEY_FONT_NAME  = "font-name";
        /*
         * 打印字体尺寸
         */
        public static final String KEY_FONT_SIZE  = "font-size";
        /*
         * 指定字体效果，取值PosPrinter.Parameters.EFFECT_XXX
         */
        public static final String KEY_FONT_EFFECT = "font-effect";
        /*
         * 预留字段，不推荐使用
         */
        public static final String KEY_FONT_FLAGS = "font-flags";
        /*
         * 指定打印灰度最大值
         */
        public static final String KEY_PRINT_GRAY = "print-gray";
        /*
         * 指定打印对齐方式，取值PosPrinter.Parameters.ALIGH_XXX
         */
        public static final String KEY_PRINT_ALIGN= "print-align";
        /*
         * 指定打印的加热点数，数值越大，颜色越深
         */
        public static final String KEY_PRINT_HEATPOINT= "print-heatpoint";
        /*
         * 指定打印的步长，单位为像素
         */
        public static final String KEY_PRINT_STEP = "print-step";
        /*
         * 指定打印的行间距
         */
        public static final String KEY_LINE_SPACE = "line-space";
        /*
         * 指定打印的字符间距
         */
        public static final String KEY_CHAR_SPACE = "char-space";
        /*
         * 指定打印时黑标检测(0:关闭；1:开启)
         */
        public static final String KEY_DETECT_BLACKMARK = "detect-blackmark";
        /*
         * 设置黑标检测时，使用的偏移量
         */
        public static final String KEY_DETECT_BLACKMARK_STEP = "detect-blackmark-step";
        /*
         * 设置打印机打印指定UI且仅打印指定位置文字的关键字
         */
        public static final String KEY_PRINT_STEP_BY_KEYSTOKE = "print-step-by-keystoke";
        /*
         * 设置打印机打印指定UI，且在打印时，指定打印区域由上至下移动，追加打印输出文字
         */
        public static final String KEY_PRINT_APPEND_TEXT = "print-append-text";
        /*
         * 设置打印机打印文字时，字体的缩放比例，大于1 放大字体，介于0-1之间，缩小字体, 主要用于半角字符
         * 设置该比例时，关闭样式加粗、斜体模式下，某些字体会出现重叠的情况
         */
        public static final String KEY_FONT_SCALE = "font-scale";

        /**
         * Private, so code outside PosPrinter gets instances only from getParameters().
         */
        private Parameters() {
        }

        public void setFontName(String value) {
            set(KEY_FONT_NAME, value);
        }

        public String getFontName() {
            return get(KEY_FONT_NAME);
        }

        public void setFontSize(int value) {
            set(KEY_FONT_SIZE,value);
        }

        public int getFontSize() {
            return getInt(KEY_FONT_SIZE);
        }

        /**
         * Expects EFFECT_ values, which may be OR-ed together.
         */
        public void setFontEffet(int value) {
            set(KEY_FONT_EFFECT, value);
        }

        public int getFontEffet() {
            return getInt(KEY_FONT_EFFECT);
        }

        public void setFontFlags(int value) {
            set(KEY_FONT_FLAGS, value);
        }

        public int getFontFlags() {
            return getInt(KEY_FONT_FLAGS);
        }

        public void setPrintGray(int value) {
            set(KEY_PRINT_GRAY, value);
        }

        public int getPrintGray() {
            return getInt(KEY_PRINT_GRAY);
        }

        public void setPrintAlign(int value) {
            set(KEY_PRINT_ALIGN, value);
        }

        public int getPrintAlign() {
            return getInt(KEY_PRINT_ALIGN);
        }

        public void setPrintHeatPoint(int value) {
            set(KEY_PRINT_HEATPOINT, value);
        }

        public int getPrintHeatPoint() {
            return getInt(KEY_PRINT_HEATPOINT);
        }

        public void setPrintStep(int value) {
            set(KEY_PRINT_STEP, value);
        }

        public int getPrintStep() {
            return getInt(KEY_PRINT_STEP);
        }

        public void setLineSpace(int value) {
            set(KEY_LINE_SPACE, value);
        }

        public int getLineSpace() {
            return getInt(KEY_LINE_SPACE);
        }

        public void setCharSpace(int value) {
            set(KEY_CHAR_SPACE, value);
        }

        public int getCharSpace() {
            return getInt(KEY_CHAR_SPACE);
        }

    	/**
    	 * Writes both black-mark keys in one call; the step is stored even when value turns
    	 * detection off.
    	 */
    	@Deprecated
        public void setDetectBlackMark(int value, int step) {
            set(KEY_DETECT_BLACKMARK, value);
            set(KEY_DETECT_BLACKMARK_STEP, step);
        }

    	@Deprecated
        public int getDetectBlackMark() {
            return getInt(KEY_DETECT_BLACKMARK);
        }

    	@Deprecated
        public int getDetectBlackMarkStep() {
            return getInt(KEY_DETECT_BLACKMARK_STEP);
        }

        public void setPrintStepByKeyStroke(int value) {
            set(KEY_PRINT_STEP_BY_KEYSTOKE, value);
        }

        public int getPrintStepByKeyStroke() {
            return getInt(KEY_PRINT_STEP_BY_KEYSTOKE);
        }

        /**
         * Stored as a boolean, unlike the int-valued keys, and read back with getBoolean.
         */
        public void setPrintAppendText(boolean value) {
            set(KEY_PRINT_APPEND_TEXT, value);
        }

        public boolean getPrintAppendText() {
            return getBoolean(KEY_PRINT_APPEND_TEXT);
        }

        public void setFontScale(float value) {
            set(KEY_FONT_SCALE, value);
        }

        public float getFontScale() {
            return getFloat(KEY_FONT_SCALE);
        }
    }
}

/*
 * Keeps one shared ServiceManager that an app sets up with a Context and then asks for device
 * binder objects. init and initForNoSP log hardware and SDK version strings and fill the shared
 * GlobalTransData version record. They also probe the platform SDK by reflection to set capability
 * flags, build binders and finally set bInitDevice. Every getter then checks a version gate and
 * bInitDevice, throwing AidlServiceException on failure, and otherwise returns its cached binder
 * or builds one from the stored context. forceinit rebuilds all binders without running the probes
 * or touching bInitDevice.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.servicemanager.PosServiceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extends BaseService, which supplies the androidContext field assigned here. The private
 * constructor together with getInstence keeps a single instance.
 */
public class ServiceManager extends BaseService {

    /**
     * Holds the one instance; it stays null until the first getInstence call.
     */
    private static ServiceManager instence = null;

    private static final String TAG = "ServiceManager";
    /**
     * Stays empty until init or initForNoSP reads the SDK version. If any getVersion call before
     * that point throws, it keeps its earlier value.
     */
    public String SDK_VERSION = "";
    /**
     * Selectors passed to PosAccessoryManager.getVersion. The SDK selector also feeds SDK_VERSION
     * and vData.apVersion.
     */
    private static final int VERSION_TYPE_SP = 1;
    private static final int VERSION_TYPE_MP = 2;
    private static final int VERSION_TYPE_AP = 3;
    private static final int VERSION_TYPE_HW = 4;
    private static final int VERSION_TYPE_SDK = 5;
    private static final int VERSION_TYPE_PSN = 6;
    private static final int VERSION_TYPE_DSN = 7;
    private static final int VERSION_TYPE_DSN2 = 8;
    private static final int VERSION_TYPE_KERNEL = 9;

    /**
     * Binder cache. Each field is null until init, initForNoSP or forceinit builds it, or until
     * its getter creates it on first use.
     */
    private BeeperBinder beep = null;
    private DeviceInfoBinder deviceinfo = null;
    private LEDBinder led = null;
    private PBOCBinder pboc = null;
    private PinpadBinder pinpad = null;
    private PrinterBinder printer = null;
    private ScanBinder scan = null;
    private CardBinder card = null;
    private GPSBinder gps = null;
    private SerialPortBinder serialPort = null;

    private boolean isLibExist = false;//sdk是否存在加固的so库文件
    private boolean isPrintLibExist = false;//sdk是否存在加固的打印so库文件
    /**
     * Written by initApiInterface on every init call, so a value set earlier through the setter is
     * overwritten.
     */
    private boolean isCardReaderExist = false;//是否存在PosCardReaderManager读卡器类
    private boolean isPersistApiExist = false;//sdk是否存在持久化的api接口
    private boolean ifGetSpNumApiExist = false;//sdk是否存在接口获取SP数量
    /**
     * Starts true, but init and initForNoSP reset it from the result of loading the native
     * library.
     */
    private boolean ifSupportOverseaCards = true;//是否支持海外卡的交易
    public boolean ifEmvParamSetBySdk = true;
    /**
     * Becomes true only at the very end of init or initForNoSP; forceinit never sets it, and every
     * getter rejects calls while it is false.
     */
    private boolean bInitDevice = false;//获取各个设备操作接口类是否初始化标志

    /**
     * setVerifyFlag keeps this at 0 or 1 by ignoring any other value.
     */
    private int VerifyFlag = 0; // 只接受0或1

    /**
     * Filled by the getNumberOfSp probe in init; if that probe fails it falls back to 1.
     */
    public int spNum = 1;// sp数量


    private ServiceManager() {
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    @JavascriptInterface
    public static ServiceManager getInstence() {
        if (instence == null) {
            instence = new ServiceManager();
        }
        return instence;
    }

    @JavascriptInterface
    public void init(Context context) {
        // Stored first because every binder built further down receives androidContext.
        androidContext = context;

        LanguageUtils.getInstanse().init(context);

        // Logging is opened for the length of init and closed again by closeLog after bInitDevice
        // is set.
        LogUtil.openLog();

        LogUtil.si(getClass(), LogUtil.LOG_INIT, "准备获取verifyData数据");
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "Get ready to get the verifyData data");
        DataVerify.getInstance().init();
        DataCollecter.init();
        // GlobalTransData is initialized here, before any of the vData fields below are written.
        GlobalTransData.getInstance().init(context);
        // Any exception from getVersion jumps to the empty catch. The remaining log lines,
        // SDK_VERSION and apVersion are then skipped and keep their previous values, while init
        // carries on.
        try {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SP));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SP));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_AP));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_AP));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN2));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN2));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_HW));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_HW));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_KERNEL));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_KERNEL));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_MP));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_MP));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_PSN));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_PSN));

            SDK_VERSION = PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SDK);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK版本：" + SDK_VERSION);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK version：" + SDK_VERSION);

            // The AP and SDK version strings are joined with no separator. For example, AP "A1"
            // and SDK "S2" give "A1S2".
            GlobalTransData.getInstance().vData.apVersion = PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_AP) + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SDK);

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK版本：2.0.23.20181205");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK version：2.0.23.20181205");

        } catch (Exception e) {
            // 不支持版本接口时忽略
        }
        // Sets isPersistApiExist, isCardReaderExist and ifGetSpNumApiExist by reflection. Its
        // first and third probes catch only specific exceptions, so any other exception escapes
        // init and leaves bInitDevice false.
        initApiInterface();

        // This literal is written whether or not the version block above completed.
        GlobalTransData.getInstance().vData.sdkVersion = "2.0.23.20181205";
        try {
            // The package name comes from the context, so these vData fields describe the host
            // app. If the package is not found, only a stack trace is printed and the three fields
            // keep their prior values.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
            GlobalTransData.getInstance().vData.appVersion = packageInfo.versionName;
            GlobalTransData.getInstance().vData.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            GlobalTransData.getInstance().vData.appPackageName = packageInfo.packageName;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App版本：" + GlobalTransData.getInstance().vData.appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App version：" + GlobalTransData.getInstance().vData.appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App名称：" + GlobalTransData.getInstance().vData.appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App name：" + GlobalTransData.getInstance().vData.appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App包名：" + GlobalTransData.getInstance().vData.appPackageName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App package name：" + GlobalTransData.getInstance().vData.appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both branches call AppUtil.setProp with the same key and value, so the property is
        // written whether or not setProperty exists. The probe only decides which log message
        // appears.
        try {
            Class<?> posAccessoryManagerClass = Class.forName("com.pos.sdk.accessory.PosAccessoryManager");
            posAccessoryManagerClass.getMethod("setProperty", String.class, String.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.23.20181205");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.23.20181205");
        }

        // Logged after every vData write above, so the dump shows the final values.
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "verifyData数据：" + GlobalTransData.getInstance().vData.toString());
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "verifyData data：" + GlobalTransData.getInstance().vData.toString());

        // Each binder is built only if it is still null. A second init call therefore keeps the
        // binders, and the context they were given, from the first call.
        if (beep == null) {
            beep = new BeeperBinder(androidContext);
        }

        if (deviceinfo == null) {
            deviceinfo = new DeviceInfoBinder(androidContext);
        }

        if (led==null){
            led = new LEDBinder(androidContext);
        }

        if(pinpad == null) {
            pinpad = new PinpadBinder(androidContext);
        }

        if (printer==null){
            printer = new PrinterBinder(androidContext);
        }

        if (pboc==null){
            pboc = new PBOCBinder(androidContext);
        }

        if (scan==null){
            scan = new ScanBinder(androidContext);
        }

        if (card==null){
            card = new CardBinder(androidContext);
        }

        // This is the only construction wrapped in a try. If it throws, gps stays null and init
        // continues; getGPS retries later without a catch.
        if (gps == null) {
            try {
                gps =  new GPSBinder(androidContext);
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.si(getClass(), LogUtil.LOG_INIT, e.getMessage());
            }
        }

        if (serialPort == null) {
            serialPort = new SerialPortBinder(androidContext);
        }

        // Throwable is caught because a missing native library raises UnsatisfiedLinkError, an
        // Error that catching Exception would miss. The outcome sets ifSupportOverseaCards.
        try {
            System.loadLibrary("BW_POS_Kernel_v1.0");
            LogUtil.se(getClass(), LogUtil.LOG_INIT,  "存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = true;
        } catch (Throwable e) {
            LogUtil.se(getClass(), LogUtil.LOG_INIT,  "不存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = false;
        }

        // This probe is separate from the getNumOfSpCount check behind ifGetSpNumApiExist. Any
        // failure, including one thrown by getNumberOfSp itself, resets spNum to 1.
        try {
            Class<?> posServiceManagerClass = Class.forName("com.pos.sdk.servicemanager.PosServiceManager");
            posServiceManagerClass.getMethod("getNumberOfSp");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在getNumberOfSp安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a getNumberOfSp class interface");
            spNum  = PosServiceManager.getDefault().getNumberOfSp();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在getNumberOfSp安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp interface");
            spNum = 1;
        }
        // Reached only if every step above returned normally.
        bInitDevice = true;
        LogUtil.closeLog();
    }

    /**
     * 未连接SP时使用的初始化
     */
    @JavascriptInterface
    public void initForNoSP(Context context) {
        // Repeats the init sequence but skips initApiInterface, the spNum probe and the pinpad,
        // printer, PBOC and card binders. The capability flags and spNum keep their defaults or
        // earlier values.
        androidContext = context;
        LanguageUtils.getInstanse().init(context);
        LogUtil.openLog();

        LogUtil.si(getClass(), LogUtil.LOG_INIT, "准备获取verifyData数据");
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "Get ready to get the verifyData data");
        DataVerify.getInstance().init();
        DataCollecter.init();
        GlobalTransData.getInstance().init(context);
        try {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SP));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SP));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_AP));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_AP));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN2));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_DSN2));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_HW));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_HW));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_KERNEL));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_KERNEL));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_MP));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_MP));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_PSN));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_PSN));

            SDK_VERSION = PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SDK);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK版本：" + SDK_VERSION);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK version：" + SDK_VERSION);

            GlobalTransData.getInstance().vData.apVersion = PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_AP) + PosAccessoryManager.getDefault().getVersion(VERSION_TYPE_SDK);

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK版本：2.0.23.20181205");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK version：2.0.23.20181205");

        } catch (Exception e) {
            // 不支持版本接口时忽略
        }

        GlobalTransData.getInstance().vData.sdkVersion = "2.0.23.20181205";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
            GlobalTransData.getInstance().vData.appVersion = packageInfo.versionName;
            GlobalTransData.getInstance().vData.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            GlobalTransData.getInstance().vData.appPackageName = packageInfo.packageName;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App版本：" + GlobalTransData.getInstance().vData.appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App version：" + GlobalTransData.getInstance().vData.appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App名称：" + GlobalTransData.getInstance().vData.appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App name：" + GlobalTransData.getInstance().vData.appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App包名：" + GlobalTransData.getInstance().vData.appPackageName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App package name：" + GlobalTransData.getInstance().vData.appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Class<?> posAccessoryManagerClass = Class.forName("com.pos.sdk.accessory.PosAccessoryManager");
            posAccessoryManagerClass.getMethod("setProperty", String.class, String.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.23.20181205");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.23.20181205");
        }

        LogUtil.si(getClass(), LogUtil.LOG_INIT, "verifyData数据：" + GlobalTransData.getInstance().vData.toString());
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "verifyData data：" + GlobalTransData.getInstance().vData.toString());

        // Only the beeper, device info, LED, scan, GPS and serial port binders are prepared here.
        // The other four stay null until their getters build them.
        if (beep == null) {
            beep = new BeeperBinder(androidContext);
        }

        if (deviceinfo == null) {
            deviceinfo = new DeviceInfoBinder(androidContext);
        }

        if (led==null){
            led = new LEDBinder(androidContext);
        }

        if (scan==null){
            scan = new ScanBinder(androidContext);
        }

        if (gps == null) {
            try {
                gps =  new GPSBinder(androidContext);
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.si(getClass(), LogUtil.LOG_INIT, e.getMessage());
            }
        }

        if (serialPort == null) {
            serialPort = new SerialPortBinder(androidContext);
        }

        try {
            System.loadLibrary("BW_POS_Kernel_v1.0");
            LogUtil.se(getClass(), LogUtil.LOG_INIT,  "存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = true;
        } catch (Throwable e) {
            LogUtil.se(getClass(), LogUtil.LOG_INIT,  "不存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = false;
        }

        // Marks the manager initialized even though four binders were not created. getPinpad,
        // getPrinter, getPboc and getCard therefore pass the init check and construct their
        // binders lazily.
        bInitDevice = true;
        LogUtil.closeLog();
    }

    /**
     * Checks the version gate first and the init flag second; each failure is logged in both
     * languages and throws AidlServiceException. It then returns the cached beeper or builds one
     * with the stored context. The device getters below follow the same sequence.
     */
    @JavascriptInterface
    public BeeperBinder getBeeper() throws Exception {
        // ifVersionPerfect returns true, so in this class only the bInitDevice check can reject a
        // getter call.
        if (!ifVersionPerfect()) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "getBeeper 版本异常");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "getBeeper version is abnormal");
            throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (beep != null){
            return beep;
        }else {
            beep = new BeeperBinder(androidContext);
            return beep;
        }
    }

    /**
     * Follows the same gate order as getBeeper. The deviceinfo binder returned here is also the
     * one synchSpTime uses to read and set the SP clock.
     */
    @JavascriptInterface
    public DeviceInfoBinder getDeviceinfo() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getDeviceinfo 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getDeviceinfo version is abnormal");
            throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (deviceinfo != null){
            return deviceinfo;
        }else {
            deviceinfo = new DeviceInfoBinder(androidContext);
            return deviceinfo;
        }
    }

    /**
     * Builds an LEDBinder here only if none of the three setup methods has already made one.
     */
    @JavascriptInterface
    public LEDBinder getLed() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getLed 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getLed version is abnormal");
            throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (led != null){
            return led;
        }else {
            led = new LEDBinder(androidContext);
            return led;
        }
    }

    /**
     * After initForNoSP, this getter is where the PBOC binder is first constructed, since that
     * setup path skips it.
     */
    @JavascriptInterface
    public PBOCBinder getPboc() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPboc 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPboc version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (pboc != null){
            return pboc;
        }else {
            pboc = new PBOCBinder(androidContext);
            return pboc;
        }
    }

    /**
     * After initForNoSP, the pinpad binder is first built on this call, using the context stored
     * during that setup.
     */
    @JavascriptInterface
    public PinpadBinder getPinpad() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPinpad 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPinpad version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (pinpad != null){
            return pinpad;
        }else {
            pinpad = new PinpadBinder(androidContext);
            return pinpad;
        }
    }

    /**
     * After initForNoSP, the printer binder is likewise created here on first use.
     */
    @JavascriptInterface
    public PrinterBinder getPrinter() throws Exception {
        if (!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPrinter 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPrinter version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (printer != null){
            return printer;
        }else {
            printer = new PrinterBinder(androidContext);
            return printer;
        }
    }

    /**
     * The scan binder is built by both setup methods, so this fallback runs only if the field was
     * never set.
     */
    @JavascriptInterface
    public ScanBinder getScan() throws Exception {
        if(!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getScan 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getScan version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (scan != null){
            return scan;
        }else {
            scan = new ScanBinder(androidContext);
            return scan;
        }
    }

    /**
     * After initForNoSP, the card binder is created here on first use.
     */
    @JavascriptInterface
    public CardBinder getCard() throws Exception {
        if(!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getCard 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getCard version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (card != null){
            return card;
        }else {
            card = new CardBinder(androidContext);
            return card;
        }
    }

    /**
     * Unlike init, construction here has no try/catch. A failing GPSBinder constructor reaches the
     * caller as the declared Exception, and gps stays null for the next attempt.
     */
    @JavascriptInterface
    public GPSBinder getGPS() throws Exception {
        if(!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getGPS 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getGPS version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (gps != null){
            return gps;
        }else {
            gps = new GPSBinder(androidContext);
            return gps;
        }
    }

    /**
     * Same checks as the other getters; the serial port binder is created by every setup method,
     * including forceinit.
     */
    @JavascriptInterface
    public SerialPortBinder getSerialPort() throws Exception {
        if(!ifVersionPerfect()) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getSerialPort 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getSerialPort version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
        if (!bInitDevice) {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager未初始化!");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager is not initialized!");
            throw new AidlServiceException("ServiceManager is not initialized，Please invokes the "
                    + "ServiceManager.getInstence().init() first in your Application!");
        }
        if (serialPort != null){
            return serialPort;
        }else {
            serialPort = new SerialPortBinder(androidContext);
            return serialPort;
        }
    }

    /**
     * Returns true unconditionally, so the version checks in the getters never throw.
     */
    private boolean ifVersionPerfect() throws Exception{
        return true;
    }

    private byte[] getVersionCodes(String version) throws Exception {
        byte[] ret = new byte[3];
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:" + version);
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,
                "getVersionCodes:version.split().length" + version.split("\\.").length);
        String[] versionArrayStrings = version.split("\\.");
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,
                "getVersionCodes:versionArrayStrings.length" + versionArrayStrings.length);
        // Fewer than three fields throws AidlServiceException. A field that is not an integer in
        // -128..127, such as "300", makes Byte.parseByte throw NumberFormatException further down.
        if (versionArrayStrings.length < 3) {
            throw new AidlServiceException("Version number is abnormal");
        }
        for (int i = 0; i < versionArrayStrings.length; i++) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,
                    "获取版本号字符串数组" + i + ": " + versionArrayStrings[i]);
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,
                    "Gets an array of version number strings" + i + ": " + versionArrayStrings[i]);
        }
        ret[0] = Byte.parseByte(versionArrayStrings[0]);
        ret[1] = Byte.parseByte(versionArrayStrings[1]);
        ret[2] = Byte.parseByte(versionArrayStrings[2]);
        for (int i = 0; i < ret.length; i++) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,
                    "获取版本号byte数组" + i + ": " + ret[i]);
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,
                    "Gets the version number byte array" + i + ": " + ret[i]);
        }
        return ret;
    }

    /**
     * 强制对接口初始化
     */
    @JavascriptInterface
    public void forceinit(Context context, OnInitListener listener) {
        // Unlike init, every binder is replaced unconditionally with one built on the new context.
        // None of the version, capability or bInitDevice steps run, so getters still throw unless
        // init or initForNoSP has completed once.
        androidContext = context;
        beep = new BeeperBinder(androidContext);
        deviceinfo = new DeviceInfoBinder(androidContext);
        led = new LEDBinder(androidContext);
        pinpad = new PinpadBinder(androidContext);
        printer = new PrinterBinder(androidContext);
        pboc = new PBOCBinder(androidContext);
        scan = new ScanBinder(androidContext);
        card = new CardBinder(androidContext);
        // If GPSBinder throws, the assignment never happens and gps keeps whatever value it held
        // before this call.
        try {
            gps =  new GPSBinder(context);
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, e.getMessage());
        }
        serialPort = new SerialPortBinder(androidContext);
        // Runs only after all binders are replaced. A null listener throws NullPointerException
        // here, after the binders have already changed.
        listener.onSucc();
    }

    /**
     * 同步sp时间
     */
    private void synchSpTime() throws Exception {
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "获取SP时间");
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "Acquisition of SP time");
        // Needs deviceinfo to have been built by init, initForNoSP, forceinit or getDeviceinfo; if
        // it is still null, this line throws NullPointerException.
        byte[] time = deviceinfo.getSpTime();
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "获取SP时间:" + BCDHelper.hex2DebugHexString(time, time.length));
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "Acquisition of SP time:" + BCDHelper.hex2DebugHexString(time, time.length));
        // The pattern yields 14 digits, year through second, in the device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = df.format(new Date()); // new Date()为获取当前系统时间
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "获取系统时间:" + date);
        LogUtil.si(getClass(), LogUtil.LOG_INIT, "Acquisition system time:" + date);
        // If stringToBcd packs two digits per byte, the 14 digits become 7 bytes holding century,
        // year, month, day, hour, minute and second.
        byte[] system_time = BCDHelper.stringToBcd(date, date.length());
        // Compares SP bytes 0..4 with system bytes 1..5, skipping the century byte under that
        // layout. A difference in year, month, day, hour or minute then triggers a sync, while
        // seconds are not compared.
        if (!BCDHelper.memcmp(time, 0, system_time, 1, 5)) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "sp时间与系统时间不匹配，同步！");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Sp time does not match system time，synchronizing！");
            // Only the five compared bytes are overwritten in the SP buffer. Any bytes of time
            // after index 4 keep the values the SP reported before setSpTime writes the buffer
            // back.
            System.arraycopy(system_time, 1, time, 0, 5);
            deviceinfo.setSpTime(time);
        }
    }

    /**
     * sdk是否存在加固的so库文件
     */
    public void setIsLibExist(boolean isLibExist) {
        // Only this setter changes isLibExist; within this class, only getIsLibExist reads it.
        this.isLibExist = isLibExist;
    }

    /**
     * sdk是否存在加固的so库文件
     */
    public boolean getIsLibExist() {
        return isLibExist;
    }

    public int getVerifyFlag() {
        return VerifyFlag;
    }

    public void setVerifyFlag(int VerifyFlag) {
        // Values other than 0 or 1 are ignored and the previous flag is kept. For example,
        // setVerifyFlag(2) on a fresh instance leaves the flag at 0.
        if (VerifyFlag == 0 || VerifyFlag == 1) {
            this.VerifyFlag = VerifyFlag;
        }
    }

    @Override
    public void verifyData(String enterpriseId) {

    }

    @Override
    public void verifyPrint(String m) {

    }

    @Override
    public void verifySelf(String s) {

    }

    public boolean isPrintLibExist() {
        return isPrintLibExist;
    }

    /**
     * This class never assigns isPrintLibExist itself, so the value is whatever the last caller
     * set, false by default.
     */
    public void setPrintLibExist(boolean printLibExist) {
        isPrintLibExist = printLibExist;
    }

    public boolean isCardReaderExist() {
        return isCardReaderExist;
    }

    /**
     * initApiInterface overwrites this on every init, so a value set here before init does not
     * survive it.
     */
    public void setCardReaderExist(boolean cardReaderExist) {
        isCardReaderExist = cardReaderExist;
    }

    /**
     * sdk是否存在持久化的api接口
     */
    public boolean isPersistApiExist() {
        return isPersistApiExist;
    }

    /**
     * sdk是否存在持久化的api接口
     */
    public void setPersistApiExist(boolean persistApiExist) {
        // Like the card reader flag, this is overwritten by initApiInterface during init.
        isPersistApiExist = persistApiExist;
    }

    /**
     * sdk是否存在接口获取SP数量
     */
    public boolean isGetSpNumApiExist() {
        return ifGetSpNumApiExist;
    }

    /**
     * sdk是否存在接口获取SP数量
     */
    public void setGetSpNumApiExist(boolean getSpNumApiExist) {
        // init's probe rewrites this value, and spNum does not depend on it.
        ifGetSpNumApiExist = getSpNumApiExist;
    }

    /**
     * 判断相应的接口是否存在
     */
    private void initApiInterface(){
        // getMethod with the parameter types confirms that PedSetKeyEntry(String, byte[]) exists
        // without calling it. Only the three listed exceptions are caught here.
        try {
            Class<?> secClass = Class.forName("com.pos.sdk.security.PosSecurityManager");
            secClass.getMethod("PedSetKeyEntry", String.class, byte[].class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在persist安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "persist security class interface exist");
            isPersistApiExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosSecurityManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosSecurityManager class");
            isPersistApiExist = false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PedSetKeyEntry方法");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyEntry method");
            isPersistApiExist = false;
        } catch (SecurityException e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
            isPersistApiExist = false;
        }

        // Finding the class alone sets isCardReaderExist true, and then the platform SDK version
        // is validated. Because the catch takes any Exception, a validation that throws also flips
        // the flag back to false.
        try {
            Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "PosCardReaderManager exist");
            isCardReaderExist = true;
            // API level 22 is the split: below it validateSdkVersion is used, and at or above it
            // validateSdkVersionL, each with its own minimum string.
            if(Build.VERSION.SDK_INT < 22) {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT < 22");
                AppTools.validateSdkVersion("2.0.38_20171204");
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT >= 22");
                AppTools.validateSdkVersionL("2.1.36_20171110");
            }
        } catch (Exception e) {
            e.printStackTrace();
            isCardReaderExist = false;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosCardReaderManager class");
        }

        // Checks for getNumOfSpCount with no parameters. The result only sets ifGetSpNumApiExist;
        // spNum is read separately through getNumberOfSp in init.
        try {
            Class<?> posServiceManagerClass = Class.forName("com.pos.sdk.servicemanager.PosServiceManager");
            posServiceManagerClass.getMethod("getNumOfSpCount");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "getNumOfSpCount interface exist");
            ifGetSpNumApiExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosServiceManager class");
            ifGetSpNumApiExist = false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumOfSpCount method");
            ifGetSpNumApiExist = false;
        } catch (SecurityException e) {
            e.printStackTrace();
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
            ifGetSpNumApiExist = false;
        }
    }

    /**
     * Reports the last native library load attempt in init or initForNoSP, unless the setter
     * changed it afterwards.
     */
    public boolean isIfSupportOverseaCards() {
        return ifSupportOverseaCards;
    }

    /**
     * The next init or initForNoSP replaces whatever is set here with the outcome of its library
     * load.
     */
    public void setIfSupportOverseaCards(boolean ifSupportOverseaCards) {
        this.ifSupportOverseaCards = ifSupportOverseaCards;
    }



}

/*
 * Process-wide singleton holding the current transaction and terminal parameters, runtime flags,
 * an in-memory list of IC data strings, and settings persisted in the "global_data"
 * SharedPreferences file. getInstance returns the shared object. init(context) must then run on it
 * before any preference getter or setter, because it creates mPrefs, mEditor, mCurrTran, mTerm and
 * vData. Each setter commits synchronously, so the value is stored when the setter returns.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.TermParam;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.verify.verifyData;

import java.util.ArrayList;
import java.util.List;

public class GlobalTransData {

    public Context mContext;

    /**
     * Created lazily by getInstance or init; the private constructor makes every caller share this
     * one object.
     */
    private static GlobalTransData instance = null;

    private static final String PREFERENCES = "global_data";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public CurrTranParam mCurrTran;
    public TermParam mTerm;

    public long ScanTimeout = 60;
	public int SearchCardTimeout = 60;

    public String spVersion = "";

    public boolean ifQSupport = true;

    public verifyData vData = null;

    public boolean DetectM1 = false;

    public int CardType;

    /**
     * Held only in memory and never persisted; only clearIcData empties it.
     */
    private List<String> icdata = new ArrayList<String>();

    public boolean ifEMV_LOAD_SPEC = false;
    public boolean ifEMV_LOAD_UNSPEC = false;

    public int PowerKeyCount = 0;

    /**
     * get the KSN parameter from the preferences
     */
    private static final String KSNPARAM = "ksn_param";

    private static final String AIDINIT = "aid_init";

    private static final String CAPKINIT = "capk_init";

    private static final String SETFONT = "setfont";

    private static final String PINPADMODE = "pinpad_mode";

    private static final String RFCOUNT = "rfcount";
    
    // Constructor private
    private GlobalTransData() {
        super();
    }

    /**
     * Must be init before use
     *
     * @param context
     */
    public void init(Context context) {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        // These fields are set on the object init is called on. Calling init again replaces the
        // preference handles and starts a fresh transaction with no amount, new terminal
        // parameters and new vData.
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
        mCurrTran = new CurrTranParam(mContext);
        mTerm = new TermParam(mContext);
        mCurrTran.setAmt(null);
        vData = new verifyData();
    }

    public static GlobalTransData getInstance() {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        return instance;
    }

    /**
     * Set KSN parameter
     */
    public void setKsn(String ksn) {
        mEditor.putString(KSNPARAM, ksn);
        this.mEditor.commit();
    }

    /**
     * Get KSN parameter
     */
    public String getKsn() {
        // Until setKsn is called, the default of 32 '1' characters is returned.
        return mPrefs.getString(KSNPARAM, "11111111111111111111111111111111");
    }

    public void setAidInit(boolean b){
        mEditor.putBoolean(AIDINIT, b);
        this.mEditor.commit();
    }

    public boolean getAidInit(){
        return mPrefs.getBoolean(AIDINIT, false);
    }

    public void setCapkInit(boolean b){
        mEditor.putBoolean(CAPKINIT, b);
        this.mEditor.commit();
    }

    public boolean getCapkInit(){
        return mPrefs.getBoolean(CAPKINIT, false);
    }

    public void setPinpadMode(int b){
        mEditor.putInt(PINPADMODE, b);
        this.mEditor.commit();
    }

    public int getPinpadMode(){
        return mPrefs.getInt(PINPADMODE, 1);
    }

    /**
     * 设置打印是否使用字体
     * @param b true:使用；false:不使用
     */
    public void setSpecialFont(boolean b) {
        mEditor.putBoolean(SETFONT, b);
        this.mEditor.commit();
    }

    /**
     * 获取打印是否使用字体的状态
     * @return 打印库so不存在时固定返回true; 否则从配置文件中获取保存的值（默认false）
     */
    public boolean getSpecialFont() {
        boolean ret = true;
        // 从打印so库是否存在来判断机器是否添加了字体，以选择判断打印是否使用字体。
        if(ServiceManager.getInstence().isPrintLibExist()){
            LogUtil.si(this.getClass(), "打印so存在");
            LogUtil.si(this.getClass(), "Print so exists");
            ret = mPrefs.getBoolean(SETFONT, false);
        }
        return ret;
    }

    /**
     * 累计Rf模块使用次数
     */
    public void addRfCount(){
        // Reads, increments and writes back. With nothing stored the count reads as 1, so the
        // first call stores 2.
        int count = getRfcount();
        ++count;
        setRfCount(count);
    }

    /**
     * 设置已经使用Rf模块的次数
     * @param rfcount
     */
    public void setRfCount(int rfcount) {
        mEditor.putInt(RFCOUNT, rfcount);
        this.mEditor.commit();
    }

    /**
     * 获取已经使用Rf模块的次数 从1开始
     * @return
     */
    public int getRfcount() {
        return mPrefs.getInt(RFCOUNT, 1);
    }

    public void clearIcData(){
        icdata.clear();
    }

    public void addIcData(String tranLog){
        icdata.add(tranLog);
    }

    public List<String> getIcData(){
        // Returns the live list rather than a copy, so caller changes show up here.
        return icdata;
    }

}

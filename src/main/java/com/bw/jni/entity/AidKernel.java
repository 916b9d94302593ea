/*
 * Holds one application's terminal parameters and converts them to and from a flat BER-TLV byte
 * string keyed by the class's tag constants. build places the byte arrays as stored and encodes
 * each integer limit by turning its decimal text into bytes with BCDHelper.StrToBCD. parser does
 * the reverse and reads each numeric value back by parsing the hex text of its bytes as a decimal
 * integer. The partial-match flag and the two target percentages are optional: they are left out
 * when false or zero and read back as false or zero when absent, so build and parser agree on
 * them.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;

@SuppressWarnings("all")
public class AidKernel implements Serializable,IKernel{

	
	private static final long serialVersionUID = 1L;
	//AID
	private static final String TAG_AID_AID = ""; 		
	//应用程序版本号
	private static final String TAG_AID_APP_VER = "";
	//部分匹配标志
	private static final String TAG_AID_PART_MACH = "";
	//默认的DDOL
	private static final String TAG_AID_DEFAULT_DDOL = "";
	//默认的TDOL
	private static final String TAG_AID_DEFAULT_TDOL = ""; 
	//拒绝代码
	private static final String TAG_AID_TAC_DENIAL = "";
	//联机代码
	private static final String TAG_AID_TAC_ONLINE = "";
	//缺省代码
	private static final String TAG_AID_TAC_DEFAULT = "";
	//终端最低限额
	private static final String TAG_AID_TERMINALFLOORLIMIT = "";
	//随机选择临界值
	private static final String TAG_AID_TRESHOLDVALUE = "";
	//最小(Min)目标百分比
	private static final String TAG_AID_TARGETPERCENTAGE = "";
	//最大(Max)目标百分比
	private static final String TAG_AID_MAXTARGETPERCENTAGE = "";
	//电子现金交易限额
	private static final String TAG_AID_EC_TRANS_LIMIT = "";
	//非接触式CVM限制额度
	private static final String TAG_AID_CONTACTLESSCVMAMOUNT = "";
	//非接触终端最大允许交易限额
	private static final String TAG_AID_CONTACTLESSMAXTRANSAMOUNT = "";
	//非接触终端交易最低限额
	private static final String TAG_AID_CONTACTLESSFLOORLIMIT = "";
	private byte[] m_pAID;                                                    //AID
	private byte[] m_pAppVer;                                                 //应用程序版本号
	private boolean m_PartMach ;                                              //部分匹配标志
	private byte[] m_Default_DDOL;                                             //默认的DDOL
	private byte[] m_Default_TDOL;                                             //默认的TDOL
	private byte[] m_TAC_Denial;                                               //拒绝代码
	private byte[] m_TAC_Online;                                               //联机代码
	private byte[] m_TAC_Default;                                              //缺省代码
	private int m_TerminalFloorLimit;                                        //终端最低限额
	private int m_TresholdValue;                                             //随机选择临界值
	private int m_TargetPercentage;                                          //最小(Min)目标百分比
	private int m_MaxTargetPercentage;                                       //最大(Max)目标百分比
	private int m_EC_Trans_Limit;                                                 //电子现金的交易限额
	private int m_ContactlessMaxTransAmount;                                      //非接触终端最大允许交易限额
	private int m_ContactlessFloorLimit;                                          //非接触终端交易最低限额
	private int m_ContactlessCVMAmount;                                           //非接触式CVM限制额度
	/**
	 * 构建Tlv
	 */
	@Override
	public byte[] build() {
		// The elements are added in a fixed order, and the byte-array fields go to the builder
		// exactly as stored.
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_AID), m_pAID));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_APP_VER), m_pAppVer));
		// Only a true flag produces an element, with the single value byte 0x01; false is
		// expressed by leaving the tag out.
		if(m_PartMach){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_PART_MACH),new byte[]{0x01}));
		}
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_DEFAULT_DDOL),m_Default_DDOL));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_DEFAULT_TDOL),m_Default_TDOL));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TAC_DENIAL),m_TAC_Denial));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TAC_ONLINE),m_TAC_Online));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TAC_DEFAULT),m_TAC_Default));
		
		// Integers pass through their decimal text: a floor limit of 5000 becomes the string
		// "5000", which StrToBCD converts into the element's value bytes.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TERMINALFLOORLIMIT),BCDHelper.StrToBCD(m_TerminalFloorLimit+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TRESHOLDVALUE),BCDHelper.StrToBCD(m_TresholdValue+"")));
		// A zero percentage is omitted instead of being encoded, and parser turns the missing tag
		// back into 0; the maximum percentage below follows the same rule.
		if(m_TargetPercentage!=0){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TARGETPERCENTAGE),BCDHelper.StrToBCD(m_TargetPercentage+"")));
		}
		if(m_MaxTargetPercentage!=0){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_MAXTARGETPERCENTAGE),BCDHelper.StrToBCD(m_MaxTargetPercentage+"")));
		}
		
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_EC_TRANS_LIMIT),BCDHelper.StrToBCD(m_EC_Trans_Limit+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_CONTACTLESSMAXTRANSAMOUNT),BCDHelper.StrToBCD(m_ContactlessMaxTransAmount+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_CONTACTLESSFLOORLIMIT),BCDHelper.StrToBCD(m_ContactlessFloorLimit+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_CONTACTLESSCVMAMOUNT),BCDHelper.StrToBCD(m_ContactlessCVMAmount+"")));
		
		
		// The result is the concatenation of all elements with no outer wrapping tag;
		// AidListKernel adds that wrapper around each entry.
		return mBerTlvBuilder.buildArray();
	}
	
	/**
	 * 解析Tlv
	 * 
	 * @param tlvString
	 */
	@Override
	public void parser(String tlvString) {
		//解析Tlv
		BerTlvParser mParser = new BerTlvParser();
		// The input is hex text that StrToBCD turns into bytes; AidListKernel passes the hex value
		// of each nested entry here.
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(tlvString));
		// Every tag read here without a presence check must be in the input; only the
		// partial-match flag and the two percentages may be missing.
		setM_pAID(mBerTlvs.find(new BerTag(TAG_AID_AID)).getBytesValue());
		setM_pAppVer(mBerTlvs.find(new BerTag(TAG_AID_APP_VER)).getBytesValue());
		// The presence of the element alone sets the flag, whatever value byte it carries.
		if(mBerTlvs.find(new BerTag(TAG_AID_PART_MACH))!=null){
			setM_PartMach(true);
		}else{
			setM_PartMach(false);
		}
		setM_Default_DDOL(mBerTlvs.find(new BerTag(TAG_AID_DEFAULT_DDOL)).getBytesValue());
		setM_Default_TDOL(mBerTlvs.find(new BerTag(TAG_AID_DEFAULT_TDOL)).getBytesValue());
		setM_TAC_Denial(mBerTlvs.find(new BerTag(TAG_AID_TAC_DENIAL)).getBytesValue());
		setM_TAC_Online(mBerTlvs.find(new BerTag(TAG_AID_TAC_ONLINE)).getBytesValue());
		setM_TAC_Default(mBerTlvs.find(new BerTag(TAG_AID_TAC_DEFAULT)).getBytesValue());
		// getHexValue renders the value bytes as hex text and parseInt reads that text in base 10.
		// Value bytes 0x50 0x00 give "5000" and then 5000, while a byte with a nibble above 9
		// makes parseInt throw NumberFormatException.
		setM_TerminalFloorLimit(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_TERMINALFLOORLIMIT)).getHexValue()));
		setM_TresholdValue(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_TRESHOLDVALUE)).getHexValue()));
		
		// An absent element resets the field to 0 instead of keeping an earlier value, so
		// reparsing into the same instance does not carry old percentages over.
		if(mBerTlvs.find(new BerTag(TAG_AID_TARGETPERCENTAGE))!=null){
			setM_TargetPercentage(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_TARGETPERCENTAGE)).getHexValue()));
		}else{
			setM_TargetPercentage(0);
		}
			
		if(mBerTlvs.find(new BerTag(TAG_AID_MAXTARGETPERCENTAGE))!=null){
			setM_MaxTargetPercentage(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_MAXTARGETPERCENTAGE)).getHexValue()));
		}else{
			setM_MaxTargetPercentage(0);
		}
		
		// These limits are mandatory and use the same hex-text-to-decimal reading as the floor
		// limit.
		setM_EC_Trans_Limit(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_EC_TRANS_LIMIT)).getHexValue()));
		setM_ContactlessMaxTransAmount(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_CONTACTLESSMAXTRANSAMOUNT)).getHexValue()));
		setM_ContactlessFloorLimit(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_CONTACTLESSFLOORLIMIT)).getHexValue()));
		setM_ContactlessCVMAmount(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_CONTACTLESSCVMAMOUNT)).getHexValue()));
	}

	public byte[] getM_pAID() {
		return m_pAID;
	}

	/**
	 * Stores the caller's array reference without copying, so later changes to that array show up
	 * in build and in list matching by AID.
	 */
	public void setM_pAID(byte[] m_pAID) {
		this.m_pAID = m_pAID;
	}

	public byte[] getM_pAppVer() {
		return m_pAppVer;
	}

	public void setM_pAppVer(byte[] m_pAppVer) {
		this.m_pAppVer = m_pAppVer;
	}

	public boolean isM_PartMach() {
		return m_PartMach;
	}

	public void setM_PartMach(boolean m_PartMach) {
		this.m_PartMach = m_PartMach;
	}

	public byte[] getM_Default_DDOL() {
		return m_Default_DDOL;
	}

	public void setM_Default_DDOL(byte[] m_Default_DDOL) {
		this.m_Default_DDOL = m_Default_DDOL;
	}

	public byte[] getM_Default_TDOL() {
		return m_Default_TDOL;
	}

	public void setM_Default_TDOL(byte[] m_Default_TDOL) {
		this.m_Default_TDOL = m_Default_TDOL;
	}

	public byte[] getM_TAC_Denial() {
		return m_TAC_Denial;
	}

	public void setM_TAC_Denial(byte[] m_TAC_Denial) {
		this.m_TAC_Denial = m_TAC_Denial;
	}

	public byte[] getM_TAC_Online() {
		return m_TAC_Online;
	}

	public void setM_TAC_Online(byte[] m_TAC_Online) {
		this.m_TAC_Online = m_TAC_Online;
	}

	public byte[] getM_TAC_Default() {
		return m_TAC_Default;
	}

	public void setM_TAC_Default(byte[] m_TAC_Default) {
		this.m_TAC_Default = m_TAC_Default;
	}

	public int getM_TerminalFloorLimit() {
		return m_TerminalFloorLimit;
	}

	public void setM_TerminalFloorLimit(int m_TerminalFloorLimit) {
		this.m_TerminalFloorLimit = m_TerminalFloorLimit;
	}

	public int getM_TresholdValue() {
		return m_TresholdValue;
	}

	public void setM_TresholdValue(int m_TresholdValue) {
		this.m_TresholdValue = m_TresholdValue;
	}

	public int getM_TargetPercentage() {
		return m_TargetPercentage;
	}

	public void setM_TargetPercentage(int m_TargetPercentage) {
		this.m_TargetPercentage = m_TargetPercentage;
	}

	public int getM_MaxTargetPercentage() {
		return m_MaxTargetPercentage;
	}

	public void setM_MaxTargetPercentage(int m_MaxTargetPercentage) {
		this.m_MaxTargetPercentage = m_MaxTargetPercentage;
	}

	public int getM_EC_Trans_Limit() {
		return m_EC_Trans_Limit;
	}

	public void setM_EC_Trans_Limit(int m_EC_Trans_Limit) {
		this.m_EC_Trans_Limit = m_EC_Trans_Limit;
	}

	public int getM_ContactlessMaxTransAmount() {
		return m_ContactlessMaxTransAmount;
	}

	public void setM_ContactlessMaxTransAmount(int m_ContactlessMaxTransAmount) {
		this.m_ContactlessMaxTransAmount = m_ContactlessMaxTransAmount;
	}

	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}

	public int getM_ContactlessCVMAmount() {
		return m_ContactlessCVMAmount;
	}

	public void setM_ContactlessCVMAmount(int m_ContactlessCVMAmount) {
		this.m_ContactlessCVMAmount = m_ContactlessCVMAmount;
	}

	@Override
	public String toString() {
		// Renders the whole AID through BCDHelper.bcdToString, the same conversion AidListKernel
		// uses to match entries.
		return "" + BCDHelper.bcdToString(m_pAID, 0, m_pAID.length) + "";
	}
	
	
	
}

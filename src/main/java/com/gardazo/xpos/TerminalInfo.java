/*
 * Holds device details and self-test results as plain mutable fields, each behind a protected
 * getter and setter with no checks, and renders them as a JSON-style object through toString.
 */
package com.gardazo.xpos;

/**
 * 设备信息
 */
public class TerminalInfo {
    private String mDate; //日期
    private String terminalNo;    //终端号
    private String sdkVersion;    //sdk版本
    private String audioVersion;
    private String brand;         //品牌
    private String model;         //型号
    private String mcrResult;     // 磁条卡测试结果
    private String iccResult;     // ic 卡测试结果
    private String posIdResult;   // 获取Terminal no 的结果
    private String communicationMode; // 通信方式
    private String tradingHours;
    /**
     * Stays false until setDlResult is called; the String fields stay null until set.
     */
    private boolean dlResult;       //下载结果

    /**
     * Returns mDate, which toString writes under the key mDate.
     */
    protected String getDate(){
        return mDate;
    }

    protected void setDate(String mDate){
        this.mDate = mDate;
    }

    protected String getTerminalNo() {
        return terminalNo;
    }

    /**
     * Stores into terminalNo, while posIdResult is a separate field written only by
     * setPosIdResult.
     */
    protected void setTerminalNo(String posId) {
        this.terminalNo = posId;
    }

    protected String getSdkVersion() {
        return sdkVersion;
    }

    protected void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    protected String getAudioVersion() {
        return audioVersion;
    }

    protected void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }

    protected String getBrand() {
        return brand;
    }

    protected void setBrand(String brand) {
        this.brand = brand;
    }

    protected String getModel() {
        return model;
    }

    protected void setModel(String model) {
        this.model = model;
    }

    protected String getMcrResult() {
        return mcrResult;
    }

    protected void setMcrResult(String mCRResult) {
        this.mcrResult = mCRResult;
    }

    protected String getIccResult() {
        return iccResult;
    }

    protected void setIccResult(String iCCResutl) {
        this.iccResult = iCCResutl;
    }

    protected String getPosIdResult() {
        return posIdResult;
    }

    protected void setPosIdResult(String getPosIdResult) {
        this.posIdResult = getPosIdResult;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    protected boolean isDlResult() {
        return dlResult;
    }

    protected void setDlResult(boolean dLResult) {
        this.dlResult = dLResult;
    }

    protected String getTradingHours() {
        return tradingHours;
    }

    protected void setTradingHours(String tradingHours) {
        this.tradingHours = tradingHours;
    }

    @Override
    public String toString() {
        // Values are inserted as is between quotes, so a null field shows as "null" and dlResult
        // as "true" or "false". Several keys differ from the field names: mcrResult appears as
        // MCRResult, iccResult as ICCResutl, posIdResult as GetterminalNoResult and dlResult as
        // DLResult, so anything that parses this text must use these spellings.
        return "{" +
                "\"mDate\":\"" + mDate + "\"" +
                ",\"terminalNo\":\"" + terminalNo + "\"" +
                ",\"sdkVersion\":\"" + sdkVersion + "\"" +
                ",\"audioVersion\":\"" + audioVersion + "\"" +
                ",\"brand\":\"" + brand + "\"" +
                ",\"model\":\"" + model + "\"" +
                ",\"MCRResult\":\"" + mcrResult + "\"" +
                ",\"ICCResutl\":\"" + iccResult + "\"" +
                ",\"GetterminalNoResult\":\"" + posIdResult + "\"" +
                ",\"communicationMode\":\"" + communicationMode + "\"" +
                ",\"DLResult\":\"" + dlResult + "\"" +
                ",\"tradingHours\":\"" + tradingHours + "\"" +
                "}";
    }
}

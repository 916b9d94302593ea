package com.tormerix.define;

import android.content.Intent;

/**
 * OutputOfflineRecord is a data structure containing the info of emv
 * offline transaction records.
 */
public class OutputOfflineRecord extends BaseDecoration {
    public static final String RECORD_NUM = "record_num";
    public static final String RECORD = "record";

    public OutputOfflineRecord() {
        super(new Intent());

    }

    public OutputOfflineRecord(Intent intent) {
        super(intent);
    }

    /**
     * add offline recode.
     *
     * @param index - offline recode index.
     * @param offlineRecord - offline recode info.
     * @return {@link OutputOfflineRecord}
     */
    public OutputOfflineRecord addRecord(int index, String offlineRecord) {
        // Each record is stored under its own key, such as "record3" for index 3; RECORD_NUM is
        // kept separately and is not updated by this method.
        intent.putExtra(RECORD + index, offlineRecord);
        return this;
    }

    /**
     * obtain the offline transaction record by index.
     *
     * @param index -  record index.
     * @return offline transaction record.
     */
    public String getRecord(int index) {
        return intent.getStringExtra(RECORD + index);
    }

    /**
     * obtain the offline transaction record of english by index.
     *
     * @param index -  record index.
     * @return offline transaction record of english.
     */
    public String getRecordEng(int index) {
        // Throws NullPointerException when no record exists at this index. The replacements run in
        // order, so "Cash back" is changed before "Cash" is checked, and every "Cash back" in the
        // text becomes "9".
        return intent.getStringExtra(RECORD + index).replace("Merchandise", "0").replace("Cash back",
                "9").replace("Cash", "1").replace("Specify an account circle", "60")
                .replace("The account is not specified", "62").replace("Circle of cash deposit", "62")
                .replace("Preauthorization", "62").replace("Query", "62")
                .replace("交易日期", "date").replace("交易时间", "time")
                .replace("授权金额", "authamount").replace("其他金额", "otheramount")
                .replace("终端国家代码", "countrycode").replace("交易货币代码", "currencycode")
                .replace("商户名称", "merchantname").replace("交易类型", "transtype")
                .replace("应用交易计数器", "atc");
    }

    /**
     * set the number of offline recode.
     *
     * @param num - the number of offline recode.
     * @return {@link OutputOfflineRecord}
     */
    public OutputOfflineRecord setRecordSize(int num) {
        intent.putExtra(RECORD_NUM, num);
        return this;
    }

    /**
     * return the number of offline recode.
     *
     * @return the number of offline recode.
     */
    public int getRecordSize() {
        // The value is 0 unless setRecordSize was called; adding records does not change it.
        return intent.getIntExtra(RECORD_NUM, 0);
    }
}

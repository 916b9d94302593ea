/*
 * Carries one printer's description across Binder as a Parcelable: seven ints (id, type, pixel
 * size, paper flag, temperature, characters per line) followed by three strings (name, address,
 * vendor). writeToParcel, CREATOR.createFromParcel and readFromParcel must keep that exact order,
 * since a Parcel is read back by position. The default constructor fills invalid markers, and
 * copyFrom and the copy constructor duplicate every field.
 */
package com.pos.sdk.printer;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * 说  明：打印机信息类
 */
public class PosPrinterInfo implements Parcelable {
    /**
     * Reads values in write order, then hands them to the ten-argument constructor, whose
     * parameter order differs because name comes first.
     */
    public static final Parcelable.Creator<PosPrinterInfo>  CREATOR =
        new Parcelable.Creator<PosPrinterInfo>() {
        @Override
        public PosPrinterInfo createFromParcel(Parcel in) {
            int _id, _type, _pixelX, _pixelY, _havePaper, _temperature, _lineCharactersCnt;
            String _name, _address, _vendor;

            _id = in.readInt();
            _type = in.readInt();
            _pixelX = in.readInt();
            _pixelY = in.readInt();
            _havePaper = in.readInt();
            _temperature = in.readInt();
            _lineCharactersCnt = in.readInt();
            _name = in.readString();
            _address = in.readString();
            _vendor = in.readString();
            return new PosPrinterInfo(_name, _id, _type, _pixelX, _pixelY, _havePaper, _temperature, _lineCharactersCnt,
                                      _address, _vendor);
        }

        @Override
        public PosPrinterInfo[] newArray(int size) {
            return new PosPrinterInfo[size];
        }
   };

    /*
     * 打印机id号,用于标识同一设备
     */
    public int mId;

    /*
     * 打印机类型，请参考 PosPrinter.PRINTER_TYPE_XXX
     */
    public int mType;

    /*
     * 打印机横向像素值
     */
    public int mPixelX;

    /*
     * 打印机纵向像素值
     */
    public int mPixelY;

    /*
     * 当前打印机是否有纸
     */
    public int mHavePaper;

    /*
     * 当前打印机热敏头温度，摄氏度为单位, -1为此值无效
     */
    public int mTemperature;

    /*
     * 每行打印机的固定字符数，0为此值无效
     */
    public int mLineCharactersCnt;

    /*
     * 打印机名称
     */
    public String mName;

    /*
     * 打印机地址，用于标识打印机连接地址
     */
    public String mAddress;

    /*
     * 打印机生产厂商
     */
    public String mVendor;

   /*
    * 构造方法
    */
    public PosPrinterInfo() {
        // -1 marks an unset id and an invalid temperature; strings start empty, not null, so
        // copying a default object never hands null to new String.
        mId = -1;
        mType = 0;
        mPixelX = 0;
        mPixelY = 0;
        mHavePaper = 0;
        mTemperature = -1;
        mLineCharactersCnt = 0;
        mName = "";
        mAddress = "";
        mVendor = "";
    }

   /*
    * 构造方法
    */
    public PosPrinterInfo(String name, int id, int type, int pixelX, int pixelY, int havePaper,
                          int temperature, int lineCharactersCnt) {
        mId = id;
        mType = type;
        mPixelX = pixelX;
        mPixelY = pixelY;
        mHavePaper = havePaper;
        mTemperature = temperature;
        mLineCharactersCnt = lineCharactersCnt;
        mName = name;
        // This form takes no address or vendor, so both stay empty.
        mAddress = "";
        mVendor = "";
    }

   /*
    * 构造方法
    */
    public PosPrinterInfo(String name, int id, int type, int pixelX, int pixelY, int havePaper,
                          int temperature, int lineCharactersCnt, String address, String vendor) {
        mId = id;
        mType = type;
        mPixelX = pixelX;
        mPixelY = pixelY;
        mHavePaper = havePaper;
        mTemperature = temperature;
        mLineCharactersCnt = lineCharactersCnt;
        mName = name;
        mAddress = address;
        mVendor = vendor;
    }

    /*
     * 复制构造方法
     */
    public PosPrinterInfo(PosPrinterInfo src) {
        mId = src.mId;
        mType = src.mType;
        mPixelX = src.mPixelX;
        mPixelY = src.mPixelY;
        mHavePaper = src.mHavePaper;
        mTemperature = src.mTemperature;
        mLineCharactersCnt = src.mLineCharactersCnt;
        // new String gives this object its own string instances; src's three strings must be
        // non-null, or this throws NullPointerException.
        mName = new String(src.mName);
        mAddress = new String(src.mAddress);
        mVendor = new String(src.mVendor);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int retFlags) {
        out.writeInt(mId);
        out.writeInt(mType);
        out.writeInt(mPixelX);
        out.writeInt(mPixelY);
        out.writeInt(mHavePaper);
        out.writeInt(mTemperature);
        out.writeInt(mLineCharactersCnt);
        out.writeString(mName);
        out.writeString(mAddress);
        out.writeString(mVendor);
    }

    /**
     * Fills this existing object in place, in writeToParcel order, instead of creating a new one
     * as CREATOR does.
     */
    public void readFromParcel(Parcel in) {
        mId = in.readInt();
        mType = in.readInt();
        mPixelX = in.readInt();
        mPixelY = in.readInt();
        mHavePaper = in.readInt();
        mTemperature = in.readInt();
        mLineCharactersCnt = in.readInt();
        mName = in.readString();
        mAddress = in.readString();
        mVendor = in.readString();
    }

    /**
     * Same field-by-field copy as the copy constructor, applied to an existing object, with the
     * same non-null rule for src's strings.
     */
    public void copyFrom(PosPrinterInfo src) {
        mId = src.mId;
        mType = src.mType;
        mPixelX = src.mPixelX;
        mPixelY = src.mPixelY;
        mHavePaper = src.mHavePaper;
        mTemperature = src.mTemperature;
        mLineCharactersCnt = src.mLineCharactersCnt;
        mName = new String(src.mName);
        mAddress = new String(src.mAddress);
        mVendor = new String(src.mVendor);
    }

    @Override
    public String toString() {
        // Builds one line in parcel order, e.g. PosPrinterInfo:mId= 0, mType= 1, ... ending with
        // mVendor and no trailing comma.
        String str = "";
        str += "PosPrinterInfo:";
        str += "mId= " + mId + ", ";
        str += "mType= " + mType + ", ";
        str += "mPixelX= " + mPixelX + ", ";
        str += "mPixelY= " + mPixelY + ", ";
        str += "mHavePaper= " + mHavePaper + ", ";
        str += "mTemperature= " + mTemperature + ", ";
        str += "mLineCharactersCnt= " + mLineCharactersCnt + ", ";
        str += "mName= " + mName + ", ";
        str += "mAddress= " + mAddress + ", ";
        str += "mVendor= " + mVendor;

        return str;
    }
}

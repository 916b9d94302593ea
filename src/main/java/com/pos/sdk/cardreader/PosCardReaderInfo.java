/*
 * Holds a card's category, type and reader channel plus its serial number and attribute bytes, and
 * carries them between processes as a Parcel. writeToParcel, readFromParcel and CREATOR all use
 * one field order: three ints, then the serial number array, then the attribute array. Changing
 * the order in one of them without the others makes the reader misassign fields. The copy
 * constructor and copyFrom duplicate the arrays, so the copy does not share them with its source.
 */
package com.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

/**
 * Some basic information of the card.
 * 卡的基本信息。
 */
public class PosCardReaderInfo implements Parcelable {

    /** card category. */
    public int mCategory;
    /** card type. */
    public int mCardType;
    /** card reader channel the card was read on. */
    public int mCardChannel;
    /** contactless card or contact card serial number */
    public byte[] mSerialNum;
    /** card attribute. */
    public byte[] mAttribute;

    public PosCardReaderInfo() {
        mCategory = 0;
        mCardType = 0;
        mCardChannel = 0;
        mSerialNum = null;
        mAttribute = null;
    }

    /**
     * The arrays are stored by reference, so later changes to the caller's arrays show through
     * this object.
     */
    public PosCardReaderInfo(int category, int cardType, int cardChannel, byte[] serialNum,
                             byte[] attribute) {
        mCategory = category;
        mCardType = cardType;
        mCardChannel = cardChannel;
        mSerialNum = serialNum;
        mAttribute = attribute;
    }

    public PosCardReaderInfo(PosCardReaderInfo src) {
        mCategory = src.mCategory;
        mCardType = src.mCardType;
        mCardChannel = src.mCardChannel;
        // A null source array is skipped, leaving the field at its default null.
        if (src.mSerialNum != null)
            mSerialNum = Arrays.copyOf(src.mSerialNum, src.mSerialNum.length);
        if (src.mAttribute != null)
            mAttribute = Arrays.copyOf(src.mAttribute, src.mAttribute.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCategory);
        dest.writeInt(mCardType);
        dest.writeInt(mCardChannel);
        // A null array is written as a length marker that createByteArray reads back as null, so
        // null fields survive the round trip.
        dest.writeByteArray(mSerialNum);
        dest.writeByteArray(mAttribute);
    }

    /**
     * Read pos card reader info from a Parcel
     */
    public void readFromParcel(Parcel src) {
        // Must read in exactly the order writeToParcel wrote.
        mCategory = src.readInt();
        mCardType = src.readInt();
        mCardChannel = src.readInt();
        mSerialNum = src.createByteArray();
        mAttribute = src.createByteArray();
    }

    /**
     * Member-wise copy.
     */
    public void copyFrom(PosCardReaderInfo src) {
        mCategory = src.mCategory;
        mCardType = src.mCardType;
        mCardChannel = src.mCardChannel;
        // Unlike the copy constructor, a null source array leaves this object's existing array in
        // place, so after copyFrom the arrays may still differ from src.
        if (src.mSerialNum != null)
            mSerialNum = Arrays.copyOf(src.mSerialNum, src.mSerialNum.length);
        if (src.mAttribute != null)
            mAttribute = Arrays.copyOf(src.mAttribute, src.mAttribute.length);
    }

    @Override
    public String toString() {
        String category = "mCategory= " + mCategory + ", ";
        String cardType = "mCardType= " + mCardType + ", ";
        String cardChannel = "mCardChannel= " + mCardChannel + ", ";
        String serialNum = "mSerialNum= " + PosUtils.bytesToHexString(mSerialNum) + ", ";
        String attr = "mAttribute= " + PosUtils.bytesToHexString(mAttribute);

        return "PosCardReaderInfo:" + category + cardType + cardChannel + serialNum + attr;
    }

    public static final Creator<PosCardReaderInfo> CREATOR = new Creator<PosCardReaderInfo>() {
        @Override
        public PosCardReaderInfo createFromParcel(Parcel source) {
            // Reads in writeToParcel's order, then hands the new arrays to the five-argument
            // constructor without copying them.
            int category = source.readInt();
            int cardType = source.readInt();
            int cardChannel = source.readInt();
            byte[] serialNum = source.createByteArray();
            byte[] attribute = source.createByteArray();

            return new PosCardReaderInfo(category, cardType, cardChannel, serialNum, attribute);
        }

        @Override
        public PosCardReaderInfo[] newArray(int size) {
            return new PosCardReaderInfo[size];
        }
    };

}

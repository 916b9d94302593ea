/*
 * Holds one card's reader category, card type, channel, serial number bytes and attribute bytes as
 * public fields, and carries them across Binder as a Parcelable. The scalar fields travel in a
 * fixed order, followed by the two arrays. Both the CREATOR and readFromParcel read in that same
 * order. The copy constructor and copyFrom give an independent copy of any non-null arrays.
 */
package com.pos.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PosCardInfo implements Parcelable {
	public int		mCategory;
	public int		mCardType;
	public int		mCardChannel;
	public byte[]	mSerialNum;
	public byte[]	mAttribute;
	
	public PosCardInfo() {
		mCategory = 0;
		mCardType = 0;
		mCardChannel = 0;
		mSerialNum = null;
		mAttribute = null;
	}
	
	/**
	 * Stores the given arrays by reference, so later changes made by the caller through those
	 * arrays show up here.
	 */
	public PosCardInfo(int category, int cardType, int cardChannel, byte[] serialNum, byte[] attribute) {
		mCategory = category;
		mCardType = cardType;
		mCardChannel = cardChannel;
		mSerialNum = serialNum;
		mAttribute = attribute;
	}
	
	/**
	 * Deep-copies both arrays; a null array in rhs stays null here because the field keeps its
	 * default.
	 */
	public PosCardInfo(PosCardInfo rhs) {
		mCategory 	= rhs.mCategory;
		mCardType 	= rhs.mCardType;
		mCardChannel 	= rhs.mCardChannel;
		if (rhs.mSerialNum != null) {
			mSerialNum = Arrays.copyOf(rhs.mSerialNum, rhs.mSerialNum.length);
		}
		if (rhs.mAttribute != null) {
			mAttribute = Arrays.copyOf(rhs.mAttribute, rhs.mAttribute.length);
		}
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match createFromParcel and readFromParcel exactly; a null array
	 * round-trips as null through writeByteArray and createByteArray.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCategory);
		dest.writeInt(mCardType);
		dest.writeInt(mCardChannel);
		dest.writeByteArray(mSerialNum);
		dest.writeByteArray(mAttribute);		
	}
	
	public static final Parcelable.Creator<PosCardInfo> CREATOR = new Parcelable.Creator<PosCardInfo>() {
		@Override
		public PosCardInfo createFromParcel(Parcel source) {
			int 	 category = source.readInt();
			int 	 cardType = source.readInt();
			int 	 channel = source.readInt();
			byte[] 	 serialNum = source.createByteArray();
			byte[]   attribute = source.createByteArray();
			
			return new PosCardInfo(category, cardType, channel, serialNum, attribute);
		}

		@Override
		public PosCardInfo[] newArray(int size) {
			return new PosCardInfo[size];
		}		
	};
	
	/**
	 * Refills this existing object in place, reading in the same order writeToParcel used.
	 */
	public void readFromParcel(Parcel source) {
		mCategory 	 = source.readInt();
		mCardType 	 = source.readInt();
		mCardChannel = source.readInt();
		mSerialNum 	 = source.createByteArray();
		mAttribute 	 = source.createByteArray();
	}

	/**
	 * Unlike the copy constructor, a null array in rhs leaves this object's current array in place
	 * instead of clearing it.
	 */
	public void copyFrom(PosCardInfo rhs) {
		mCategory 	 = rhs.mCategory;
		mCardType 	 = rhs.mCardType;
		mCardChannel = rhs.mCardChannel;
		if (rhs.mSerialNum != null) {
			mSerialNum = Arrays.copyOf(rhs.mSerialNum, rhs.mSerialNum.length);
		}
		if (rhs.mAttribute != null) {
			mAttribute = Arrays.copyOf(rhs.mAttribute, rhs.mAttribute.length);
		}		
	}
	
	public String toString() {
		String sep = ", ";
		String tag1 = "mCategory= ";
		String tag2 = "mCardType= ";
		String tag3 = "mCardChannel= ";
		String tag4 = "mSerialNum= ";
		String tag5 = "mAttribute= ";
		
		return "PosCardInfo:" + tag1 + mCategory + sep
							  + tag2 + mCardType + sep
							  + tag3 + mCardChannel + sep
							  + tag4 + PosUtils.bytesToHexString(mSerialNum) + sep
							  + tag5 + PosUtils.bytesToHexString(mAttribute);
	}
}

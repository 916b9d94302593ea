/*
 * Carries a printer's state and its pending count across a binder as a Parcelable. writeToParcel
 * writes the two ints in order, and CREATOR rebuilds an instance by handing a fresh object to
 * readFromParcel.
 */
package com.pos.sdk.printer;

import android.os.Parcel;
import android.os.Parcelable;

/** A printer's state: its status and the count of pages still to print. */
public class PosPrintStateInfo implements Parcelable {
    public int mState;
    public int mPending;

    public static final Creator<PosPrintStateInfo> CREATOR = new Creator<PosPrintStateInfo>() {
        @Override
        public PosPrintStateInfo createFromParcel(Parcel source) {
            PosPrintStateInfo info = new PosPrintStateInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public PosPrintStateInfo[] newArray(int size) {
            return new PosPrintStateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mState);
        dest.writeInt(mPending);
    }

    /**
     * Reads in the same order that writeToParcel wrote, mState then mPending; swapping either side
     * would exchange the two values.
     */
    public void readFromParcel(Parcel source) {
        mState = source.readInt();
        mPending = source.readInt();
    }
}

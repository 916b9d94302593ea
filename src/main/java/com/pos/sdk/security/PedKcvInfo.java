/*
 * Holds an int mode and an optional byte buffer and carries them across Binder as a Parcelable.
 * writeToParcel, readFromParcel and CREATOR all use the order int then array, and the three must
 * stay in step.
 */
package com.pos.sdk.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PedKcvInfo implements Parcelable {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo() {
        this.checkMode = 0;
        this.checkBuf = null;
    }

    public PedKcvInfo(int mode, byte[] buf) {
        this.checkMode = mode;
        this.checkBuf = buf;
    }

    /**
     * Copies the buffer so the new object does not share it with the source; a null buffer stays
     * null.
     */
    public PedKcvInfo(PedKcvInfo ped) {
        this.checkMode = ped.checkMode;
        if(ped.checkBuf != null) {
            this.checkBuf = Arrays.copyOf(ped.checkBuf, ped.checkBuf.length);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(checkMode);
        parcel.writeByteArray(checkBuf);
    }

    /**
     * Refills this existing instance in place, reading the fields in writeToParcel's order.
     */
    public void readFromParcel(Parcel parcel) {
        checkMode = parcel.readInt();
        checkBuf = parcel.createByteArray();
    }

    public static final Parcelable.Creator<PedKcvInfo> CREATOR
            = new Parcelable.Creator<PedKcvInfo>() {
        @Override
        public PedKcvInfo createFromParcel(Parcel parcel) {
            int mode = parcel.readInt();
            byte[] buf = parcel.createByteArray();
            return new PedKcvInfo(mode,buf);
        }
        @Override
        public PedKcvInfo[] newArray(int i) {
            return new PedKcvInfo[i];
        }
    };

    @Override
    public String toString() {
        // Builds "PedKcvInfo:checkMode= " plus the mode, then ", checkBuf= " and PosUtils' hex
        // rendering of the buffer.
        String ret = new String();
        ret += "PedKcvInfo:";

        String strCheckMode = "checkMode= " + checkMode + ", ";
        ret += strCheckMode;

        String strCheckBuffer = "checkBuf= " + PosUtils.bytesToHexString(checkBuf);
        ret += strCheckBuffer;
        return ret;
    }
}

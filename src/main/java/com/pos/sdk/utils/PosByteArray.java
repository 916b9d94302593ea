/*
 * Holds a byte buffer together with a length and carries it across Binder as a Parcelable. Only
 * the buffer is written to a Parcel. On the receiving side, whether through CREATOR or
 * readFromParcel, len is rebuilt as the received array's length, or 0 for a null array. The fields
 * are public and callers set them directly.
 */
package com.pos.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用于存储字节数组及其长度的通用类。
 *
 */
public class PosByteArray implements Parcelable {
    public static final Creator<PosByteArray> CREATOR = new Creator<PosByteArray>() {
        public PosByteArray[] newArray(int size) {
            return new PosByteArray[size];
        }

        public PosByteArray createFromParcel(Parcel parcel) {
            byte[] buf = parcel.createByteArray();
            return new PosByteArray(buf, buf != null ? buf.length : 0);
        }
    };
    /**
     * Not sent over a Parcel, so a len smaller than buffer.length changes after a round trip. For
     * example, len 4 with an 8-byte buffer arrives as len 8.
     */
    public int len;
    public byte[] buffer;

    public PosByteArray() {
        this.len = 0;
        this.buffer = null;
    }

    /**
     * A negative length throws NegativeArraySizeException when the array is allocated.
     */
    public PosByteArray(int length) {
        this.len = length;
        this.buffer = new byte[length];
    }

    /**
     * Stores the given array itself, not a copy, and does not check length against its size.
     */
    public PosByteArray(byte[] buf, int length) {
        this.len = length;
        this.buffer = buf;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // A null buffer is written as a null array, which the reader turns back into null with len
        // 0.
        parcel.writeByteArray(this.buffer);
    }

    public void readFromParcel(Parcel parcel) {
        // Replaces both fields in place, so an existing instance can be reused instead of creating
        // a new one through CREATOR.
        this.buffer = parcel.createByteArray();
        this.len = this.buffer != null ? this.buffer.length : 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("len= ").append(this.len).append(", ");
        // Passes len, not buffer.length, as the byte count given to PosUtils.bytesToHexString.
        sb.append("buffer= ").append(PosUtils.bytesToHexString(this.buffer, 0, this.len));
        return "PosByteArray:" + sb.toString();
    }


}

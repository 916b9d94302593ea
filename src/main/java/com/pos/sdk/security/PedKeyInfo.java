/*
 * Bundles a source key type and index with a destination key's type, index, algorithm, length and
 * bytes, plus a write time in milliseconds and a calling package name, and moves them across
 * Binder as a Parcelable. writeToParcel, readFromParcel and CREATOR share one field order: six
 * ints, the key bytes, a long, then a string. Any added field must go into all three at the same
 * position. Every constructor allocates reserved, but it is never parceled.
 */
package com.pos.sdk.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

public class PedKeyInfo implements Parcelable {
    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int dstAlgorithm;
    public int dstKeyLen;
    public byte[] dstKeyData;
    /**
     * Each constructor creates a fresh ten-byte array here. It is neither written to nor read from
     * a parcel, so a received object gets a new array and never the sender's contents.
     */
    public byte[] reserved;

    /**
     * Set by the nine-argument constructor, the copy constructor and parcel reads. The
     * seven-argument constructor leaves it at 0.
     */
    public long writeKeyTimeMs;
    public String callingPkgName;

    public PedKeyInfo() {
        this.srcKeyType = 0;
        this.srcKeyIdx = 0;
        this.dstKeyType = 0;
        this.dstKeyIdx = 0;
        this.dstAlgorithm = 0;
        this.dstKeyLen = 0;
        this.dstKeyData = null;
        this.reserved = new byte[10];
        this.writeKeyTimeMs = 0;
        this.callingPkgName = null;
    }

    /**
     * writeKeyTimeMs keeps its default of 0 and callingPkgName stays null. dstData is stored by
     * reference, not copied.
     */
    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstAlgorithm, int dstKeyLen, byte[] dstData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.dstAlgorithm = dstAlgorithm;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyData = dstData;
        this.reserved = new byte[10];
    }

    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstAlgorithm, int dstKeyLen, byte[] dstData,long writeKeyTimeMs ,String callingPkgName) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.dstAlgorithm = dstAlgorithm;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyData = dstData;
        this.reserved = new byte[10];
        this.writeKeyTimeMs = writeKeyTimeMs;
        this.callingPkgName = callingPkgName;
    }

    /**
     * dstKeyData ends up as the same array object as the source's, so changing its bytes through
     * one object shows in the other. reserved is not copied but newly allocated.
     */
    public PedKeyInfo(PedKeyInfo ped) {
        this.srcKeyType = ped.srcKeyType;
        this.srcKeyIdx = ped.srcKeyIdx;
        this.dstKeyType = ped.dstKeyType;
        this.dstKeyIdx = ped.dstKeyIdx;
        this.dstAlgorithm = ped.dstAlgorithm;
        this.dstKeyLen = ped.dstKeyLen;
        this.dstKeyData = ped.dstKeyData;
        this.reserved = new byte[10];
        this.writeKeyTimeMs = ped.writeKeyTimeMs;
        this.callingPkgName = ped.callingPkgName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(srcKeyType);
        parcel.writeInt(srcKeyIdx);
        parcel.writeInt(dstKeyType);
        parcel.writeInt(dstKeyIdx);
        parcel.writeInt(dstAlgorithm);
        parcel.writeInt(dstKeyLen);
        parcel.writeByteArray(dstKeyData);
        parcel.writeLong(writeKeyTimeMs);
        parcel.writeString(callingPkgName);
    }

    public void readFromParcel(Parcel parcel) {
        srcKeyType = parcel.readInt();
        srcKeyIdx = parcel.readInt();
        dstKeyType = parcel.readInt();
        dstKeyIdx = parcel.readInt();
        dstAlgorithm = parcel.readInt();
        dstKeyLen = parcel.readInt();
        dstKeyData = parcel.createByteArray();
        writeKeyTimeMs = parcel.readLong();
        callingPkgName = parcel.readString();
    }

    public static final Creator<PedKeyInfo> CREATOR
            = new Creator<PedKeyInfo>() {
        @Override
        public PedKeyInfo createFromParcel(Parcel parcel) {
            int srcKeyType = parcel.readInt();
            int srcKeyIdx = parcel.readInt();
            int dstKeyType = parcel.readInt();
            int dstKeyIdx = parcel.readInt();
            int dstAlgorithm = parcel.readInt();
            int dstKeyLen = parcel.readInt();
            byte[] dstKeyData = parcel.createByteArray();
            long writeKeyTimeMs = parcel.readLong();
            String callingPkgName = parcel.readString();
            return new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,dstAlgorithm,dstKeyLen,dstKeyData,writeKeyTimeMs,callingPkgName);
        }
        @Override
        public PedKeyInfo[] newArray(int i) {
            return new PedKeyInfo[i];
        }
    };


    @Override
    public String toString() {
        // Joins every parceled field as "name= value" pairs separated by commas, with dstKeyData
        // rendered in hex by PosUtils; reserved is not included.
        String ret = new String();
        ret += "PedKeyInfo:";

        String strSrcKeyType = "srcKeyType= " + srcKeyType + ", ";
        ret += strSrcKeyType;

        String strSrcKeyIndex = "srcKeyIdx= " + srcKeyIdx + ", ";
        ret += strSrcKeyIndex;

        String strDstKeyType = "dstKeyType= " + dstKeyType + ", ";
        ret += strDstKeyType;

        String strDstKeyIndex = "dstKeyIdx= " + dstKeyIdx + ", ";
        ret += strDstKeyIndex;

        String strDstAlgorithm = "dstAlgorithm= " + dstAlgorithm + ", ";
        ret += strDstAlgorithm;

        String strDstKeyLen = "dstKeyLen= " + dstKeyLen + ", ";
        ret += strDstKeyLen;

        String strDstKeyData = "dstKeyData= " + PosUtils.bytesToHexString(dstKeyData) + ", ";
        ret += strDstKeyData;

        String strWriteKeyTimeMs = "writeKeyTimeMs= " + writeKeyTimeMs + ", ";
        ret += strWriteKeyTimeMs;

        String strCallingPkgName = "callingPkgName= " + callingPkgName;
        ret += strCallingPkgName;
        return ret;
    }
}

/*
 * Carries three byte arrays, modData, expData and iccRandomData, any of which may be null, across
 * Binder as a Parcelable. writeToParcel, readFromParcel and CREATOR all use the order modData,
 * expData, iccRandomData. Swapping any two would exchange their contents on the receiving side
 * without any error.
 */
package com.pos.sdk.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PedRsaPinKey implements Parcelable {
    public byte[] modData;
    public byte[] expData;
    public byte[] iccRandomData;

    public PedRsaPinKey() {
        this.modData = null;
        this.expData = null;
        this.iccRandomData = null;
    }

    /**
     * Stores the three arrays by reference, so later changes the caller makes to them show in this
     * object.
     */
    public PedRsaPinKey(byte[] modBuf, byte[] expBuf, byte[] randomBuf) {
        this.modData = modBuf;
        this.expData = expBuf;
        this.iccRandomData = randomBuf;
    }

    /**
     * Makes a deep copy: each non-null array is duplicated, and a null one stays null in the new
     * object.
     */
    public PedRsaPinKey(PedRsaPinKey ped) {
        if(ped.modData != null) {
            this.modData = Arrays.copyOf(ped.modData, ped.modData.length);
        }
        if(ped.expData != null) {
            this.expData = Arrays.copyOf(ped.expData, ped.expData.length);
        }
        if(ped.iccRandomData != null) {
            this.iccRandomData = Arrays.copyOf(ped.iccRandomData, ped.iccRandomData.length);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(modData);
        parcel.writeByteArray(expData);
        parcel.writeByteArray(iccRandomData);
    }

    public void readFromParcel(Parcel parcel) {
        modData = parcel.createByteArray();
        expData = parcel.createByteArray();
        iccRandomData = parcel.createByteArray();
    }

    public static final Parcelable.Creator<PedRsaPinKey> CREATOR
            = new Parcelable.Creator<PedRsaPinKey>() {
        @Override
        public PedRsaPinKey createFromParcel(Parcel parcel) {
            // The reads mirror writeToParcel's order, and createByteArray yields null for any
            // array that was written as null.
            byte[] modBuf = parcel.createByteArray();
            byte[] expBuf = parcel.createByteArray();
            byte[] randomBuf = parcel.createByteArray();
            return new PedRsaPinKey(modBuf,expBuf,randomBuf);
        }
        @Override
        public PedRsaPinKey[] newArray(int i) {
            return new PedRsaPinKey[i];
        }
    };

    @Override
    public String toString() {
        // Produces "PedRsaPinKey:modData= ..., expData= ..., iccRandomData= ..." with each array
        // rendered in hex by PosUtils.
        String ret = new String();
        ret += "PedRsaPinKey:";

        String strModBuffer = "modData= " + PosUtils.bytesToHexString(modData) + ", ";
        ret += strModBuffer;

        String strExpBuffer = "expData= " + PosUtils.bytesToHexString(expData) + ", ";
        ret += strExpBuffer;

        String strIccRandomBuffer = "iccRandomData= " + PosUtils.bytesToHexString(iccRandomData);
        ret += strIccRandomBuffer;
        return ret;
    }
}

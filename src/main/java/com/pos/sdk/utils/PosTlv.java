/*
 * Walks a byte buffer of TLV records one at a time, and builds single records. Each record is a
 * one-byte tag, then a length, then that many value bytes. The length takes one of three forms: a
 * single byte under 128, 0x81 plus one byte, or 0x82 plus two bytes with the high byte first. A
 * PosTlv keeps a cursor: the constructor parses the first record, nextObject moves past the
 * current value and parses the next one, and getTag and getData read the record under the cursor.
 * The static constructTlvObject methods do the reverse for one tag and value.
 */
package com.pos.sdk.utils;

/**
 * 这是 TLV 数据的解析器，该 tlv 实现要求 LV 不超过 65535。
 *
 */
public class PosTlv {
    private static final String TAG = "PosTlv";
    /**
     * Shared with the caller, not copied, so later changes to the array show through getTag and
     * getData.
     */
    private byte[] mRecord;
    /**
     * Bounds of the region being walked. A record counts as valid only if its value ends at or
     * before mTlvOffset + mTlvLength.
     */
    private int mTlvOffset, mTlvLength;
    /**
     * mCurOffset points at the current tag byte. The other two fields locate that record's value
     * and are filled in by parseCurrentTlvObject.
     */
    private int mCurOffset, mCurDataOffset, mCurDataLength;
    /**
     * Becomes false once any parse fails. From then on nextObject keeps returning false, getTag
     * returns 0 and getData returns null.
     */
    private boolean mHasValidTlvObject;

    /**
     * Walks the whole array. A null array throws NullPointerException when its length is read.
     */
    public PosTlv(byte[] tlvOctets) {
        this.mRecord = tlvOctets;
        this.mTlvOffset = 0;
        this.mTlvLength = tlvOctets.length;
        this.mCurOffset = 0;
        this.mHasValidTlvObject = parseCurrentTlvObject();
    }

    public PosTlv(byte[] recordBuffer, int tlvOffset, int tlvLength) {
        this.mRecord = recordBuffer;
        this.mTlvOffset = tlvOffset;
        this.mTlvLength = tlvLength;
        this.mCurOffset = tlvOffset;
        this.mHasValidTlvObject = parseCurrentTlvObject();
    }

    public boolean nextObject() {
        if (this.mHasValidTlvObject) {
            // The next tag sits right after the current value. For example, a tag at 0 with a
            // one-byte length of 3 gives data at 2 and the next tag at 5.
            this.mCurOffset = this.mCurDataOffset + this.mCurDataLength;
            this.mHasValidTlvObject = parseCurrentTlvObject();
            return this.mHasValidTlvObject;
        }
        return false;
    }

    public boolean isValidObject() {
        return this.mHasValidTlvObject;
    }

    public int getTag() {
        if (!this.mHasValidTlvObject) {
            return 0;
        }
        // Returned in the range 0 to 255. The 0 returned for an invalid record can't be mistaken
        // for a real tag, because parsing rejects tag 0.
        return this.mRecord[this.mCurOffset] & 255;
    }

    public byte[] getData() {
        if (!this.mHasValidTlvObject) {
            return null;
        }
        // Returns a fresh copy on each call, so changing the result does not touch the record
        // buffer.
        byte[] value = new byte[this.mCurDataLength];
        System.arraycopy(this.mRecord, this.mCurDataOffset, value, 0, this.mCurDataLength);
        return value;
    }

    private boolean parseCurrentTlvObject() {
        try {
            // Tag bytes 0x00 and 0xFF are treated as the end of the data, not as records.
            if (this.mRecord[this.mCurOffset] != (byte) 0 && (this.mRecord[this.mCurOffset] & 255) != 255) {
                if ((this.mRecord[this.mCurOffset + 1] & 255) < 128) {
                    this.mCurDataLength = this.mRecord[this.mCurOffset + 1] & 255;
                    this.mCurDataOffset = this.mCurOffset + 2;
                } else if ((this.mRecord[this.mCurOffset + 1] & 255) == 129) {
                    this.mCurDataLength = this.mRecord[this.mCurOffset + 2] & 255;
                    this.mCurDataOffset = this.mCurOffset + 3;
                } else if ((this.mRecord[this.mCurOffset + 1] & 255) == 130) {
                    // Two-byte form, high byte first. For example, 0x82 0x01 0x2C gives (0x01 <<
                    // 8) | 0x2C = 300, with the data starting 4 bytes after the tag.
                    this.mCurDataLength = (this.mRecord[this.mCurOffset + 3] & 255) | ((this.mRecord[this.mCurOffset + 2] & 255) << 8);
                    this.mCurDataOffset = this.mCurOffset + 4;
                } else {
                    // Any other length byte of 128 or more, such as 0x83, makes the record
                    // invalid.
                    return false;
                }
                // A length that claims more bytes than the region holds makes the record invalid,
                // which also ends the walk.
                if (this.mCurDataOffset + this.mCurDataLength <= this.mTlvOffset + this.mTlvLength) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Returns a new array holding the tag, the length, and dataLen bytes copied from data starting
     * at dataOffset. It returns null when data is null, dataLen is negative or larger than
     * data.length, dataOffset is past data.length, or dataLen exceeds 65535. Only the low 8 bits
     * of tag are kept.
     */
    public static byte[] constructTlvObject(int tag, byte[] data, int dataOffset, int dataLen) {
        if (data == null || dataLen < 0 || dataLen > data.length || dataOffset > data.length) {
            return null;
        }
        byte[] lenObj = new byte[3];
        if (lenObj == null) {
            return null;
        }
        int lenObjLen;
        // Short form for lengths 0 to 127. For example, 5 is encoded as the single byte 0x05.
        if (dataLen < 128) {
            lenObjLen = 1;
            lenObj[0] = (byte) (dataLen & 255);
        } else if (dataLen < 128 || dataLen > 255) {
            // Reached only for lengths over 255. Lengths up to 65535 use 0x82 plus two bytes, so
            // 300 becomes 0x82 0x01 0x2C.
            if (dataLen <= 255 || dataLen > 65535) {
                return null;
            }
            lenObjLen = 3;
            lenObj[0] = (byte) -126;
            lenObj[1] = (byte) ((dataLen >> 8) & 255);
            lenObj[2] = (byte) (dataLen & 255);
        } else {
            // Lengths from 128 to 255 use 0x81 plus one byte. For example, 200 becomes 0x81 0xC8.
            lenObjLen = 2;
            lenObj[0] = (byte) -127;
            lenObj[1] = (byte) (dataLen & 255);
        }
        // The total size is one tag byte, plus the length bytes, plus the value. For example, 200
        // value bytes give 1 + 2 + 200 = 203.
        byte[] tlvObj = new byte[((dataLen + 1) + lenObjLen)];
        if (tlvObj == null) {
            return null;
        }
        tlvObj[0] = (byte) (tag & 255);
        System.arraycopy(lenObj, 0, tlvObj, 1, lenObjLen);
        System.arraycopy(data, dataOffset, tlvObj, lenObjLen + 1, dataLen);
        return tlvObj;
    }

    public static byte[] constructTlvObject(int tag, byte[] tagData) {
        // A null tagData throws NullPointerException here, before the full overload's null check
        // can run.
        return constructTlvObject(tag, tagData, 0, tagData.length);
    }

    public static byte[] constructTlvObject(int tag, byte tagData) {
        return constructTlvObject(tag, new byte[]{tagData}, 0, 1);
    }

    public static byte[] constructTlvObject(int tag, short tagData) {
        // The short and int overloads take their value bytes from PosUtils.shortToBytesBe and
        // intToBytesBe, so the value length is whatever those helpers return.
        return constructTlvObject(tag, PosUtils.shortToBytesBe(tagData));
    }

    public static byte[] constructTlvObject(int tag, int tagData) {
        return constructTlvObject(tag, PosUtils.intToBytesBe(tagData));
    }
}

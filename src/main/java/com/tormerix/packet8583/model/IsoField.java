/*
 * Models one ISO 8583 data field that is either a single value or a cluster of nested child fields
 * with their own bitmap. setValue runs format to pad or measure the text and then encodes it into
 * byteValue; setByteValue goes the other way and decodes wire bytes into the text value. For a
 * cluster, packChild writes a bitmap of the checked children, then each child's length prefix and
 * bytes in list order, and unpackChild reads that layout back from an offset and returns how many
 * bytes it consumed. The checked flag marks which fields take part in packing, and clear resets it
 * together with the values between messages.
 */
package com.tormerix.packet8583.model;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IsoField implements Serializable {
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String LENGTH = "length";
	public static final String ALIGN = "align";
	public static final String LENGTHTYPE = "lengthType";
	public static final String FILL = "fill";

	private static final long serialVersionUID = 1L;

	/**
	 * id of data set
	 */
	private String id;

	/**
	 * data type
	 */
	private String type;

	/**
	 * the length = byte
	 */
	private int length = 0;

	/**
	 * left or right
	 */
	private String align = "";

	/**
	 * the length of the field describing the length of the field. Hex or BCD.
	 */
	private String lengthType = "bcd";

	/**
	 * field contents of the field padding
	 */
	private String fill = "0";

	/**
	 * set the value of field datas
	 */
	private String value;

	/**
	 * the value of field datas is constructed by the convention length
	 */
	private byte[] byteValue;

	/**
	 * Cached enum form of the type string, filled on first use by getIsoType or format.
	 */
	private IsoType isoType;

	/**
	 * Nested fields of a cluster, created by the first addChild call; their list order is the
	 * order of their data on the wire.
	 */
	private IsoPackageChild child;

	/**
	 * True once addChild has run, and it selects the cluster branches in isChecked, packChild and
	 * unpackChild.
	 */
	private boolean hasChild = false;

	/**
	 * when add value or pack bit will sign
	 */
	private boolean checked = false;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getFill() {
		return fill;
	}

	public void setFill(String fill) {
		this.fill = fill;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * IsoType.valueOf throws IllegalArgumentException if type is not an enum constant name, and
	 * NullPointerException if it was never set.
	 */
	public IsoType getIsoType() {
		if (isoType == null) {
			this.isoType = IsoType.valueOf(this.type);
		}
		return this.isoType;
	}

	public String getValue() {
		return value;
	}

	public boolean isChecked() {
		LogUtil.si(getClass(), LogUtil.LOG_8583, "获取" + id + "的isChecked = " + checked + "\n");
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Get " + id + " isChecked = " + checked + "\n");
		// A cluster counts as checked if any child is, or, for a child that is itself a cluster,
		// any of its children (which recurse the same way); only when none is does it fall back to
		// its own flag.
		if (hasChild) {
			for (Iterator<IsoField> it = this.child.iterator(); it.hasNext();) {
				IsoField field = it.next();
				if (field.ifHasChild()) {
					for (Iterator<IsoField> it1 = field.getChild().iterator(); it1.hasNext();) {
						IsoField field1 = it1.next();
						if (field1.isChecked()) {
							return true;
						}
					}
				} else {
					if (field.isChecked()) {
						return true;
					}
				}
			}
		} else {
			return checked;
		}

		return checked;
	}

	public byte[] getByteValue() {
		return byteValue;
	}

	/**
	 * pack all the fields marked with down position sign cluster
	 * 
	 * @return bitmap followed by the length-prefixed data of each checked field, or null without children
	 * @throws Exception
	 */
	public byte[] packChild() throws Exception {
		// A field without children has no cluster to pack and returns null.
		if (hasChild) {
			ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream(1024);
			List<Integer> dataFieldList = new ArrayList<Integer>(child.getCheckedSize());
			for (IsoField field : child) {
				if (field.isChecked()) {
					// Only numeric ids get a bit; a checked child with a non-numeric id sets no
					// bit but its data is still written by the second loop below.
					if (SimpleUtil.isNumeric(field.getId())) {
						int val = Integer.valueOf(field.getId());
						dataFieldList.add(val);
					}
				}
			}

			// generate Bitmap
			BitMap bitMap = new BitMap(child.size());
			byte[] bitMapByte = bitMap.addBits(dataFieldList);
			// The bitmap takes one bit per child, rounded up to whole bytes: 12 children give 12 /
			// 8 + 1 = 2 bytes, 16 children give exactly 2.
			byte[] bitmapTmp = new byte[(child.size() / 8) + (child.size() % 8 > 0 ? 1 : 0)];
			// Only the first bitmapTmp.length bytes of what BitMap returns are written.
			System.arraycopy(bitMapByte, 0, bitmapTmp, 0, bitmapTmp.length);
			byteOutPut.write(bitmapTmp);

			// set bit Ldata and data
			for (IsoField field : child) {
				if (field.isChecked()) {
					IsoType type = field.getIsoType();
					switch (type) {
					// Fixed-length types carry no prefix; only their bytes are written after the
					// switch.
					case NUMERIC:
					case BINARY:
						break;
					case LLVAR:
					case LLVAR_NUMERIC:
					case LLBINARY:
						// check the field length type
						byte[] lengthByte0 = new byte[1];
						// The hex prefix is the raw length in one byte, so lengths above 255 wrap
						// in the cast; unpackChild reads a BCD prefix by printing it as hex and
						// parsing decimal, so byte 0x12 means 12.
						if (field.getLengthType().trim().equals("hex")) {
							lengthByte0[0] = (byte) field.getLength();
						} else {
							lengthByte0 = EncodeUtil.bcd(field.getLength(), 1);
						}
						byteOutPut.write(lengthByte0);
						break;
					case LLLVAR:
					case LLLVAR_NUMERIC:
					case LLLBINARY:
						byte[] lengthByte1 = new byte[2];
						if (field.getLengthType().trim().equals("hex")) {
							// This is the two-byte hex prefix, high byte first, and the hex
							// branches of unpackChild rebuild it as high * 256 + low.
							lengthByte1[0] = (byte) (field.getLength() / 0x100);
							lengthByte1[1] = (byte) (field.getLength() % 0x100);
						} else {
							lengthByte1 = EncodeUtil.bcd(field.getLength(), 2);
						}
						byteOutPut.write(lengthByte1);
						break;

					// track format
					case LLTRACK:
						byte[] lengthtrack2 = new byte[1];
						if (field.getLengthType().trim().equals("hex")) {
							// Track data is stored two digits per byte. The prefix here is half of
							// length rounded up: with length 37, 19 goes on the wire.
							lengthtrack2[0] = (byte) ((field.getLength() + 1) / 2);
						} else {
							// The BCD branch writes the same halved, rounded-up count as the hex
							// branch.
							lengthtrack2 = EncodeUtil.bcd((field.getLength() + 1) / 2, 1);
						}
						byteOutPut.write(lengthtrack2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:" + EncodeUtil.hex(lengthtrack2) + "\n");
						LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:" + EncodeUtil.hex(lengthtrack2) + "\n");

						break;
					case LLLTRACK:
						byte[] lengthByte2 = new byte[2];
						if (field.getLengthType().trim().equals("hex")) {
							// Same two-byte high-then-low split as LLLVAR, applied to the halved
							// count: 301 digits give 151 bytes, written as 0x00 0x97.
							lengthByte2[0] = (byte) ((field.getLength() + 1) / 2 / 0x100);
							lengthByte2[1] = (byte) ((field.getLength() + 1) / 2 % 0x100);
						} else {
							lengthByte2 = EncodeUtil.bcd((field.getLength() + 1) / 2, 2);
						}
						byteOutPut.write(lengthByte2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:" + EncodeUtil.hex(lengthByte2) + "\n");
						LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:" + EncodeUtil.hex(lengthByte2) + "\n");

						break;
					case BITMAPCHILD:
						try {
							// A nested cluster writes its own bitmap and child data here; an
							// exception from it is printed and packing goes on with the next
							// field.
							byteOutPut.write(field.packChild());
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case CHAR:
					default:
						break;
					}
					LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId() + ":" + EncodeUtil.hex(field.getByteValue()));

					// A nested cluster's bytes were already written by its packChild, so its own
					// byteValue is not added again.
					if (field.getIsoType() != IsoType.BITMAPCHILD) {
						byteOutPut.write(field.getByteValue());
					}

				} else {
					LogUtil.si(getClass(), LogUtil.LOG_8583, "不是需要打包的key:" + field.getId() + "\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Not the key that needs to be packaged:" + field.getId() + "\n");
				}

			}
			return byteOutPut.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * unpack all the field of clusters marked with unpack sign
	 * 
	 * @param bts
	 *            : messages the byte data format
	 * @param offset
	 *            : the offset to begin the field of clusters
	 * @return number of bytes consumed by the field of clusters
	 * @throws Exception
	 */
	public int unpackChild(byte[] bts, int offset) throws Exception {
		LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>");
		// position counts bytes from offset, so the return value is the size of this cluster on
		// the wire, bitmap included.
		int position = 0;
		if (hasChild) {
			LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>haschild");

			// Resolution of the domain bitmap in cluster
			checkRange(bts, offset, this.length);
			// For a cluster, length is the bitmap size in bytes, and the children start right
			// after it.
			byte[] bitmap = new byte[this.length];
			System.arraycopy(bts, offset, bitmap, 0, this.length);
			LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>bitmap  " + BCDHelper.bcdToString(bitmap, 0, this.length));
			BitMap bitMap = new BitMap(bitmap);
			position += this.length;
			LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>position " + position);

			// according to bitamp location sign unpack the domain within the cluster
			for (IsoField field : child) {

				// the field id is its bit position in the bitmap
				int index = Integer.valueOf(field.getId());
				LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>index " + index);

				// judge the bitmap based on serial number says, if field = 1, then unpack
				if (bitMap.getBit(index - 1) == 1) {
					LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>hasbit");


					byte[] val = null;
					int length = 0;
					IsoType type = field.getIsoType();
					switch (type) {
					case NUMERIC:
					case BINARY:
					case CHAR:
						length = field.getLength();
						// checkRange runs before each copy so a short or corrupt message fails
						// with IllegalArgumentException instead of reading past the array.
						checkRange(bts, offset + position, length);
						val = new byte[field.getLength()];
						LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId());
						System.arraycopy(bts, offset + position, val, 0, length);
						break;
					case LLVAR:
					case LLBINARY:
						byte[] llvarLen = new byte[1];
						checkRange(bts, offset + position, 1);
						llvarLen[0] = bts[(offset + position)];
						LogUtil.si(getClass(), LogUtil.LOG_8583, "llvarLen:" + llvarLen[0]);
						int firstLen = 0;
						if (field.getLengthType().trim().equals("hex")) {
							firstLen = llvarLen[0] & 0xff;
						} else {
							// A BCD prefix is read as its hex digits parsed in decimal: byte 0x25
							// gives "25" and a 25-byte value.
							firstLen = Integer.valueOf(EncodeUtil.hex(llvarLen));
						}
						LogUtil.si(getClass(), LogUtil.LOG_8583, "field.setLength():" + firstLen);
						field.setLength(firstLen);
						checkRange(bts, offset + position + 1, firstLen);
						val = new byte[firstLen];
						System.arraycopy(bts, offset + position + 1, val, 0, firstLen);
						// Bytes consumed include the one prefix byte.
						length = firstLen + 1;
						break;
					case LLLVAR:
					case LLLBINARY:
						byte[] lllvarLen = new byte[2];
						checkRange(bts, offset + position, 2);
						lllvarLen[0] = bts[(offset + position)];
						lllvarLen[1] = bts[(offset + position + 1)];
						int first2Len = 0;
						if (field.getLengthType().trim().equals("hex")) {
							// Hex prefix bytes are signed in Java, so they are read as unsigned
							// values here.
							first2Len = (lllvarLen[0] & 0xff) * 256 + (lllvarLen[1] & 0xff);
						} else {
							first2Len = Integer.valueOf(EncodeUtil.hex(lllvarLen));
						}
						field.setLength(first2Len);
						checkRange(bts, offset + position + 2, first2Len);
						val = new byte[first2Len];
						System.arraycopy(bts, offset + position + 2, val, 0, first2Len);
						length = first2Len + 2;
						break;
					case LLVAR_NUMERIC:
						byte[] llvarNumLen = new byte[1];
						checkRange(bts, offset + position, 1);
						llvarNumLen[0] = bts[(offset + position)];
						int firstNumLen = 0;
						if (field.getLengthType().trim().equals("hex")) {
							// The prefix counts digits, and the bytes to read are half of it
							// rounded up: 5 digits give 5 / 2 + 5 % 2 = 3 bytes.
							firstNumLen = llvarNumLen[0] / 2 + llvarNumLen[0] % 2;
						} else {
							firstNumLen = Integer.valueOf(EncodeUtil.hex(llvarNumLen)) / 2 + Integer.valueOf(EncodeUtil.hex(llvarNumLen)) % 2;
						}
						// The digit count, not the byte count, is stored as length. setByteValue
						// uses it to trim the padding digit. The prefix is read according to
						// lengthType.
						field.setLength(field.getLengthType().trim().equals("hex") ? (llvarNumLen[0] & 0xff) : Integer.valueOf(EncodeUtil.hex(llvarNumLen)));
						checkRange(bts, offset + position + 1, firstNumLen);
						val = new byte[firstNumLen];
						System.arraycopy(bts, offset + position + 1, val, 0, firstNumLen);
						length = firstNumLen + 1;
						break;
					case LLLVAR_NUMERIC:
						byte[] lllnumerLen = new byte[2];
						checkRange(bts, offset + position, 2);
						lllnumerLen[0] = bts[(offset + position)];
						lllnumerLen[1] = bts[(offset + position + 1)];
						int first3Len = 0;
						if (field.getLengthType().trim().equals("hex")) {
							// Two-byte digit count halved and rounded up, e.g. 0x00 0x0B is 11
							// digits in 6 bytes.
							first3Len = ((lllnumerLen[0] & 0xff) * 256 + (lllnumerLen[1] & 0xff)) / 2 + ((lllnumerLen[0] & 0xff) * 256 + (lllnumerLen[1] & 0xff)) % 2;
						} else {
							first3Len = Integer.valueOf(EncodeUtil.hex(lllnumerLen)) / 2 + Integer.valueOf(EncodeUtil.hex(lllnumerLen)) % 2;
						}
						field.setLength(field.getLengthType().trim().equals("hex") ? (lllnumerLen[0] & 0xff) * 256 + (lllnumerLen[1] & 0xff) : Integer.valueOf(EncodeUtil.hex(lllnumerLen)));
						checkRange(bts, offset + position + 2, first3Len);
						val = new byte[first3Len];
						System.arraycopy(bts, offset + position + 2, val, 0, first3Len);
						length = first3Len + 2;
						break;

					// track format
					case LLTRACK:
						byte[] lltrackLen = new byte[1];
						checkRange(bts, offset + position, 1);
						lltrackLen[0] = bts[(offset + position)];
						int first4Len = 0;
						if (field.getLengthType().trim().equals("hex")) {
							first4Len = lltrackLen[0] & 0xff;
						} else {
							first4Len = Integer.valueOf(EncodeUtil.hex(lltrackLen));
						}
						// Unlike packing, the prefix is taken as the byte count here and stored as
						// length, so a 37-digit track packed with prefix 19 comes back with length
						// 19.
						field.setLength(first4Len);
						checkRange(bts, offset + position + 1, first4Len);
						val = new byte[first4Len];
						System.arraycopy(bts, offset + position + 1, val, 0, first4Len);
						length = first4Len + 1;
						break;
					case LLLTRACK:
						byte[] llltrackLen = new byte[2];
						checkRange(bts, offset + position, 2);
						llltrackLen[0] = bts[(offset + position)];
						llltrackLen[1] = bts[(offset + position + 1)];
						int first5Len = 0;
						if (field.getLengthType().trim().equals("hex")) {
							first5Len = (llltrackLen[0] & 0xff) * 256 + (llltrackLen[1] & 0xff);
						} else {
							first5Len = Integer.valueOf(EncodeUtil.hex(llltrackLen));
						}
						field.setLength(first5Len);
						checkRange(bts, offset + position + 2, first5Len);
						val = new byte[first5Len];
						System.arraycopy(bts, offset + position + 2, val, 0, first5Len);
						length = first5Len + 2;
						break;
					case BITMAPCHILD:
						int i = offset + position;
						try {
							// The nested cluster returns how many bytes it consumed, and that
							// moves position past it. If it throws, the error is passed on to the
							// caller.
							length = field.unpackChild(bts, i);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						break;
					default:
						break;
					}
					// Leaf fields decode their copied bytes through setByteValue, which also marks
					// them checked.
					if (field.getIsoType() != IsoType.BITMAPCHILD) {
						field.setByteValue(val);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "subByte:" + BCDHelper.hex2DebugHexString(val, val.length) + "\n" + field.toString());
					}
					// Moves past the prefix and data, or past the whole nested cluster, before the
					// next child is read.
					position += length;
					LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>position " + position);
				}
			}

			LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>position end " + position);
			return position;
		} else {
			LogUtil.se(getClass(), LogUtil.LOG_8583, "uppackChild >>>>length end " + this.length);
			// A leaf field reports its own configured width.
			return this.length;
		}
	}

	private static void checkRange(byte[] bts, int start, int len) {
		// Written as start > bts.length - len so that start + len can never overflow: with 10
		// bytes, start 8 and len 3 give 8 > 7 and throw.
		if (len < 0 || start < 0 || start > bts.length - len) {
			throw new IllegalArgumentException("Field length " + len + " at offset " + start + " exceeds message length " + bts.length);
		}
	}

	/**
	 * Drops whole characters from the end until the GBK encoding fits, so a two-byte character is
	 * never cut in half: with a limit of 5 and three two-byte characters, one is dropped and 4
	 * bytes remain.
	 */
	private static String truncateGbk(String s, int maxBytes) throws UnsupportedEncodingException {
		int end = s.length();
		while (end > 0 && s.substring(0, end).getBytes("GBK").length > maxBytes) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * data is assigned to the byte array format in a data domain
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public void setByteValue(byte[] bts) throws UnsupportedEncodingException {
		// The field is marked checked before the type is known; the default branch undoes that for
		// types with no decoding.
		byteValue = bts;
		checked = true;
		IsoType type = getIsoType();

		switch (type) {
		case BINARY:
		case LLBINARY:
		case LLLBINARY:
			this.value = EncodeUtil.binary(bts);
			break;
		case CHAR:
			this.value = new String(bts, "GBK");
			break;
		case LLVAR:
			this.value = new String(bts, "GBK");
			break;
		case LLLVAR:
			this.value = new String(bts, "GBK");
			break;
		case NUMERIC:
			this.value = EncodeUtil.hex(bts);
			break;
		case LLVAR_NUMERIC:
		case LLLVAR_NUMERIC:
			this.value = EncodeUtil.hex(bts);
			// drop the padding digit added for an odd number of digits
			if (this.value.length() == this.length + 1) {
				if (align.equals("left")) {
					this.value = this.value.substring(0, this.value.length() - 1);
				} else {
					this.value = this.value.substring(1, this.value.length());
				}
			}
			break;

		case LLTRACK:
			this.value = EncodeUtil.hex(bts);
			break;
		case LLLTRACK:
			this.value = EncodeUtil.hex(bts);
			break;
		default:
			checked = false;
			break;
		}
	}

	/**
	 * data is assigned to the data field in a string format
	 * 
	 * @param value
	 *            : string stored in the field values
	 * @throws UnsupportedEncodingException
	 */
	public void setValue(String value) throws UnsupportedEncodingException {
		// format may rewrite both this.value and this.length, so the encoding below works on the
		// padded text, not the argument.
		checked = true;
		this.value = value;
		LogUtil.si(getClass(), LogUtil.LOG_8583, "before format id = " + this.id + " value = " + value + " length = " + this.length);
		format(this.value, length);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "after format id = " + this.id + " value = " + value + " length = " + this.length);
		if (this.value != null) {
			IsoType type = getIsoType();
			switch (type) {
			case BINARY:
			case LLBINARY:
			case LLLBINARY:
				byteValue = EncodeUtil.binary(this.value);
				break;
			case CHAR:
				byteValue = this.value.getBytes("GBK");
				break;
			case LLVAR:
				byteValue = this.value.getBytes("GBK");
				break;
			case LLLVAR:
				byteValue = this.value.getBytes("GBK");
				break;
			case NUMERIC:
			case LLVAR_NUMERIC:
			case LLLVAR_NUMERIC:
			case LLTRACK:
			case LLLTRACK:
				// Numeric and track text is turned into BCD by BCDASCII.fromASCIIToBCD;
				// setByteValue reads such bytes back as hex digits.
				byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
				break;
			default:
				checked = false;
				break;
			}
		}
		LogUtil.si(getClass(), LogUtil.LOG_8583, "id = " + this.id + " value = " + EncodeUtil.hex(this.byteValue));
	}

	/**
	 * Most branches work on this.value and this.length rather than the parameters, so it is meant
	 * to run after value is assigned, as setValue does; types not listed throw
	 * IllegalArgumentException.
	 */
	public void format(String value, int length) throws UnsupportedEncodingException {
		if (isoType == null) {
			this.isoType = IsoType.valueOf(this.type);
		}
		switch (isoType) {
		// write field values
		case BINARY:
			LogUtil.si(getClass(), LogUtil.LOG_8583, "format ------- binary");
			LogUtil.si(getClass(), LogUtil.LOG_8583, "this.value.length() = " + this.value.length());
			int len = this.value.length();
			// Binary values are strings of bit characters, compared against length bytes times 8:
			// with length 2 and "101", 13 zeros are added on the left unless align is "left".
			if (len < this.length * 8) {
				if (this.align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, length * 8 - len, "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, length * 8 - len, "0");
				}
			} else if (len > this.length * 8) {
				this.value = this.value.substring(0, this.length * 8);
			}
			break;
		case CHAR:
			// for strings the length is taken in GBK bytes
			if (value.getBytes("GBK").length > length) {
				this.value = truncateGbk(this.value, length);
			}
			if (this.value.getBytes("GBK").length < length) {
				// The default align of "" pads on the right with spaces; only "right" pads on the
				// left.
				if (align.equals("right")) {
					this.value = EncodeUtil.addBlankLeft(this.value, this.length - this.value.getBytes("GBK").length, " ");
				} else {
					this.value = EncodeUtil.addBlankRight(this.value, this.length - this.value.getBytes("GBK").length, " ");
				}
			}
			// After truncation and space padding the GBK byte count equals the configured length.
			this.length = this.value.getBytes("GBK").length;
			break;
		case NUMERIC:
			// NUMERIC length is in bytes holding two digits each, so length 6 takes at most 12
			// digits; "1234" becomes "000000001234" unless align is "left".
			if (this.value.length() > length * 2) {
				throw new IllegalArgumentException("Data fields " + id + "outlength，A value of:" + this.value + "，the convention length is" + length);
			} else {
				if (this.align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, length * 2 - this.value.length(), "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, length * 2 - this.value.length(), "0");
				}
			}
			break;
		case LLVAR:
			// The length becomes the GBK byte count, which packChild writes as the prefix.
			this.length = this.value.getBytes("GBK").length;
			break;
		case LLVAR_NUMERIC:
			// The digit count is kept before padding, so "12345" gives length 5 and the value
			// "012345", or "123450" with left align.
			this.length = this.value.length();
			if (this.value.length() % 2 == 1) {
				if (align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
				}
			}
			break;
		case LLLVAR:
			this.length = this.value.getBytes("GBK").length;
			break;
		case LLLVAR_NUMERIC:
			this.length = this.value.length();
			if (this.value.length() % 2 == 1) {
				if (align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
				}
			}
			break;
		case LLBINARY:
		case LLLBINARY:
			// The byte count is rounded up to cover the padding, so 12 bits give length 2 as they
			// are padded to 16.
			this.length = (this.value.length() + 7) / 8;
			LogUtil.si(getClass(), LogUtil.LOG_8583, "format ------- lllbinary");
			LogUtil.si(getClass(), LogUtil.LOG_8583, "this.value.length() = " + this.value.length());
			LogUtil.si(getClass(), LogUtil.LOG_8583, "this.length = " + this.length);
			if (this.value.length() % 8 != 0) {
				if (align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 8 - this.value.length() % 8, "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 8 - this.value.length() % 8, "0");
				}
			}
			break;

		case LLTRACK:
			// Track length is the digit count before padding; packChild halves it rounding up for
			// the prefix.
			this.length = this.value.length();
			if (this.value.length() % 2 == 1) {
				if (align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
				}
			}
			break;
		case LLLTRACK:
			this.length = this.value.length();
			if (this.value.length() % 2 == 1) {
				if (align.equals("left")) {
					this.value = EncodeUtil.addBlankRight(this.value, 1, "0");
				} else {
					this.value = EncodeUtil.addBlankLeft(this.value, 1, "0");
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Parameter types that are not supported：" + isoType);
		}
	}

	@Override
	public String toString() {
		return "IsoField [id=" + id + ", type=" + type + ", length=" + length
				+ ", align=" + align + ", lengthType=" + lengthType + ", fill="
				+ fill + ", value=" + value + ", byteValue="
				+ Arrays.toString(byteValue) + ", isoType=" + isoType
				+ ", child=" + child + ", hasChild=" + hasChild + ", checked="
				+ checked + "]";
	}


	/**
	 * determine whether the field id is numeric
	 */
	public boolean isAppData() {
		if (SimpleUtil.isNumeric(this.id)) return true;
		return false;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getLengthType() {
		return lengthType;
	}

	public void setLengthType(String lengthType) {
		this.lengthType = lengthType;
	}

	/**
	 * Adding any child turns this field into a cluster for packing and unpacking.
	 */
	public void addChild(IsoField isoField) {
		if (child == null) {
			child = new IsoPackageChild();
		}
		child.add(isoField);
		hasChild = true;
	}

	public IsoPackageChild getChild() {
		return child;
	}

	public boolean ifHasChild() {
		return hasChild;
	}

	/**
	 * Clears this field and, one level down, each child through its own clear, which recurses
	 * further.
	 */
	public void clear() {
		this.value = null;
		this.byteValue = null;
		this.checked = false;
		if (child != null) {
			for (IsoField field : this.child) {
				field.clear();
				// Variable-length types get their length back to 0 because format and unpackChild
				// overwrite it with the actual content size; fixed types keep their configured
				// width.
				switch (field.getIsoType()) {
				case LLLVAR:
				case LLVAR:
				case LLVAR_NUMERIC:
				case LLLVAR_NUMERIC:
				case LLBINARY:
				case LLLBINARY:
				case LLTRACK:
				case LLLTRACK:
					field.setLength(0);
					break;
				default:
					break;
				}
			}
		}
	}

}

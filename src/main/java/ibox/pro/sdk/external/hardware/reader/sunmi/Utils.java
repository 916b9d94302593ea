/*
 * Parses hex-encoded BER-TLV strings into a tag-keyed map and copies known tags into the Sunmi pay
 * SDK's AidV2 and CapkV2 beans. hexStr2Aid and hexStr2Capk each parse the input once with
 * hexStrToTLVMap, then look up fixed upper-case tag strings and convert each value found with
 * hexStr2Bytes or hexStr2Byte. A tag missing from the input leaves that bean field unassigned.
 * Hex-to-byte conversion delegates to the shared reader Utils, and the nested TLV class can
 * re-encode a tag and value back into hex or bytes.
 */
package ibox.pro.sdk.external.hardware.reader.sunmi;

import android.text.TextUtils;

import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;

import java.util.HashMap;
import java.util.Map;

public class Utils {
	/**
	 * Holds one element as a hex tag, a hex value and the value length in bytes, not in hex
	 * characters.
	 */
	private static class TLV {
		public String tag;
		public int length;
		public String value;

		public TLV(String tag, String value) {
			this.tag = tag;
			this.value = value;
			// The length is the byte count of the decoded value, so the value "0A1B" gives 2.
			this.length = hexStr2Bytes(value).length;
		}

		public TLV(String tag, int length, String value) {
			this.length = length;
			this.tag = tag;
			this.value = value;
		}

		public String getTag() {
			return tag;
		}

		public int getLength() {
			return length;
		}

		public String getValue() {
			return value;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * 恢复 TLV 对象
		 *
		 * @return Hex String
		 */
		public String recoverToHexStr() {
			return recoverToHexStr(this);
		}

		/**
		 * 恢复 TLV 对象
		 *
		 * @return byte array
		 */
		public byte[] recoverToBytes() {
			return recoverToBytes(this);
		}

		/**
		 * 恢复 TLV 对象
		 *
		 * @param tlv 待恢复的 TLV 对象
		 * @return Hex String
		 */
		private static String recoverToHexStr(TLV tlv) {
			// The tag and value are joined as they are, without case normalisation; the value is
			// not checked against the stored length.
			String length = TLVValueLengthToHexString(tlv.length);
			return tlv.tag + length + tlv.value;
		}

		/**
		 * 恢复 TLV 对象
		 *
		 * @param tlv 待恢复的 TLV 对象
		 * @return byte array
		 */
		private static byte[] recoverToBytes(TLV tlv) {
			String res = recoverToHexStr(tlv);
			return hexStr2Bytes(res);
		}

		/**
		 * 将TLV长度值转换为16进制值
		 *
		 * @param length 值长度
		 * @return String
		 */
		private static String TLVValueLengthToHexString(int length) {
			// Encodes a BER length in lower-case hex. Up to 127 it uses one byte; above that, a
			// prefix 0x81, 0x82 or 0x83 gives the number of length bytes that follow. For example,
			// 100 gives "64", 200 gives "81c8" and 300 gives "82012c".
			String hexLength;
			if (length < 0) {
				throw new RuntimeException("不符要求的长度");
			} else if (length <= 0x7f) {// = 127
				hexLength = String.format("%02x", length);
			} else if (length <= 0xff) {// = 255
				hexLength = "81" + String.format("%02x", length);
			} else if (length <= 0xffff) {// = 65535
				hexLength = "82" + String.format("%04x", length);
			} else if (length <= 0xffffff) {// = 16777215
				hexLength = "83" + String.format("%06x", length);
			} else {
				throw new RuntimeException("TLV 长度最多4个字节");
			}
			return hexLength;
		}
	}

	/**
	 * TLV 类型的 String 转换为 AidV2 对象
	 */
	public static AidV2 hexStr2Aid(String tlv_str) {
		AidV2 aidV2 = new AidV2();
		// The map keys are upper-case because hexStrToTLVMap upper-cases its input, which is why
		// every lookup below uses upper-case tags.
		Map<String, TLV> map = hexStrToTLVMap(tlv_str);
		TLV tlv;
//		cvmLmt
		tlv = map.get("DF21");
		if (tlv != null) {
			aidV2.cvmLmt = hexStr2Bytes(tlv.value);
		}
//		termClssLmt
		tlv = map.get("DF20");
		if (tlv != null) {
			aidV2.termClssLmt = hexStr2Bytes(tlv.value);
		}
//		termClssOfflineFloorLmt
		tlv = map.get("DF19");
		if (tlv != null) {
			aidV2.termClssOfflineFloorLmt = hexStr2Bytes(tlv.value);
		}
//		termOfflineFloorLmt
		tlv = map.get("9F7B");
		if (tlv != null) {
			aidV2.termOfflineFloorLmt = hexStr2Bytes(tlv.value);
		}
//		aid
		tlv = map.get("9F06");
		if (tlv != null) {
			aidV2.aid = hexStr2Bytes(tlv.value);
		}
//		selFlag
		tlv = map.get("DF01");
		if (tlv != null) {
			// hexStr2Byte parses the whole value as one number and keeps only its lowest byte, so
			// "01" gives 1, while a two-byte "0102" gives 258, which is cut to 2.
			aidV2.selFlag = hexStr2Byte(tlv.value);
		}
//		targetPer
		tlv = map.get("DF17");
		if (tlv != null) {
			aidV2.targetPer = hexStr2Byte(tlv.value);
		}
//		maxTargetPer
		tlv = map.get("DF16");
		if (tlv != null) {
			aidV2.maxTargetPer = hexStr2Byte(tlv.value);
		}
//		floorLimit
		tlv = map.get("9F1B");
		if (tlv != null) {
			aidV2.floorLimit = hexStr2Bytes(tlv.value);
		}
//		threshold
		tlv = map.get("DF15");
		if (tlv != null) {
			aidV2.threshold = hexStr2Bytes(tlv.value);
		}
//		TACDenial
		tlv = map.get("DF13");
		if (tlv != null) {
			aidV2.TACDenial = hexStr2Bytes(tlv.value);
		}
//		TACOnline
		tlv = map.get("DF12");
		if (tlv != null) {
			aidV2.TACOnline = hexStr2Bytes(tlv.value);
		}
//		TACDefault
		tlv = map.get("DF11");
		if (tlv != null) {
			aidV2.TACDefault = hexStr2Bytes(tlv.value);
		}
//		AcquierId
		tlv = map.get("9F01");
		if (tlv != null) {
			aidV2.AcquierId = hexStr2Bytes(tlv.value);
		}
//		dDOL
		tlv = map.get("DF14");
		if (tlv != null) {
			aidV2.dDOL = hexStr2Bytes(tlv.value);
		}
//		version
		tlv = map.get("9F09");
		if (tlv != null) {
			aidV2.version = hexStr2Bytes(tlv.value);
		}
//		merchName
		tlv = map.get("9F4E");
		if (tlv != null) {
			aidV2.merchName = hexStr2Bytes(tlv.value);
		}
//		merchCateCode
		tlv = map.get("9F15");
		if (tlv != null) {
			aidV2.merchCateCode = hexStr2Bytes(tlv.value);
		}
//		merchId
		tlv = map.get("9F16");
		if (tlv != null) {
			aidV2.merchId = hexStr2Bytes(tlv.value);
		}
//		referCurrCode
		tlv = map.get("9F3C");
		if (tlv != null) {
			aidV2.referCurrCode = hexStr2Bytes(tlv.value);
		}
//		referCurrExp
		tlv = map.get("9F3D");
		if (tlv != null) {
			aidV2.referCurrExp = hexStr2Byte(tlv.value);
		}
		return aidV2;
	}

	/**
	 * TLV 类型的 String 转换为 CapkV2 对象
	 */
	public static CapkV2 hexStr2Capk(String tlv_str) {
		CapkV2 capkV2 = new CapkV2();
		// The CAPK tags are mapped in the same way as the AID tags: byte arrays for the multi-byte
		// fields, and single bytes for index, hashInd and arithInd.
		Map<String, TLV> map = hexStrToTLVMap(tlv_str);
		TLV tlv;
//		rid
		tlv = map.get("9F06");
		if (tlv != null) {
			capkV2.rid = hexStr2Bytes(tlv.value);
		}
//		index
		tlv = map.get("9F22");
		if (tlv != null) {
			capkV2.index = hexStr2Byte(tlv.value);
		}
//		hashInd
		tlv = map.get("DF06");
		if (tlv != null) {
			capkV2.hashInd = hexStr2Byte(tlv.value);
		}
//		arithInd
		tlv = map.get("DF07");
		if (tlv != null) {
			capkV2.arithInd = hexStr2Byte(tlv.value);
		}
//		modul
		tlv = map.get("DF02");
		if (tlv != null) {
			capkV2.modul = hexStr2Bytes(tlv.value);
		}
//		exponent
		tlv = map.get("DF04");
		if (tlv != null) {
			capkV2.exponent = hexStr2Bytes(tlv.value);
		}
//		expDate
		tlv = map.get("DF05");
		if (tlv != null) {
			capkV2.expDate = hexStr2Bytes(tlv.value);
		}
//		checkSum
		tlv = map.get("DF03");
		if (tlv != null) {
			capkV2.checkSum = hexStr2Bytes(tlv.value);
		}
		return capkV2;
	}

	/**
	 * 16进制字符串 转 byte[]
	 *
	 * @param hex hex string
	 * @return byte array
	 */
	public static byte[] hexStr2Bytes(String hex) {
		return ibox.pro.sdk.external.hardware.reader.Utils.hexStringToByteArray(hex);
	}

	/**
	 * byte数组转 HEX string
	 */
	public static String bytes2HexStr(byte[] bytes) {
		String hex = ibox.pro.sdk.external.hardware.reader.Utils.byteArrayToHexString(bytes);
		// Removes any whitespace from the shared converter's output and lower-cases it, giving a
		// compact form such as "9f06".
		return hex.replaceAll("\\s", "").trim().toLowerCase();
	}

	/**
	 * 16进制字符 转 byte
	 *
	 * @param b one byte hex string
	 * @return byte
	 */
	public static byte hexStr2Byte(String b) {
		// The value is parsed as an unsigned int and then narrowed, so "FF" becomes 255 and then
		// the byte -1.
		int temp = Integer.parseInt(b, 16);//Hex to int
		byte b2 = (byte) temp; // int to byte
		return b2;
	}

	/**
	 * 解析TLV字符串
	 *
	 * @param tlv_str tlv string
	 */
	private static Map<String, TLV> hexStrToTLVMap(String tlv_str) {
		// Upper-casing here makes the keys match the upper-case tag literals used by the callers.
		tlv_str = tlv_str.toUpperCase();
		Map<String, TLV> map = new HashMap<>();
		int len = 0;// 值 value 的长度
		int pos = 0;// 位置指针
		// pos counts hex characters, so each byte advances it by 2.
		while (tlv_str.length() > pos) {
			//第一个字节
			String firstTagByteHex = tlv_str.substring(pos, pos + 2);
			// A zero first tag byte is treated as padding and ends the parse; any later elements
			// are ignored.
			if (TextUtils.equals("00", firstTagByteHex)) break;
			int firstTagByte = Integer.parseInt(firstTagByteHex, 16);
			//第二个字节
			String secondTagByteHex = tlv_str.substring(pos + 2, pos + 4);
			// The second byte is read before the tag size is known, because the size depends on
			// its high bit.
			int secondTagByte = Integer.parseInt(secondTagByteHex, 16);
			//判断是两个字节的tag还是一个字节的tag
			String str = "";
			// When the low five bits of the first byte are all set, the tag continues into the
			// next byte. For example, in "9F06" 0x9F & 0x1F is 0x1F and 0x06 has its high bit
			// clear, so the tag is "9F06". "5A" stays a one-byte tag.
			if ((firstTagByte & 0x1F) == 0x1F) {//&0x1f==0x1f说明用两个字节表示Tag
				/**
				 * 　　　　　再判断第二字节的最高位是否为1，如果为1说明后面跟着另一个字节
				 * 如果为1，说明tag占三个字节；如果不为1，说明tag占两个字节
				 * 前提if判断已经知道第一个字节的后五位为1了，在选择是两个字节还是多个字节的时候判断最高位，
				 * 如果为1就表示 这个Tag是用多字节表示，不为1就只用两个字节表示
				 */
				if ((secondTagByte & 0x80) == 0x80) {
					// A set high bit in the second byte makes the tag three bytes long; no further
					// bytes are examined, so tags are limited to three bytes.
					str = tlv_str.substring(pos, pos + 6);
				} else {
					str = tlv_str.substring(pos, pos + 4);
				}
			} else {//tag只占一个字节
				str = tlv_str.substring(pos, pos + 2);
			}
			if (TextUtils.isEmpty(str) || TextUtils.equals("00", str)) {
				break;//发现到metadata为空数据的时候需要跳出
			}

			String tag = str;
			pos += tag.length();
			//获取value的长度
			String lenStr = tlv_str.substring(pos, pos + 2);
			int l1 = Integer.parseInt(lenStr, 16);
			// The high bit of the first length byte selects the form. "05" is the short form and
			// means 5 bytes. "81C8" is the long form: 0x81 & 0x7F gives one more length byte,
			// "C8", which means 200 bytes.
			int result = (l1 >> 7) & 1;// 右移7位，得出最高位的值
			if (result == 0) {// 最高位为0，说明此字节用来表示该TLV对象值的长度
				pos += 2;
			} else {// 最高位为1，说明该字节的后7位用来表示表示该TLV对象值的长度所占的字节量
				l1 = l1 & 0x7F;
				pos += 2;// 前一个字节中的value属性为真正表示长度的值
				// In the long form, lenStr is replaced by the following l1 bytes, which are then
				// parsed below as the real length.
				lenStr = tlv_str.substring(pos, pos + l1 * 2);
				pos = pos + l1 * 2;
			}
			len = Integer.parseInt(lenStr, 16);
			// A value of len bytes takes len * 2 hex characters.
			String value = tlv_str.substring(pos, pos + len * 2);
			//此时pos指向下一个tlv数据的开始位置
			pos += value.length();
			TLV tlv = new TLV(tag, len, value);
			// If a tag appears more than once, the later element replaces the earlier one.
			map.put(tag, tlv);
		}
		return map;
	}
}

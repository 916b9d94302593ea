/*
 * Builds and reads BER-TLV elements whose tags are packed into an int. The put methods append
 * value bytes to a buffer, and value() adds the packed tag bytes and a BER length in front of
 * them. Parse does the reverse across a byte array and returns a BerTLVParseResult keyed by tag;
 * getTLVs re-parses an element's own value as nested elements. The getters decode the raw value as
 * hex, BCD, text, date, time or amount. The date and time formats are static SimpleDateFormat
 * instances shared by every tag.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import android.util.SparseArray;

import ibox.pro.sdk.external.hardware.reader.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BerTLVTag {

    private final static String CHARSET = "UTF-8";

    /**
     * Dates and times are formatted as six-digit text and written with putHex, so each pair of
     * digits becomes one BCD byte, and getDate and getTime reverse this.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

    /**
     * Tag bytes are stored big-endian, so the two-byte tag 9F 06 is held as 0x9F06.
     */
    private final int mTag;
    private final ByteArrayOutputStream mBaos;

    public static BerTLVParseResult Parse(byte[] array) {
        SparseArray<BerTLVTag> result = new SparseArray<>();
        try {
            ByteBuffer data = ByteBuffer.wrap(array);
            while (data.position() < array.length) {
                // get() sign-extends the byte, so r is masked before it is used as a tag.
                int r = data.get();
                int tag = (r & 0xff);
                // A first byte whose low five bits are all set starts a multi-byte tag. Bytes are
                // then read while their high bit is set, and the last byte has that bit clear.
                if ((r & 0x1F) == 0x1F) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write((byte) r);
                    do {
                        r = data.get();
                        baos.write(r);
                    } while ((r & 0x80) != 0);
                    // The tag bytes are read as one unsigned big-endian number, for example 9F 06
                    // gives 0x9F06.
                    tag = new BigInteger(1, baos.toByteArray()).intValue();
                }
                int length = data.get() & 0xff;

                // In the long form, the low seven bits give the number of length bytes that
                // follow, so 82 01 2C gives 300.
                if ((length & 0x80) != 0) {
                    // length is BER length, need to reassign it
                    int lengthOctetCount = length & 0x7F;
                    byte[] lengthOctets = new byte[lengthOctetCount];
                    data.get(lengthOctets, 0, lengthOctetCount);
                    length = new BigInteger(1, lengthOctets).intValue();
                }

                byte[] value = new byte[length];
                // A zero-length element reads nothing, and its value stays empty.
                if (length != 0) {
                    data.get(value, 0, length);
                }
                // A repeated tag replaces the earlier entry.
                result.put(tag, new BerTLVTag(tag, value));
            }
        } catch (Exception e) {
            // Any exception, such as BufferUnderflowException when the data ends inside an
            // element, clears everything parsed so far, so the caller gets an empty result rather
            // than a partial one.
            e.printStackTrace();
            result.clear();
        }
        return new BerTLVParseResult(result);
    }

    public BerTLVTag(int tag) {
        mTag = tag;
        mBaos = new ByteArrayOutputStream();
    }

    private BerTLVTag(int tag, byte[] value) {
        this(tag);
        mBaos.write(value, 0, value.length);
    }

    private byte[] getUnsigned(int val) {
        // toByteArray gives the minimal two's-complement form and adds a zero sign byte when the
        // top bit is set, which is dropped here. For example, 0x9F06 gives [00 9F 06] and then [9F
        // 06], while 0 gives an empty array.
        byte[] data = BigInteger.valueOf(val).toByteArray();
        if (data[0] == 0x00) {
            // drop the leading sign byte
            return Arrays.copyOfRange(data, 1, data.length);
        }
        return data;
    }

    public byte[] value() {
        final byte[] raw_data = mBaos.toByteArray();

        // count packed tag bytes
        byte[] b_tag = getUnsigned(mTag);
        // When the first tag byte marks a multi-byte tag, a zero byte is appended if the tag is a
        // single byte or if its last byte has the high bit set. For example, 0x1F becomes 1F 00,
        // and 0x9F06 is unchanged.
        if ((b_tag[0] & 0x1F) == 0x1F) {
            int len = b_tag.length;
            if (b_tag.length == 0) {
                len++;
            }
            if (b_tag.length > 1) {
                if ((b_tag[b_tag.length - 1] & 0xFF & 0x80) != 0) {
                    len++;
                }
            } else {
                len++;
            }
            byte[] _btag = b_tag;
            b_tag = new byte[len];
            System.arraycopy(_btag, 0, b_tag, 0, _btag.length);
        }

        // fill the 1st byte with data len
        byte[] b_length;
        // Values shorter than 128 bytes use a single length byte. Longer ones use 0x80 plus the
        // count of length bytes, followed by those bytes, so 200 gives 81 C8 and 300 gives 82 01
        // 2C.
        if (raw_data.length < 0x80) {
            b_length = new byte[1];
            b_length[0] = (byte) raw_data.length;
        } else {
            // fill the 1st byte with len octets count + 0x80
            byte[] b_raw_length = getUnsigned(raw_data.length);
            b_length = new byte[b_raw_length.length + 1];
            b_length[0] = (byte) (0x80 + (b_raw_length.length & 0x7F));
            System.arraycopy(b_raw_length, 0, b_length, 1, b_raw_length.length);
        }

        final ByteBuffer alldata = ByteBuffer.allocate(b_tag.length + b_length.length + raw_data.length);
        alldata.put(b_tag);
        alldata.put(b_length);
        alldata.put(raw_data);
        return alldata.array();
    }

    public BerTLVTag putByte(byte data) {
        mBaos.write(data);
        return this;
    }

    public BerTLVTag putArray(byte[] data) {
        mBaos.write(data, 0, data.length);
        return this;
    }

    public BerTLVTag putHex(String data) {
        return putArray(Utils.hexStringToByteArray(data.toString()));
    }

    public BerTLVTag putBCD(long bcd) {
        // The decimal digits are padded to an even count and then read as hex, so each digit
        // becomes one nibble: 123 gives "0123", which is written as 01 23.
        StringBuilder hexString = new StringBuilder(String.valueOf(bcd));
        while (hexString.length() % 2 != 0) {
            hexString.insert(0, '0');
        }
        return putHex(hexString.toString());
    }

    public BerTLVTag putString(String data, Charset charset) {
        byte[] arrays = data.getBytes(charset);
        mBaos.write(arrays, 0, arrays.length);
        return this;
    }

    public BerTLVTag putString(String data) {
        putString(data, Charset.forName(CHARSET));
        return this;
    }

    public BerTLVTag putDate(Date data) {
        return putHex(DATE_FORMAT.format(data));
    }

    public BerTLVTag putTime(Date data) {
        return putHex(TIME_FORMAT.format(data));
    }

    public BerTLVTag putAmount(BigDecimal amount) {
        // The unscaled digits are written as UTF-8 text, not as BCD, so 12.50 is stored as the
        // four characters "1250".
        return putString(amount.unscaledValue().toString());
    }

    public BerTLVTag putTLV(BerTLVTag other) {
        putArray(other.value());
        return this;
    }

    public byte[] getArray() {
        return mBaos.toByteArray();
    }

    public byte getByte() {
        // An empty value has no first byte, so this throws ArrayIndexOutOfBoundsException.
        return getArray()[0];
    }

    public String getHex() {
        return Utils.byteArrayToHexString(getArray()).replaceAll("\\s", "");
    }

    public long getBCD() {

        // The hex digits are read as a decimal number, so 01 23 gives 123; a nibble above 9 causes
        // a NumberFormatException.
        return Long.parseLong(getHex());
    }

    public String getString(Charset encoding) {
        return new String(getArray(), encoding);
    }

    public String getString() {
        return getString(Charset.forName(CHARSET));
    }

    public Date getDate() throws ParseException {
        return DATE_FORMAT.parse(getHex());
    }

    public Date getTime() throws ParseException {
        return TIME_FORMAT.parse(getHex());
    }

    public BigDecimal getAmount(int precision) {
        long value = Long.parseLong(getHex());
        // The hex digits are read as a decimal count of minor units. For example, 00 12 50 gives
        // 1250, which with precision 2 becomes 12.50.
        return BigDecimal.valueOf(value, precision).setScale(precision, RoundingMode.HALF_UP);
    }

    public List<BerTLVTag> getTLVs() {
        // If the nested data fails to parse, Parse returns an empty result, so this returns an
        // empty list, never null.
        return Parse(getArray()).getAll();
    }
}

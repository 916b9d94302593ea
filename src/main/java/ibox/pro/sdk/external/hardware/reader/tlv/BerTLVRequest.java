/*
 * Concatenates the complete tag-length-value encodings of BerTLVTag objects in the order putTag is
 * called; value returns all the bytes appended so far.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import java.io.ByteArrayOutputStream;

public class BerTLVRequest {

    private final ByteArrayOutputStream mBaos;

    public BerTLVRequest() {
        mBaos = new ByteArrayOutputStream();
    }

    public BerTLVRequest putTag(BerTLVTag tag) {
        final byte[] data = tag.value();
        mBaos.write(data, 0, data.length);
        return this;
    }

    public byte[] value() {
        return mBaos.toByteArray();
    }
}

/*
 * Wraps the tag-keyed SparseArray built by BerTLVTag.Parse. find returns null when the array is
 * null or the tag is absent. getAll returns null for a null array; otherwise it returns a list in
 * ascending tag order.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BerTLVParseResult {

    private final SparseArray<BerTLVTag> result;

    public BerTLVParseResult(SparseArray<BerTLVTag> result) {
        this.result = result;
    }

    public BerTLVTag find(int tag) {
        return result == null ? null : result.get(tag);
    }

    public List<BerTLVTag> getAll() {
        List<BerTLVTag> list = null;
        if (result != null) {
            list = new ArrayList<>(result.size());
            for (int i = 0; i < result.size(); i++) {
                list.add(result.valueAt(i));
            }
        }
        return list;
    }
}

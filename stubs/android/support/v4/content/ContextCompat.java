// Stand-in for the support library's ContextCompat (served only as aar files): the permission check, passed to the
// platform.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

package util;

import android.content.Context;

public final class Utils {
    private Utils() {
    }

    /** The signature permission that guards a receiver registered as not exported before API 26. */
    public static String receiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}

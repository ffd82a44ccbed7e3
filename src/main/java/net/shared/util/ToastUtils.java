/*
 * Shows short toasts after checking for a null context and empty text.
 */
package net.shared.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    /** Shows a short toast; nothing without a context or a message. */
    public static void showToast(Context context, String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context is used so the toast holds no reference to an activity.
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}

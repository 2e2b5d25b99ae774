/*
 * Wraps Toast, so callers in network callbacks need no check of their own context.
 */
package io.almezo.common.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * A short toast. A null context (a fragment already detached when a reply arrives) shows
     * nothing.
     */
    public static void toast(Context context, String msg) {
        if (context == null) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

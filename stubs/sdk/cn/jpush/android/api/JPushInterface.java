package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

/**
 * Stand-in for the JPush client SDK (not served by any registry), with only the members the app calls.
 * There is no push service here: init and the lifecycle calls only log, and setAlias answers through
 * the callback that the alias was set, as the service does once it has it.
 */
public final class JPushInterface {

    private static final String TAG = "JPushInterface";

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "debug mode " + debug);
    }

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        if (callback != null) {
            // Runs the callback at once on the caller's thread; the SDK answers asynchronously,
            // after setAlias has returned.
            callback.gotResult(0, alias, Collections.<String>emptySet());
        }
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

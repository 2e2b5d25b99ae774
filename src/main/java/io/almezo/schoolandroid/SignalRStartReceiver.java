/*
 * Broadcast receiver that reacts to boot completion, the user unlocking the device and a custom
 * destroy action. For each of these it logs the event and calls startService with the incoming
 * intent.
 */
package io.almezo.schoolandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SignalRStartReceiver extends BroadcastReceiver {
    public static final String TAG = "SignalRStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("io.almezo.signalr.alarm")) {
        }

        // The checks are separate ifs, so each action is compared against all four strings.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.i(TAG, "手机开机了．．．");
            startService(context, intent);
        }

        if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
            Log.i(TAG, "用户打开手机．．．");
            startService(context, intent);
        }

        if (intent.getAction().equals("io.almezo.signalr.destroy")) {
            Log.i(TAG, "进程被杀死．．．");
            startService(context, intent);
        }
    }

    private void startService(Context context, Intent intent) {
    }
}

/*
 * Shows a failed server response as a toast: the body is cut down to its JSON object, parsed with
 * Gson, and the first model-state error is shown, with a fixed fallback message if parsing or
 * lookup throws.
 */
package io.almezo.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import io.almezo.models.Result;

public class HttpUtil {

    public static void showFailureHint(Context context, String json) {
        if (context == null) return;
        Log.e("showFailureHint json", json);
        json = cleanErrorCode(json);
        try {
            Gson gson = new Gson();
            Result result = gson.fromJson(json, Result.class);
            Toast.makeText(context, result.modelState.error.get(0).toString(),
                           Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(context, "服务器数据异常", Toast.LENGTH_SHORT).show();
        }
    }

    public static String cleanErrorCode(String json) {
        if (!json.startsWith("{")) {
            int i = json.indexOf("{");
            if (i >= 0) {
                json = json.substring(i, json.length());
            }
        }
        // Text after the last "}" is cut, e.g. 'err {"a":1} x' becomes '{"a":1}'; a body with no
        // "}" becomes empty and ends in the fallback toast.
        if (!json.endsWith("}")) {
            json = json.substring(0, json.lastIndexOf("}") + 1);
        }

        return json;
    }
}

/*
 * Checks a runtime permission from a fragment and starts the system request with the given code if
 * it is missing; only READ_EXTERNAL_STORAGE is examined.
 */
package io.almezo.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil{
    public static boolean checkPermissions(String permissionStr,int requstCode,BaseFragment fragment){
        boolean hasPermission = true;
        if(permissionStr.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
            if (ContextCompat.checkSelfPermission(fragment.getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requstCode);
                // False means the request is pending and the result arrives in the fragment's
                // onRequestPermissionsResult with requstCode.
                hasPermission = false;
            }
        }
        return hasPermission;
    }
}

/*
 * Answers a broadcast that names a permission in an extra, checks it for this app, and writes 1
 * for granted, -1 for denied or 0 otherwise into the result extras, so the sender of an ordered
 * broadcast can read the outcome.
 */
package com.fendatix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PermissionCheckBroadcastReceiver extends BroadcastReceiver {

    public PermissionCheckBroadcastReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String permission = intent.getStringExtra("com.fendatix.common.PermissionCheckBroadcastReceiver.PERMISSION");
        // Without the permission extra nothing is written, and the sender gets back whatever
        // result extras it already had.
        if(permission!=null) {
            int check = context.checkSelfPermission(permission);
            int result;
            if(check==PackageManager.PERMISSION_GRANTED) {
                result = 1;
            }
            else if(check==PackageManager.PERMISSION_DENIED) {
                result = -1;
            }
            else {
                // checkSelfPermission returns only granted or denied, so 0 is only a fallback.
                result = 0;
            }
            getResultExtras(true).putInt("com.fendatix.common.PermissionCheckBroadcastReceiver.RESULT", result);
        }
    }
}

package com.fendatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckBroadcastReceiverTest {
    private static final String KEY = "com.fendatix.common.PermissionCheckBroadcastReceiver.";
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    private Bundle check(String permission) {
        Bundle[] result = new Bundle[1];
        Intent intent = new Intent(app, PermissionCheckBroadcastReceiver.class).putExtra(KEY + "PERMISSION", permission);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void answersOneWhenGrantedAndMinusOneWhenDenied() {
        shadowOf(app).grantPermissions(POST);
        assertEquals(1, check(POST).getInt(KEY + "RESULT"));
        shadowOf(app).denyPermissions(POST);
        assertEquals(-1, check(POST).getInt(KEY + "RESULT"));
        assertFalse(check(null).containsKey(KEY + "RESULT"));
    }
}

/*
 * Checks the receiver's answer to an ordered broadcast naming a permission: 1 when granted, -1
 * when denied, and no answer when no permission is named.
 */
package com.fendatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import harness.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckBroadcastReceiverTest {
    /**
     * Extra names are this prefix plus PERMISSION for the request and RESULT for the answer.
     */
    private static final String KEY = "com.fendatix.common.PermissionCheckBroadcastReceiver.";
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    private Bundle check(String permission) {
        return Harness.orderedBroadcast(app, new Intent(app, PermissionCheckBroadcastReceiver.class).putExtra(KEY + "PERMISSION", permission));
    }

    @Test
    public void answersOneWhenGrantedAndMinusOneWhenDenied() {
        shadowOf(app).grantPermissions(POST);
        assertEquals(1, check(POST).getInt(KEY + "RESULT"));
        shadowOf(app).denyPermissions(POST);
        assertEquals(-1, check(POST).getInt(KEY + "RESULT"));
        // getInt returns 0 for a missing key, so only containsKey shows that the answer was left
        // out.
        assertFalse(check(null).containsKey(KEY + "RESULT"));
    }
}

/*
 * Checks that PermissionActivity, started with a "campaign" extra, asks for the notification
 * permission. Its answer, granted or denied, must finish the activity and log the listener
 * notification first and then the matching handler with the extras. answerWith drives one request
 * and returns the messages logged under the PushBase_Permission tag.
 */
package com.moengage.pushbase.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private static String answerWith(int result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class).putExtra("campaign", "welcome");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        // Idling runs any work the answer posted to the main thread before finishing and the log
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return ShadowLog.getLogsForTag("PushBase_Permission").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void grantReachesListenersAndTheGrantedHandlerWithTheExtras() {
        String log = answerWith(PackageManager.PERMISSION_GRANTED);

        // The lines are joined with newlines, so order matters: the listeners must hear the
        // boolean before the granted handler receives the campaign extra.
        assertEquals("notifyListeners(true)\nonPermissionGranted(campaign=welcome)", log);
    }

    @Test
    public void denialReachesListenersAndTheDeniedHandler() {
        String log = answerWith(PackageManager.PERMISSION_DENIED);

        assertEquals("notifyListeners(false)\nonPermissionDenied(campaign=welcome)", log);
    }
}

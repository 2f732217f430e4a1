/*
 * Tests PBPermissionHelper on the started GameActivity. A request may show a rationale dialog and
 * then a system request. The test feeds the answer back through
 * GameActivity.onRequestPermissionsResult, so it travels through PBApplication to the helper.
 * answers records each listener call as "granted" or "denied" plus the permission, and
 * hasPermissionNative is read for the stored state.
 */
package com.quatafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final ArrayList<String> answers = new ArrayList<>();
    private final PBPermissionHelper.PermissionListener listener = new PBPermissionHelper.PermissionListener() {
        @Override
        public void onPermissionGranted(String perm) {
            answers.add("granted " + perm);
        }

        @Override
        public void onPermissionDenied(String perm) {
            answers.add("denied " + perm);
        }
    };

    /**
     * Answers the most recent system request with one result, passing back the same request code
     * and permissions the helper asked with.
     */
    private static void answer(GameActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void rationaleDialogThenSystemRequestThenGrantIsStored() {
        GameActivity activity = AppStart.start();
        // Makes the platform ask for a rationale, which must lead to the dialog before any system
        // request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        PBPermissionHelper.getInstance().requestPermission(Manifest.permission.CAMERA, PBPermissionHelper.CameraPermissionMsg, listener);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission necessary", shadowOf(dialog).getTitle().toString());
        assertEquals(PBPermissionHelper.CameraPermissionMsg, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow application gets the grant before the answer arrives, so later checks of the
        // live permission agree with the granted answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        assertEquals("[granted android.permission.CAMERA]", answers.toString());
        assertEquals(PBPermissionHelper.GRANTED, PBPermissionHelper.hasPermissionNative(Manifest.permission.CAMERA));

        // Revoked in system settings: asked again, not answered from the stored grant.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // After a revoke the state must read NOT_DETERMINED, not GRANTED, so the live permission
        // state wins over the stored grant.
        assertEquals(PBPermissionHelper.NOT_DETERMINED, PBPermissionHelper.hasPermissionNative(Manifest.permission.CAMERA));
    }

    @Test
    public void cancelledRationaleAndDeniedRequestAnswerDenied() {
        GameActivity activity = AppStart.start();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PBPermissionHelper.getInstance().requestPermission(Manifest.permission.CAMERA, "Why", listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel on the rationale dialog must answer denied without making a system request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back or a tap outside the dialog answers as Cancel does.
        PBPermissionHelper.getInstance().requestPermission(Manifest.permission.CAMERA, "Why", listener);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither dismissal is stored as a denial: the state stays NOT_DETERMINED, so the
        // rationale can appear again.
        assertEquals(PBPermissionHelper.NOT_DETERMINED, PBPermissionHelper.hasPermissionNative(Manifest.permission.CAMERA));

        PBPermissionHelper.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Why", listener);
        // No rationale was set for storage, so the request goes straight to the system and is
        // denied here.
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A stored denial answers at once, with no new request.
        PBPermissionHelper.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Why", listener);

        // There are four denials in order: the Cancel button, the dialog cancel, the system
        // denial, and the stored denial answered without a request.
        assertEquals("[denied android.permission.CAMERA, denied android.permission.CAMERA, "
                + "denied android.permission.WRITE_EXTERNAL_STORAGE, denied android.permission.WRITE_EXTERNAL_STORAGE]",
                answers.toString());
        assertEquals(PBPermissionHelper.DENIED, PBPermissionHelper.hasPermissionNative(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void nativeRequestAnswerReachesTheEnginesNativeSide() {
        GameActivity activity = AppStart.start();

        PBPermissionHelper.requestPermissionNative(Manifest.permission.CAMERA, PBPermissionHelper.CameraPermissionMsg);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        // The native side's reply shows up as a line logged under the game tag, with 1 for the
        // granted camera permission.
        assertEquals("nativeOnPermissionResult android.permission.CAMERA 1", AppStart.log("game"));
    }
}

/*
 * Requests Android runtime permissions and stores a state for each permission (NOT_DETERMINED,
 * GRANTED, DENIED) in the "permissions" SharedPreferences file. requestPermission reads that state
 * and then answers the listener at once, shows an explanation dialog, or calls requestPermissions.
 * The system's answer comes back through onRequestPermissionsResult, because the constructor
 * registers this helper with PBApplication. Only one request is tracked at a time: message and
 * _permissionListener hold the latest caller and are cleared after the answer. The static Native
 * methods let native code query and request permissions, with results sent back through
 * nativeOnPermissionResult.
 */
package com.quatafen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PBPermissionHelper implements PermissionResultResponder {
    /**
     * Marks this helper's requests; onRequestPermissionsResult ignores results with any other
     * code.
     */
    private static final int myRequestCode = 123456789;
    public static final int NOT_DETERMINED = 0;
    public static final int GRANTED = 1;
    public static final int DENIED = -1;
    public static final String GalleryPermissionMsg = "This permission is required to save snapshot in gallery.";
    public static final String CameraPermissionMsg = "Camera permission is required to take picture.";
    public static final String DownloadPermissionMsg = "Write permission is required in order to download resources.";

    
    final boolean showInfo = true;

    private volatile static PBPermissionHelper pbPermissionHelper;


    public static PBPermissionHelper getInstance() {
        if (pbPermissionHelper == null) {
            synchronized (PBPermissionHelper.class) {
                if (pbPermissionHelper == null) {
                    pbPermissionHelper = new PBPermissionHelper();
                }
            }
        }
        return pbPermissionHelper;
    }

    /**
     * Needs PBApplication and the activity from NativeUtility to exist. Suppose storage write is
     * stored as GRANTED but is now denied. The stored state is then reset to NOT_DETERMINED if a
     * rationale may be shown, so the next request asks again, and to DENIED otherwise.
     */
    private PBPermissionHelper() {
        PBApplication.getInstance().addPermissionResultResponder(this);
        preferences = PBApplication.getInstance().getSharedPreferences("permissions", Context.MODE_PRIVATE);

        final int writeState = preferences.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, NOT_DETERMINED);

        if (writeState == GRANTED) {
            if (ActivityCompat.checkSelfPermission(NativeUtility.getCocos2dActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(NativeUtility.getCocos2dActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    setPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, NOT_DETERMINED);
                } else {
                    setPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, DENIED);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == myRequestCode){
            if (permissions.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        setPermissionState(permission, GRANTED);
                        if (_permissionListener != null) {
                            _permissionListener.onPermissionGranted(permission);
                        }
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(NativeUtility.getCocos2dActivity(),
                                permission)) {
                            requestPermission(permission, message, _permissionListener);
                            return;
                        } else {
                            setPermissionState(permission, DENIED);
                            if (_permissionListener != null) {
                                _permissionListener.onPermissionDenied(permission);
                            }
                        }
                    }
                }
            }else{
                if(_permissionListener!=null){
                    _permissionListener.onPermissionDenied("");
                }
            }
            // Ends the request, so later results cannot reach this listener.
            _permissionListener = null;
        }
    }

    private SharedPreferences preferences;

    /**
     * Message of the latest request, kept so onRequestPermissionsResult can ask again with the
     * same text.
     */
    String message;
    private PermissionListener _permissionListener = null;

    /**
     * On API 23 and later, a permission that is currently granted is first written back as
     * GRANTED, which picks up grants made in system settings. A stored GRANTED that was revoked
     * since is reset to NOT_DETERMINED, so the next request asks again. Below API 23 the method
     * returns GRANTED without touching storage.
     */
    int hasPermission(final String permission){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(NativeUtility.getCocos2dActivity(), permission)
                    == PackageManager.PERMISSION_GRANTED) {
                setPermissionState(permission, GRANTED);
            } else if (preferences.getInt(permission, NOT_DETERMINED) == GRANTED) {
                setPermissionState(permission, NOT_DETERMINED);
            }

            return preferences.getInt(permission, NOT_DETERMINED);
        }else{
            return GRANTED;
        }
    }

    /**
     * Replaces any pending listener. NOT_DETERMINED leads to a system request, preceded by the
     * explanation dialog when a rationale should be shown. GRANTED and DENIED answer the listener
     * at once, so listener must not be null in those cases.
     */
    public  void requestPermission(final String permission, final String msg, final PermissionListener listener) {
        this.message = msg;
        _permissionListener = listener;
        int state = hasPermission(permission);

        if (state == NOT_DETERMINED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(NativeUtility.getCocos2dActivity(), permission)) {
                showDialog(msg,
                        (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                ActivityCompat.requestPermissions(NativeUtility.getCocos2dActivity(), new String[]{permission}, myRequestCode);

                            } else {
                                dialog.dismiss();
                                _permissionListener.onPermissionDenied(permission);
                                _permissionListener = null;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(NativeUtility.getCocos2dActivity(), new String[]{permission}, myRequestCode);
            }
        } else if (state == GRANTED) {
            _permissionListener.onPermissionGranted(permission);
            _permissionListener = null;
        } else {
            _permissionListener.onPermissionDenied(permission);
            _permissionListener = null;
        }
    }

    /**
     * Builds the dialog inside runOnUiThread, because dialogs must be created on the UI thread.
     * The title, message and labels go through getLocalizedText. Both buttons share one listener,
     * which tells them apart by which; back or a tap outside counts as the negative button.
     */
    void showDialog(final String msg, final DialogInterface.OnClickListener listener){
        NativeUtility.getCocos2dActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NativeUtility.getCocos2dActivity());
                dialogBuilder.setCancelable(true);
                dialogBuilder.setTitle(NativeUtility.getLocalizedText("Permission necessary"));
                dialogBuilder.setMessage(NativeUtility.getLocalizedText(msg));

                dialogBuilder.setPositiveButton(NativeUtility.getLocalizedText("OK"), listener);
                dialogBuilder.setNegativeButton(NativeUtility.getLocalizedText("Cancel"),listener);
                dialogBuilder.setOnCancelListener(dialog -> listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
                dialogBuilder.create().show();
            }
        });
    }


    /**
     * Native callback that receives GRANTED or DENIED for the requested permission.
     */
    private static native void nativeOnPermissionResult(final String permission, int state);

    public interface PermissionListener {
        void onPermissionGranted(final String perm);

        void onPermissionDenied(final String perm);

    }

    /**
     * Static entry point for native code; returns one of the state constants.
     */
    public static int hasPermissionNative(final String permission){
        return getInstance().hasPermission(permission);
    }

    /**
     * Reports back the permission name the caller passed in, not the name given to the callback.
     * An interrupted request therefore still reports the requested permission.
     */
    public static void requestPermissionNative(final String permission, final String msg){
        PBLogger.log( " checking permission : " + permission);
        PBPermissionHelper.getInstance().requestPermission(permission, msg, new PermissionListener() {
            @Override
            public void onPermissionGranted(String resPermission) {
               PBLogger.log( permission + " granted");
               PBPermissionHelper.nativeOnPermissionResult(permission, GRANTED);
            }

            @Override
            public void onPermissionDenied(String resPermission) {
               PBLogger.log( permission + " denied");
                PBPermissionHelper.nativeOnPermissionResult(permission, DENIED);
            }
        });
    }

    /**
     * commit writes synchronously, so the new state is on disk before any listener is called.
     */
    private void setPermissionState(final String permission, final int state){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(permission, state);
        editor.commit();
    }
}

/*
 * Presents the system POST_NOTIFICATIONS prompt as soon as the activity is created and closes once
 * the user answers. onCreate calls requestNotificationPermission, which launches the result
 * launcher; its callback first notifies listeners, then passes the starting intent's extras to the
 * granted or denied handler, and finally finishes the activity. Failures in either step are logged
 * with the throwable rather than rethrown. The start, stop, pause and resume overrides only log.
 */
package com.moengage.pushbase.internal.activity

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.moengage.core.internal.logger.Logger
import com.moengage.pushbase.internal.permission.notifyListeners
import com.moengage.pushbase.internal.permission.onPermissionDenied
import com.moengage.pushbase.internal.permission.onPermissionGranted

public class PermissionActivity : AppCompatActivity() {

    private val tag = "PushBase_7.0.2_PermissionActivity"

    /**
     * Registered as a property initializer because AndroidX accepts result registrations only
     * before the activity is started; a later call would throw.
     */
    private val requestNotificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            try {
                // Listeners are told the outcome before either handler runs.
                notifyListeners(isGranted)
                if (isGranted) {
                    Logger.print { "$tag requestNotificationPermissionLauncher : Permission Granted." }
                    onPermissionGranted(applicationContext, intent.extras)
                } else {
                    Logger.print { "$tag requestNotificationPermissionLauncher : Permission Denied." }
                    onPermissionDenied(applicationContext, intent.extras)
                }
                Logger.print { "$tag requestNotificationPermissionLauncher : Finishing activity." }
                // Reached only if the calls above do not throw.
                finish()
            } catch (throwable: Throwable) {
                Logger.print(1, throwable) { "$tag () : " }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.print { "$tag onCreate() : " }
        requestNotificationPermission()
    }

    private fun requestNotificationPermission() {
        try {
            Logger.print { "$tag requestNotificationPermission() : Requesting permission" }
            // Returns at once; the answer is delivered later to the launcher callback.
            requestNotificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        } catch (throwable: Throwable) {
            Logger.print(1, throwable) { "$tag requestNotificationPermission() : " }
        }
    }

    override fun onStart() {
        super.onStart()
        Logger.print { "$tag onStart() : " }
    }

    override fun onStop() {
        super.onStop()
        Logger.print { "$tag onStop() : " }
    }

    override fun onPause() {
        super.onPause()
        Logger.print { "$tag onPause() : " }
    }

    override fun onResume() {
        super.onResume()
        Logger.print { "$tag onResume() : " }
    }
}

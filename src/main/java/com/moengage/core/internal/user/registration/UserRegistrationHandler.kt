/*
 * Runs user registration and unregistration for one SDK instance and reports each outcome to a
 * UserRegistrationListener. Each public entry point first checks that the SDK and app are enabled
 * and that registration is turned on, and answers a failed check at once. Otherwise it submits a
 * background job that calls the repository. Repository failures go through retry, which
 * reschedules the same attempt on a single-thread scheduler with a growing retryCount until it
 * gives up. The inProgress flag is shared by both flows, so a new request returns silently while
 * another attempt is running; unregister syncs module data first and clears it only on success.
 */
package com.moengage.core.internal.user.registration

import android.content.Context
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.listeners.UserRegistrationListener
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult
import com.moengage.core.model.user.registration.RegistrationState
import com.moengage.core.model.user.registration.RegistrationType
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * State below belongs to this handler, but the synchronized blocks lock on the class object, so
 * register, unregister and retry work from every handler, whatever its SdkInstance, shares one
 * lock.
 */
class UserRegistrationHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserRegistrationHandler"

    /**
     * Created lazily by retry and recreated there after onAppClose shuts it down; its single
     * thread runs the delayed retry attempts.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * True from after the pre-unregister sync until the unregister completes or its retries run
     * out; other internal code can read it, but only this class sets it.
     */
    internal var isUnRegisterInProgress: Boolean = false
        private set

    /**
     * True while a register or unregister attempt runs, including the waits between retries; both
     * public methods return without calling the listener while it is set.
     */
    private var inProgress = false

    /**
     * The order of checks decides the reported state: a disabled SDK or app gives
     * SDK_OR_ACCOUNT_DISABLED even when registration is also off, and both of these early failures
     * store the user as not registered.
     */
    fun registerUser(data: String, listener: UserRegistrationListener) {
        try {
            sdkInstance.logger.log(4) {
                "$tag registerUser(): will try to register user"
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            if (!repository.isSdkEnabled() || !sdkInstance.remoteConfig.isAppEnabled) {
                sdkInstance.logger.log {
                    "$tag registerUser(): App is Blocked or SDK is not enabled"
                }
                handleSDKOrAccountDisabled(listener, RegistrationType.REGISTER)
                return
            }

            if (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                sdkInstance.logger.log {
                    "$tag registerUser(): User cannot be registered without enabling the User registration."
                }
                handleRegisterFlowNotEnabled(listener, RegistrationType.REGISTER)
                return
            }

            // A request arriving while an attempt runs is dropped: nothing is queued, and the
            // listener is never called for it.
            if (inProgress) {
                sdkInstance.logger.log {
                    "$tag registerUser(): User unregister is in progress, cannot register until unregister task is completed."
                }
                return
            }

            sdkInstance.taskHandler.submit(
                Job("TAG_USER_REGISTRATION_REGISTER_USER", true) {
                    sdkInstance.logger.log(3) {
                        "$tag registerUser(): Will try to register "
                    }
                    // The first attempt starts with retryCount 0, which leaves room for three
                    // retries.
                    registerUser(data, listener, 0)
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag registerUser(): "
            }
        }
    }

    /**
     * Runs one attempt under the class lock; the repository answers through the first lambda with
     * a result, or through the second, which passes this same call with retryCount + 1 to retry.
     */
    private fun registerUser(data: String, listener: UserRegistrationListener, retryCount: Int) {
        try {
            @Suppress("DEPRECATION")
            synchronized(UserRegistrationHandler::class.java) {
                inProgress = true
                val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                repository.registerUser(data, { registrationData ->
                    sdkInstance.logger.log {
                        "$tag registerUser(): user registration result $registrationData"
                    }
                    // Only SUCCESS stores the user as registered and any other result stores
                    // false, while the device registration state on the next line is updated
                    // either way.
                    saveRegistrationState(registrationData.result == RegistrationResult.SUCCESS)
                    CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler.updateDeviceRegistrationState(context, true)
                    // Cleared before the listener is queued, so a request made from onComplete
                    // finds no attempt in progress.
                    inProgress = false
                    notifyListener(listener, registrationData)
                    // Modules are told in a separate job, and only on SUCCESS.
                    notifyModulesIfRequired(registrationData)
                }, {
                    retry(listener, RegistrationType.REGISTER, retryCount) {
                        registerUser(data, listener, retryCount + 1)
                    }
                })
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag registerUser(): "
            }
        }
    }

    private fun saveRegistrationState(isRegistered: Boolean) {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        repository.storeUserRegistrationState(isRegistered)
    }

    /**
     * Unlike registration, this path also requires a stored registered state; a user who is not
     * registered gets USER_NOT_REGISTERED and stored state is left as it is.
     */
    fun unregisterUser(data: String, listener: UserRegistrationListener) {
        try {
            sdkInstance.logger.log(4) {
                "$tag unregisterUser(): will try to unregister user"
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            if (!repository.isSdkEnabled() || !sdkInstance.remoteConfig.isAppEnabled) {
                sdkInstance.logger.log {
                    "$tag registerUser(): App is Blocked or SDK is not enabled"
                }
                handleSDKOrAccountDisabled(listener, RegistrationType.UNREGISTER)
                return
            }
            if (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): User registration config is not enabled. Cannot process further."
                }
                handleRegisterFlowNotEnabled(listener, RegistrationType.UNREGISTER)
                return
            }

            if (!repository.isUserRegistered()) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): user is not registered, cannot process unregister"
                }
                notifyListener(
                    listener,
                    RegistrationData(
                        CoreUtils.accountMetaForInstance(sdkInstance),
                        RegistrationType.UNREGISTER,
                        RegistrationState.USER_NOT_REGISTERED,
                        RegistrationResult.FAILURE
                    )
                )
                return
            }

            if (inProgress) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): user registration is in progress, cannot process unregister until registration task is complete"
                }
                return
            }

            sdkInstance.taskHandler.submit(
                Job("TAG_USER_REGISTRATION_UNREGISTER_USER", true) {
                    sdkInstance.logger.log(3) {
                        "$tag unregisterUser(): Will try to unregister "
                    }
                    // Raised inside the job before syncData, so a register call made during
                    // syncing is rejected; isUnRegisterInProgress is raised only after syncing
                    // returns.
                    inProgress = true
                    // Syncing comes before the unregister request, so cards, reports and in-app
                    // data go through their sync calls before a successful result clears local
                    // data.
                    syncData()
                    isUnRegisterInProgress = true
                    unregisterUser(data, listener, 0)
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag unregisterUser(): "
            }
        }
    }

    private fun unregisterUser(data: String, listener: UserRegistrationListener, retryCount: Int) {
        try {
            @Suppress("DEPRECATION")
            synchronized(UserRegistrationHandler::class.java) {
                val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                repository.unregisterUser(data, { registrationData ->
                    sdkInstance.logger.log {
                        "$tag unregisterUser(): user unregister result $registrationData"
                    }
                    // Only SUCCESS changes stored state and clears data; any other result still
                    // reaches the listener and ends the attempt without a retry.
                    if (registrationData.result == RegistrationResult.SUCCESS) {
                        saveRegistrationState(false)
                    }
                    clearDataIfRequired(registrationData)
                    notifyListener(listener, registrationData)
                    // Both flags are reset after the listener is queued, so a failure inside
                    // clearDataIfRequired cannot leave them set because that method catches its
                    // own exceptions.
                    inProgress = false
                    isUnRegisterInProgress = false
                }, {
                    retry(listener, RegistrationType.UNREGISTER, retryCount) {
                        unregisterUser(data, listener, retryCount + 1)
                    }
                })
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag unregisterUser(): "
            }
        }
    }

    // Schedules the given call again after 10 seconds, at most 3 times; then reports the failure.
    private fun retry(
        listener: UserRegistrationListener,
        type: RegistrationType,
        retryCount: Int = 0,
        function: () -> Unit
    ) {
        try {
            @Suppress("DEPRECATION")
            synchronized(UserRegistrationHandler::class.java) {
                // retryCount 0, 1 and 2 each schedule one more attempt 10 seconds later; a failure
                // of the attempt made with retryCount 3 falls through, giving at most four
                // attempts and about thirty seconds of waiting.
                if (retryCount < 3) {
                    sdkInstance.logger.log(4) {
                        "$tag retry(): Scheduling user registration "
                    }
                    // A scheduler shut down by onAppClose is replaced here, so a retry requested
                    // after app close still gets a thread.
                    if (scheduler == null || scheduler?.isShutdown == true) {
                        scheduler = Executors.newScheduledThreadPool(1)
                    }
                    scheduler?.schedule(Runnable { function.invoke() }, 10, TimeUnit.SECONDS)
                    return
                }
                sdkInstance.logger.log(4) {
                    "$tag retry(): retry $type failed."
                }
                // The reported state is where the user stays after giving up: still REGISTERED
                // after a failed unregister, UNREGISTERED after a failed register.
                val data = RegistrationData(
                    CoreUtils.accountMetaForInstance(sdkInstance), type,
                    if (type == RegistrationType.UNREGISTER) RegistrationState.REGISTERED else RegistrationState.UNREGISTERED,
                    RegistrationResult.FAILURE
                )
                inProgress = false
                // Only a failed register changes stored state; a failed unregister keeps the user
                // stored as registered.
                if (type == RegistrationType.UNREGISTER) {
                    isUnRegisterInProgress = false
                } else {
                    saveRegistrationState(false)
                }
                notifyListener(listener, data)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag retry(): "
            }
        }
    }

    /**
     * Both public methods use this, so even an unregister request stores the user as not
     * registered here.
     */
    private fun handleRegisterFlowNotEnabled(listener: UserRegistrationListener, type: RegistrationType) {
        val data = RegistrationData(
            CoreUtils.accountMetaForInstance(sdkInstance), type,
            RegistrationState.FLOW_NOT_ENABLED, RegistrationResult.FAILURE
        )
        saveRegistrationState(false)
        notifyListener(listener, data)
    }

    /**
     * Same effect as handleRegisterFlowNotEnabled apart from the reported state, and it applies to
     * both request types.
     */
    private fun handleSDKOrAccountDisabled(listener: UserRegistrationListener, type: RegistrationType) {
        val data = RegistrationData(
            CoreUtils.accountMetaForInstance(sdkInstance), type,
            RegistrationState.SDK_OR_ACCOUNT_DISABLED, RegistrationResult.FAILURE
        )
        saveRegistrationState(false)
        notifyListener(listener, data)
    }

    /**
     * Called synchronously on the unregister job, so the unregister request waits until these
     * three calls return.
     */
    private fun syncData() {
        sdkInstance.logger.log {
            "$tag syncData(): will sync data"
        }
        CardManager.syncData(context, sdkInstance)
        ReportsManager.batchAndSyncData(context, sdkInstance)
        InAppManager.syncData(context, sdkInstance)
    }

    private fun clearDataIfRequired(registrationData: RegistrationData) {
        try {
            sdkInstance.logger.log {
                "$tag clearDataIfRequired(): will clear data. "
            }
            // The log line above runs for every result, but data is cleared only on SUCCESS.
            if (registrationData.result == RegistrationResult.SUCCESS) {
                clearData()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag clearDataIfRequired(): "
            }
        }
    }

    /**
     * Clears each feature module, then stored files, then the repository's own data; an exception
     * stops the remaining steps and is logged by clearDataIfRequired.
     */
    private fun clearData() {
        sdkInstance.logger.log {
            "$tag clearData(): will clear data"
        }
        CardManager.clearData(context, sdkInstance)
        InAppManager.clearData(context, sdkInstance)
        PushManager.clearData(context, sdkInstance)
        PushAmpManager.clearData(context, sdkInstance)
        RttManager.clearData(context, sdkInstance)
        FileManager(context, sdkInstance).clearFiles()
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        repository.clearData()
    }

    /**
     * The listener is never called inline: a task-handler runnable hands onComplete to
     * CoreUtils.postOnMainThread, so listener code never runs inside the caller's synchronized
     * block.
     */
    private fun notifyListener(listener: UserRegistrationListener, registrationData: RegistrationData) {
        sdkInstance.logger.log {
            "$tag notifyListener() :  will notify"
        }
        sdkInstance.taskHandler.submitRunnable(
            Runnable {
                try {
                    CoreUtils.postOnMainThread { listener.onComplete(registrationData) }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(1, e) {
                        "$tag notifyListener() : "
                    }
                }
            }
        )
    }

    /**
     * shutdown lets scheduled retries still run and then ends the thread; a retry requested later
     * creates a fresh scheduler.
     */
    fun onAppClose() {
        try {
            if (scheduler != null && scheduler?.isShutdown == false) {
                sdkInstance.logger.log {
                    "$tag onAppBackground() : Shutting down scheduler."
                }
                scheduler?.shutdown()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onAppBackground() : "
            }
        }
    }

    private fun notifyModulesIfRequired(registrationData: RegistrationData) {
        if (registrationData.result == RegistrationResult.SUCCESS) {
            sdkInstance.taskHandler.submit(
                Job("TAG_NOTIFY_MODULES_USER_REGISTRATION_SUCCESS", true) {
                    try {
                        sdkInstance.logger.log {
                            "$tag notifyModulesIfRequired: Notifying modules "
                        }
                        // Runs on its own job after the registration callback has already stored
                        // the state and queued the listener.
                        CoreInstanceProvider.getControllerForInstance(sdkInstance).onUserRegistrationSuccessful(context)
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(1, e) {
                            "$tag notifyModulesIfRequired()"
                        }
                    }
                }
            )
        }
    }
}

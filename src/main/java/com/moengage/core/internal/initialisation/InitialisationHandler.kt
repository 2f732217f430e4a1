/*
 * Initialises an SDK instance from a MoEngage builder. Under a lock, it checks and formats the app
 * id, builds an SdkInstance with the default remote config, and registers it with
 * SdkInstanceManager, returning null if registration is refused. Most of the setup then runs as
 * one blocking job on the instance's task handler: it reconciles storage encryption, stores the
 * network key, marks the instance initialised, loads and syncs remote config, and notifies a
 * listener on the main thread. After submitting that job, the caller registers application and
 * lifecycle callbacks. initialiseSdkWithState can then enable or disable the SDK.
 */
package com.moengage.core.internal.initialisation

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.MoESdkStateHelper
import com.moengage.core.MoEngage
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.logger.LogManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.logger.RemoteLogAdapter
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.StorageEncryptionState
import com.moengage.core.internal.remoteconfig.RemoteConfigHandler
import com.moengage.core.internal.remoteconfig.getDefaultRemoteConfig
import com.moengage.core.internal.storage.MigrationHandler
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.storage.clearEncryptedStorage
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.SdkState

internal class InitialisationHandler {

    /**
     * Used by initialiseSdk so that concurrent calls through this handler do not interleave
     * instance creation and registration with SdkInstanceManager.
     */
    private val lock = Any()

    internal val tag = "Core_InitialisationHandler"

    /**
     * Throws IllegalStateException for a blank app id before any instance exists. Returns null
     * when SdkInstanceManager refuses the instance, and in that case no job is submitted and no
     * callbacks are registered.
     */
    fun initialiseSdk(moEngage: MoEngage, isDefaultInstance: Boolean): SdkInstance? = synchronized(lock) {

        val appContext = moEngage.builder.application.applicationContext

        // Set before the app id check, so it is updated even when that check throws.
        GlobalState.isDebugBuild = CoreUtils.isDebugBuild(appContext)

        if (moEngage.builder.appId.isBlank()) {
            throw IllegalStateException("App-Id is empty, SDK cannot be initialised.")
        }

        val initConfig = moEngage.builder.initConfig
        // The formatted id is written into initConfig, but InstanceMeta below receives the
        // unformatted builder.appId, so the two may differ.
        initConfig.appId = CoreUtils.formatAppId(moEngage.builder.appId)

        val sdkInstance = SdkInstance(
            InstanceMeta(moEngage.builder.appId, isDefaultInstance),
            initConfig,
            getDefaultRemoteConfig()
        )

        if (!SdkInstanceManager.addInstanceIfPossible(sdkInstance)) {
            Logger.print {
                "$tag initialiseSdk() : Max instance count reached, rejecting instance. " +
                        "App-id: ${sdkInstance.instanceMeta.instanceId}"
            }
            return null
        }

        // Inside this single job, storage encryption is reconciled first, before the encryption
        // key is stored or config is read from disk. Remote config is loaded before it is synced,
        // because the sync uses the loaded interval.
        sdkInstance.taskHandler.submit(
            Job(tag = "INITIALISATION", isBlocking = true) {
                sdkInstance.logger.log(LogLevel.INFO) { "$tag initialiseSdk() : initialisation started" }
                setUpStorage(moEngage, sdkInstance)
                saveEncryptionKeyToDisk(appContext, sdkInstance)
                // Marks the instance initialised before config loading and sync; onSdkInitialised
                // sets the same flag again afterwards.
                CoreInstanceProvider.getCacheForInstance(sdkInstance)
                    .instanceState.updateInitializationState(isInitialised = true)
                loadConfigurationFromDisk(appContext, sdkInstance)
                syncRemoteConfigIfRequired(appContext, sdkInstance)
                onSdkInitialised(appContext, sdkInstance)
            }
        )

        // Application callbacks are skipped when the integration partner is Segment, while
        // lifecycle observers below are registered in every case.
        if (initConfig.integrationPartner != IntegrationPartner.SEGMENT) {
            CoreInstanceProvider.getControllerForInstance(sdkInstance)
                .registerApplicationCallbacks(moEngage.builder.application)
        }

        LifecycleManager.registerForObservers(moEngage.builder.application)

        // Failures while logging are caught here so they cannot prevent the instance from being
        // returned.
        try {
            sdkInstance.logger
                .log(LogLevel.INFO) { "$tag initialiseSdk() : SDK version : ${CoreUtils.getSdkVersion()}" }
            sdkInstance.logger
                .log(LogLevel.INFO) { "$tag initialiseSdk() : Config: ${sdkInstance.initConfig}" }
            sdkInstance.logger
                .log(LogLevel.INFO) { "$tag initialiseSdk(): Is SDK initialised on main thread: ${CoreUtils.isMainThread()}" }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag initialiseSdk() : " }
        }

        return sdkInstance
    }

    /**
     * Exceptions from initialiseSdk, such as a blank app id, propagate from here. A null result
     * returns silently, and any state other than ENABLED or DISABLED leaves the SDK state
     * unchanged.
     */
    fun initialiseSdkWithState(moEngage: MoEngage, isDefaultInstance: Boolean, sdkState: SdkState) {
        val sdkInstance = initialiseSdk(moEngage, isDefaultInstance) ?: return

        when (sdkState) {
            SdkState.ENABLED -> {
                MoESdkStateHelper.enableSdk(
                    moEngage.builder.application.applicationContext,
                    sdkInstance.instanceMeta.instanceId
                )
            }

            SdkState.DISABLED -> {
                MoESdkStateHelper.disableSdk(
                    moEngage.builder.application.applicationContext,
                    sdkInstance.instanceMeta.instanceId
                )
            }

            else -> {
                // No-op
            }
        }

    }

    /**
     * Replaces the default remote config with the one loaded from disk and attaches a remote log
     * adapter when that config enables logging. Any failure is logged, and whatever was already
     * applied stays in place.
     */
    private fun loadConfigurationFromDisk(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag loadConfigurationFromDisk() " }
            sdkInstance.updateRemoteConfig(RemoteConfigHandler().loadConfig(context, sdkInstance))
            if (sdkInstance.remoteConfig.logConfig.isLoggingEnabled) {
                val logAdapter = RemoteLogAdapter(
                    context, sdkInstance
                )
                sdkInstance.logger.addAdapter(logAdapter)
                LogManager.cacheRemoteLogAdapter(logAdapter)
            }
            val isDebugLoggingEnabled = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isDebugLogEnabled
            // When the repository's debug-log flag is set, this replaces the app's own log config
            // on initConfig with verbose logging.
            if (isDebugLoggingEnabled) sdkInstance.initConfig.log = LogConfig(
                level = LogLevel.VERBOSE,
                isLoggingEnabled = true
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag loadConfigurationFromDisk() " }
        }
    }

    /**
     * Compares the encryption state saved on an earlier run with the current config. For example,
     * a saved NON_ENCRYPTED state with encryption now enabled triggers migration, and a saved
     * ENCRYPTED state with encryption now disabled clears encrypted storage. Matching states, or
     * any other saved value, do nothing.
     */
    private fun setUpStorage(moEngage: MoEngage, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag setUpStorage() :" }
            val context = moEngage.builder.application.applicationContext
            val appId = moEngage.builder.appId
            val commonStorageHelper = StorageProvider.commonStorageHelper
            val currentStorageEncryptionState = commonStorageHelper
                .getStorageEncryptionState(context, appId)

            val shouldEncryptStorage = moEngage.builder.initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled
            sdkInstance.logger.log { "$tag setUpStorage() : " +
                    " Storage encryption: saved storageEncryptionState : $currentStorageEncryptionState, " +
                    "shouldEncryptStorage: $shouldEncryptStorage" }
            when {
                shouldEncryptStorage &&
                        currentStorageEncryptionState == StorageEncryptionState.NON_ENCRYPTED -> {
                    onStorageEncryptionEnabled(context, sdkInstance)
                }
                !shouldEncryptStorage &&
                        currentStorageEncryptionState == StorageEncryptionState.ENCRYPTED -> {
                    onStorageEncryptionDisabled(context, sdkInstance)
                }
            }
            // Saved only after the migration or clearing step succeeds, so a step that throws
            // runs again on the next start.
            commonStorageHelper.storeStorageEncryptionState(
                context,
                appId,
                if (shouldEncryptStorage) {
                    StorageEncryptionState.ENCRYPTED
                } else {
                    StorageEncryptionState.NON_ENCRYPTED
                }
            )

        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag setUpStorage() " }
        }
    }

    private fun onStorageEncryptionDisabled(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "$tag onStorageEncryptionDisabled() : " +
                    "Storage Encryption is disabled, will clear the encrypted data"
        }
        clearEncryptedStorage(context, sdkInstance)
    }

    private fun onStorageEncryptionEnabled(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "$tag onStorageEncryptionEnabled() : " +
                    "Storage Encryption is enabled, will encrypt stored data"
        }
        val migrationHandler = MigrationHandler(
            context = context,
            sdkInstance = sdkInstance
        )
        migrationHandler.migrate()
    }

    /**
     * Does nothing unless network data encryption is enabled. Whether to store the encoded debug
     * key or the release key is decided by checking for a debug build against the context.
     */
    private fun saveEncryptionKeyToDisk(context: Context, sdkInstance: SdkInstance) {
        val networkDataSecurityConfig =
            sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig
        if (!networkDataSecurityConfig.isEncryptionEnabled) return

        val key = if (CoreUtils.isDebugBuild(context)) {
            networkDataSecurityConfig.encryptionEncodedDebugKey
        } else {
            networkDataSecurityConfig.encryptionEncodedReleaseKey
        }
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .storeNetworkDataEncryptionKey(key)
    }

    /**
     * The listener call is posted to the main thread with its own try, because the outer try
     * cannot catch exceptions thrown later from the posted block. If no listener is registered for
     * the instance id, nothing is notified.
     */
    private fun onSdkInitialised(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag onSdkInitialised(): will notify listeners" }

            CoreInstanceProvider.getCacheForInstance(sdkInstance)
                .instanceState.updateInitializationState(true)

            CoreInstanceProvider.getDeviceIdHandlerForInstance(context, sdkInstance)
                .onInitialised()
            GlobalResources.mainThread.post {
                try {
                    Logger.print { "$tag onSdkInitialised() : Notifying initialisation listeners" }
                    val sdkListener = GlobalCache.getSdkInitialisedListener(sdkInstance.instanceMeta.instanceId)
                    sdkListener?.onInitialised(CoreUtils.accountMetaForInstance(sdkInstance))
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onSdkInitialised() : " }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onSdkInitialised() : " }
        }
    }

    /**
     * Uses the sync interval from the remote config currently set on the instance, so it depends
     * on running after loadConfigurationFromDisk. Failures are logged rather than thrown, so
     * onSdkInitialised still runs.
     */
    private fun syncRemoteConfigIfRequired(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log {
                "$tag syncRemoteConfigIfRequired(): will try to sync config if required"
            }
            val controller = CoreInstanceProvider.getControllerForInstance(sdkInstance)
            controller.syncConfig(context, sdkInstance.remoteConfig.syncInterval)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncRemoteConfigIfRequired(): " }
        }
    }
}

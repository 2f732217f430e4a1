package com.quatafen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the app as its manifest does, once the singletons that a former test made are dropped
 * (Robolectric keeps static fields between tests).
 */
final class AppStart {

    static GameActivity start() {
        for (Class<?> type : new Class<?>[]{PBOrientationHelper.class, PBPermissionHelper.class, PBAppConfig.class,
                MobileAdsHandler.class, PBDownloadManager.class, FirebaseRemoteConfig.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Runs the main thread until the condition holds, for work that background threads post. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }
}

/*
 * Stand-in for the game engine's native library (libgame): the engine itself is a host that is not
 * rebuilt here. It receives each permission answer that PBPermissionHelper sends to native code and
 * prints the permission and its state to Android's log (tag "game"), as the engine would hear them.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_quatafen_PBPermissionHelper_nativeOnPermissionResult(
        JNIEnv *env, jclass clazz, jstring permission, jint state) {
    const char *name = (*env)->GetStringUTFChars(env, permission, NULL);
    char line[512];
    snprintf(line, sizeof line, "nativeOnPermissionResult %s %d", name, (int) state);
    (*env)->ReleaseStringUTFChars(env, permission, name);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

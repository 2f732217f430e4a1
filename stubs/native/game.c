/*
 * Stand-in for the game engine's native library (libgame): the engine itself is a host that is not
 * rebuilt here. It receives each permission answer that PBPermissionHelper sends to native code and
 * prints the permission and its state, as the engine would hear them.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_quatafen_PBPermissionHelper_nativeOnPermissionResult(
        JNIEnv *env, jclass clazz, jstring permission, jint state) {
    const char *name = (*env)->GetStringUTFChars(env, permission, NULL);
    printf("nativeOnPermissionResult: %s %d\n", name, (int) state);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, permission, name);
}

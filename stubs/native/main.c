/*
 * Stand-in for the game's native library (Unity loads it as "main"): implements the JNI entry that
 * PlatformHelper.callScriptFunc reaches and hands the call to the script side as the Unity message
 * GameMain.CallScriptFunc {"callback":<userId>,"data":"<extra>"}.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL
Java_com_telvotec_x3dgame_lib_PlatformHelper_nativeCallScriptFunc(JNIEnv *env, jclass cls, jint userId, jstring extra)
{
    const char *data = extra ? (*env)->GetStringUTFChars(env, extra, NULL) : "";
    size_t len = strlen(data);
    char *msg = malloc(len * 2 + 64);
    int n = sprintf(msg, "{\"callback\":%d,\"data\":\"", (int) userId);
    for (size_t i = 0; i < len; i++) {
        if (data[i] == '"' || data[i] == '\\') msg[n++] = '\\';
        msg[n++] = data[i];
    }
    strcpy(msg + n, "\"}");
    if (extra) (*env)->ReleaseStringUTFChars(env, extra, data);

    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, player, send, (*env)->NewStringUTF(env, "GameMain"),
            (*env)->NewStringUTF(env, "CallScriptFunc"), (*env)->NewStringUTF(env, msg));
    free(msg);
}

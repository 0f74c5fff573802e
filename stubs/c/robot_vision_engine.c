/*
 * Stand-in for the native vision engine (not here): SpheroCamera's native methods hand each call,
 * its arguments as text, to UnityPlayer.UnitySendMessage for the game object "VisionEngine".
 */
#include <jni.h>
#include <stdio.h>

static void toGame(JNIEnv *env, const char *method, const char *message)
{
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID sendMessage = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, player, sendMessage, (*env)->NewStringUTF(env, "VisionEngine"),
            (*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_valvitra_vision_SpheroCamera_setupNative(JNIEnv *env, jobject camera)
{
    toGame(env, "setupNative", "");
}

JNIEXPORT void JNICALL Java_com_valvitra_vision_SpheroCamera_setupPlatformParameters(JNIEnv *env,
        jobject camera, jfloat cameraNear, jfloat cameraWidth, jfloat cameraHeight, jint height,
        jint width, jint displayRows, jint displayCols, jfloat displayWidthInMeters,
        jint deviceCPUNumberOfCores, jfloat deviceCPUPerformanceRatio, jlong nativePointer)
{
    char message[256];
    snprintf(message, sizeof message, "%g,%g,%g,%d,%d,%d,%d,%g,%d,%g,%lld", cameraNear, cameraWidth,
            cameraHeight, height, width, displayRows, displayCols, displayWidthInMeters,
            deviceCPUNumberOfCores, deviceCPUPerformanceRatio, (long long) nativePointer);
    toGame(env, "setupPlatformParameters", message);
}

JNIEXPORT void JNICALL Java_com_valvitra_vision_SpheroCamera_deliverFrame(JNIEnv *env, jobject camera,
        jint textureName, jlong timestamp, jint width, jint height, jlong nativePointer)
{
    char message[128];
    snprintf(message, sizeof message, "%d,%lld,%d,%d,%lld", textureName, (long long) timestamp, width,
            height, (long long) nativePointer);
    toGame(env, "deliverFrame", message);
}

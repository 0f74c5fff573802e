/*
 * Stand-in for the game's native side of UnityBridge (the library unity_bridge, not here): each of
 * UnityBridge's native methods hands its call to the Unity stand-in's
 * UnityPlayer.UnitySendMessage("UnityBridge", method, arguments), the arguments as comma-separated
 * text and bytes as hex.
 */
#include <jni.h>
#include <stdio.h>

#define BRIDGE(method) JNIEXPORT void JNICALL Java_com_valvitra_unity_UnityBridge_##method

static void send(JNIEnv *env, const char *method, const char *text) {
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID sendMessage = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, player, sendMessage, (*env)->NewStringUTF(env, "UnityBridge"),
            (*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, text));
}

/* Writes the robot's id and a comma; returns where the next argument goes. */
static char *id(JNIEnv *env, jstring id, char *text) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    text += sprintf(text, "%.63s,", chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
    return text;
}

static void hex(JNIEnv *env, jbyteArray bytes, char *text) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *body = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (jsize i = 0; i < length && i < 255; i++) {
        text += sprintf(text, "%02X", (unsigned char) body[i]);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, body, JNI_ABORT);
}

BRIDGE(deliverBluetoothState)(JNIEnv *env, jobject bridge, jint state) {
    char text[16];
    sprintf(text, "%d", state);
    send(env, "deliverBluetoothState", text);
}

BRIDGE(deliverNotification)(JNIEnv *env, jobject bridge, jstring robot, jint robotType, jbyte state) {
    char text[96];
    sprintf(id(env, robot, text), "%d,%d", robotType, state);
    send(env, "deliverNotification", text);
}

BRIDGE(deliverResponse)(JNIEnv *env, jobject bridge, jstring robot, jbyte responseType, jbyte deviceId,
        jbyte commandId, jbyteArray body) {
    char text[640], *next = id(env, robot, text);
    hex(env, body, next + sprintf(next, "%d,%d,%d,", responseType, deviceId, commandId));
    send(env, "deliverResponse", text);
}

BRIDGE(deliverAsyncMessage)(JNIEnv *env, jobject bridge, jstring robot, jbyte deviceId, jbyte commandId,
        jbyteArray body) {
    char text[640], *next = id(env, robot, text);
    hex(env, body, next + sprintf(next, "%d,%d,", deviceId, commandId));
    send(env, "deliverAsyncMessage", text);
}

BRIDGE(updateSignalStrength)(JNIEnv *env, jobject bridge, jstring robot, jint robotType, jint signalStrength) {
    char text[96];
    sprintf(id(env, robot, text), "%d,%d", robotType, signalStrength);
    send(env, "updateSignalStrength", text);
}

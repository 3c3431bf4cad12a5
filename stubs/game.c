/*
 * Stand-in for the native game library "revolt", which is a whole game engine and is not rebuilt here.
 * Each native method of Main logs what it was handed through android.util.Log.i under the tag
 * "RevoltGame"; frames() counts the frames of a steady 60 FPS game since a surface was last handed in.
 * It calls back into Java only inside native calls and starts no threads of its own.
 */
#include <jni.h>
#include <stdio.h>

static jlong surfaceSince = -1;

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "RevoltGame"), (*env)->NewStringUTF(env, line));
}

static jlong elapsedRealtime(JNIEnv *env) {
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    return (*env)->CallStaticLongMethod(env, clock, (*env)->GetStaticMethodID(env, clock, "elapsedRealtime", "()J"));
}

/* Logs the method's name followed by a string argument, or "null". */
static void logWithText(JNIEnv *env, const char *name, jstring text) {
    char line[1024];
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    snprintf(line, sizeof line, "%s %s", name, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
    logLine(env, line);
}

JNIEXPORT jlong JNICALL Java_org_lorvolin_revoltclassic_Main_frames(JNIEnv *env, jclass type) {
    return surfaceSince < 0 ? 0 : (elapsedRealtime(env) - surfaceSince) * 60 / 1000;
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_initialize(JNIEnv *env, jclass type, jobject activity, jstring gameDir) {
    logWithText(env, "initialize", gameDir);
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_surface(JNIEnv *env, jclass type, jobject surface, jstring gameDir) {
    surfaceSince = surface ? elapsedRealtime(env) : -1;
    logWithText(env, "surface", surface ? gameDir : NULL);
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_pause(JNIEnv *env, jclass type, jboolean paused) {
    logLine(env, paused ? "pause 1" : "pause 0");
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_touch(JNIEnv *env, jclass type, jint phase, jint pointer, jint x, jint y) {
    char line[64];
    snprintf(line, sizeof line, "touch %d %d %d %d", phase, pointer, x, y);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_key(JNIEnv *env, jclass type, jint code, jboolean down) {
    char line[32];
    snprintf(line, sizeof line, "key %d %s", code, down ? "down" : "up");
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_quit(JNIEnv *env, jclass type) {
    logLine(env, "quit");
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_messageComplete(JNIEnv *env, jclass type) {
    logLine(env, "messageComplete");
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_sensorValues(JNIEnv *env, jclass type, jint x, jint y, jint z, jboolean available) {
    char line[64];
    snprintf(line, sizeof line, "sensorValues %d %d %d %d", x, y, z, available ? 1 : 0);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_org_lorvolin_revoltclassic_Main_audioFocus(JNIEnv *env, jclass type, jboolean focused) {
    logLine(env, focused ? "audioFocus 1" : "audioFocus 0");
}

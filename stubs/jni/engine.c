/*
 * Stand-in for the game's native engine (libDoodleJump.so), which is not part of this project.
 * It takes every message and every frame and does nothing with them: both calls answer 0.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_ixmedex_doodlejumpandroid_NotificationCenter_sendMessageNative(
        JNIEnv *env, jclass clazz, jint msgId, jobject msgData, jint target, jint sender)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixmedex_doodlejumpandroid_NotificationCenter_runGameLoopNative(
        JNIEnv *env, jclass clazz, jint touchNum, jfloatArray touches, jint accelNum,
        jfloatArray accels, jint keyNum, jintArray keys)
{
    return 0;
}

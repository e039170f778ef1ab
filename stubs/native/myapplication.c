/*
 * Stand-in for the program's native library libmyapplication.so, which is not in the tree.
 * Project.keyNative(Context) answers the value of the run's system property "velmevik.key",
 * or an empty string when it is unset. It holds no key of its own.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_velmevik_main_Project_keyNative(JNIEnv *env, jobject self, jobject context) {
    (void) self;
    (void) context;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "velmevik.key");
    jstring fallback = (*env)->NewStringUTF(env, "");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, name, fallback);
}

/*
 * cylib: the device library's native part, loaded by Acter.
 * genS signs a request: [0] = MD5Utils.str2MD5(appID + appKEY + method + time),
 * [1] = time from Utils.getCurTimeSec(). genGW sets sn from the MAC it is given.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring get_str_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    return (jstring) (*env)->GetObjectField(env, obj, fid);
}

/* appends the UTF-8 text of s (nothing for null) to buf */
static void append(JNIEnv *env, char **buf, size_t *len, jstring s)
{
    if (s == NULL) {
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(c);
    *buf = realloc(*buf, *len + n + 1);
    memcpy(*buf + *len, c, n + 1);
    *len += n;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jobjectArray JNICALL
Java_com_rendara_data_Acter_genS(JNIEnv *env, jobject thiz, jstring method)
{
    jclass utils = (*env)->FindClass(env, "com/rendara/utils/Utils");
    jmethodID cur = (*env)->GetStaticMethodID(env, utils, "getCurTimeSec", "()Ljava/lang/String;");
    jstring time = (jstring) (*env)->CallStaticObjectMethod(env, utils, cur);

    char *buf = calloc(1, 1);
    size_t len = 0;
    append(env, &buf, &len, get_str_field(env, thiz, "appID"));
    append(env, &buf, &len, get_str_field(env, thiz, "appKEY"));
    append(env, &buf, &len, method);
    append(env, &buf, &len, time);
    jstring plain = (*env)->NewStringUTF(env, buf);
    free(buf);

    jclass md5Cls = (*env)->FindClass(env, "com/rendara/utils/MD5Utils");
    jobject md5 = (*env)->NewObject(env, md5Cls, (*env)->GetMethodID(env, md5Cls, "<init>", "()V"));
    jmethodID str2MD5 = (*env)->GetMethodID(env, md5Cls, "str2MD5", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring sign = (jstring) (*env)->CallObjectMethod(env, md5, str2MD5, plain);

    jobjectArray out = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, out, 0, sign);
    (*env)->SetObjectArrayElement(env, out, 1, time);
    return out;
}

JNIEXPORT void JNICALL
Java_com_rendara_data_Acter_genGW(JNIEnv *env, jobject thiz, jstring mac)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "sn", "Ljava/lang/String;"), mac);
}

/* the library keeps no native state, so there is nothing to free */
JNIEXPORT void JNICALL
Java_com_rendara_data_Acter_releaseNative(JNIEnv *env, jobject thiz)
{
}

/*
 * Stand-in for the app's native library "drugs_encryption" (libdrugs_encryption.so), which ships only as an
 * Android binary. Built for this machine by the stubs module (stubs/build-native.sh). Its keys are its own,
 * made up for the stand-in, and derived as written below: they are not the product's keys, and nothing the
 * product hid can be decoded with them.
 *
 * The callers use each key as an AES key (key.getBytes()), so every key is 16 ASCII characters.
 */
#include <jni.h>
#include <stdio.h>

#define KEY_LENGTH 16

/* "stubdbkey" followed by the version code as 7 digits: one database key per app version. */
static jstring db_key_for_version(JNIEnv *env, jint version_code) {
    char key[KEY_LENGTH + 1];
    long code = version_code < 0 ? 0 : (long) version_code % 10000000L;
    snprintf(key, sizeof key, "stubdbkey%07ld", code);
    return (*env)->NewStringUTF(env, key);
}

/* cn.sylatec.medicinehelper.common.util.Encryption */

JNIEXPORT jstring JNICALL
Java_cn_sylatec_medicinehelper_common_util_Encryption_getNativeDBPassword(JNIEnv *env, jclass cls, jint version) {
    (void) cls;
    return db_key_for_version(env, version);
}

JNIEXPORT jstring JNICALL
Java_cn_sylatec_medicinehelper_common_util_Encryption_getNativeCateDBPassword(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, "stubcatedbkey-01");
}

JNIEXPORT jstring JNICALL
Java_cn_sylatec_medicinehelper_common_util_Encryption_getNativeAppCode(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, "stub-app-code-01");
}

/* cn.sylatec.medicinehelper.util.Encryption (older version of the class): the key of version code 0 */

JNIEXPORT jstring JNICALL
Java_cn_sylatec_medicinehelper_util_Encryption_getNativeDBPwd(JNIEnv *env, jclass cls, jobject context) {
    (void) cls;
    (void) context;
    return db_key_for_version(env, 0);
}

JNIEXPORT jstring JNICALL
Java_cn_sylatec_medicinehelper_util_Encryption_getNativeAppCode(JNIEnv *env, jclass cls, jobject context) {
    (void) cls;
    (void) context;
    return (*env)->NewStringUTF(env, "stub-app-code-01");
}

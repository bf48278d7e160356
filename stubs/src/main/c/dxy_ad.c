/*
 * Stand-in for the ad SDK's native library "dxy-ad" (libdxy-ad.so), which ships only as an Android binary. Built
 * for this machine by the stubs module (stubs/build-native.sh). Its app key is its own, made up for the
 * stand-in: not the product's, and it decodes nothing of the product.
 *
 * Java side: cn.sylatec.library.ad.jni.DXYAdJni { public native String getAppKey(); }
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_cn_sylatec_library_ad_jni_DXYAdJni_getAppKey(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, "stub-ad-appkey-01");
}

/*
 * Stand-in for the native licensing library libVeridiumLicensing.so, which cannot be had.
 * It backs com.drateria.sdk.licensing2.Licensing2Wrapper and refuses every licence:
 * validateLicence, validateLicenceDeaf and decryptMessage return LICENCE_NOT_VALID (-2, a failing
 * LicenseStatus code) without calling the listener.
 */
#include <jni.h>

#define LICENCE_NOT_VALID (-2)

JNIEXPORT jint JNICALL
Java_com_drateria_sdk_licensing2_Licensing2Wrapper_validateLicence(JNIEnv *env, jclass cls,
        jobject context, jstring licensePath, jobject listener) {
    return LICENCE_NOT_VALID;
}

JNIEXPORT jint JNICALL
Java_com_drateria_sdk_licensing2_Licensing2Wrapper_validateLicenceDeaf(JNIEnv *env, jclass cls,
        jobject context, jstring licensePath) {
    return LICENCE_NOT_VALID;
}

JNIEXPORT jint JNICALL
Java_com_drateria_sdk_licensing2_Licensing2Wrapper_decryptMessage(JNIEnv *env, jclass cls,
        jobject context, jstring encryptedMessage, jobject listener) {
    return LICENCE_NOT_VALID;
}

/*
 * Stand-in for the native licensing library libveridiumlicensing.so, which cannot be had.
 * It backs com.drateria.sdk.licensing.LicensingWrapper and refuses every licence:
 * validateLicence and decryptMessage return LICENCE_NOT_VALID (-2, a failing LicenseStatus code)
 * without calling the listener, and extractLicenceFeatures throws LicenseValidationException.
 */
#include <jni.h>

#define LICENCE_NOT_VALID (-2)

JNIEXPORT jint JNICALL
Java_com_drateria_sdk_licensing_LicensingWrapper_validateLicence(JNIEnv *env, jclass cls,
        jobject context, jstring licence, jobject callback) {
    return LICENCE_NOT_VALID;
}

JNIEXPORT jint JNICALL
Java_com_drateria_sdk_licensing_LicensingWrapper_decryptMessage(JNIEnv *env, jclass cls,
        jobject context, jstring encryptedLicence, jobject callback) {
    return LICENCE_NOT_VALID;
}

JNIEXPORT jstring JNICALL
Java_com_drateria_sdk_licensing_LicensingWrapper_extractLicenceFeatures(JNIEnv *env, jclass cls,
        jstring message) {
    jclass exceptionClass =
            (*env)->FindClass(env, "com/drateria/sdk/licensing/exception/LicenseValidationException");
    if (exceptionClass == NULL) {
        return NULL; /* NoClassDefFoundError is pending */
    }
    jmethodID constructor =
            (*env)->GetMethodID(env, exceptionClass, "<init>", "(Ljava/lang/String;I)V");
    if (constructor == NULL) {
        return NULL;
    }
    jobject exception = (*env)->NewObject(env, exceptionClass, constructor,
            (*env)->NewStringUTF(env, "License is not valid"), (jint) LICENCE_NOT_VALID);
    if (exception != NULL) {
        (*env)->Throw(env, (jthrowable) exception);
    }
    return NULL;
}

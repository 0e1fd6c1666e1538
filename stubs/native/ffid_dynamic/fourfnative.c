/*
 * Stand-in for the native 4F engine library libffid_dynamic (cannot be had): the JNI methods of
 * com.drateria.sdk.fourfnative.FourFIntegrationWrapper (the 4F export engine) that the project
 * calls. Each one only forwards to the static method of the same name in
 * com.drateria.sdk.stubs.fourf.FourFExportEngine, where the behaviour lives.
 */
#include "ffid_glue.h"

#define ENGINE "com/drateria/sdk/stubs/fourf/FourFExportEngine"
#define FIND(name, sig) jclass k; jmethodID m = ffid_method(env, ENGINE, name, sig, &k)

JNIEXPORT jstring JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_GetVersion(JNIEnv *env, jclass c)
{
    FIND("GetVersion", "()Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m) : NULL;
}

JNIEXPORT jint JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_init(JNIEnv *env, jclass c, jobject context, jint mode, jstring path, jstring licence)
{
    FIND("init", "(Landroid/content/Context;ILjava/lang/String;Ljava/lang/String;)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, context, mode, path, licence) : -1;
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_startTracking(JNIEnv *env, jclass c, jint width, jint height, jfloat fov, jfloat distance, jstring capabilities, jint liveness)
{
    FIND("startTracking", "(IIFFLjava/lang/String;I)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, width, height, (jdouble) fov, (jdouble) distance, capabilities, liveness);
}

JNIEXPORT jintArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processSample(JNIEnv *env, jclass c, jbyteArray frame, jint width, jint height, jboolean right, jint lux, jint format, jint rotation, jboolean torch)
{
    FIND("processSample", "([BIIZIIIZ)[I");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, frame, width, height, right, lux, format, rotation, torch) : NULL;
}

JNIEXPORT jintArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_getROIArray(JNIEnv *env, jclass c, jintArray buffer)
{
    FIND("getROIArray", "([I)[I");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, buffer) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processRawSample004(JNIEnv *env, jclass c, jbyteArray picture, jboolean right, jint lux, jobject listener, jint store, jint format, jstring config, jfloat distance, jfloat fov, jint target, jdouble focus)
{
    FIND("processRawSample004", "([BZILcom/drateria/sdk/fourfnative/IFourFNativeProcessingListener;IILjava/lang/String;FFID)[B");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, picture, right, lux, listener, store, format, config, (jdouble) distance, (jdouble) fov, target, focus) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processPreviewIndividualFinger(JNIEnv *env, jclass c, jbyteArray frame, jint width, jint height, jint format, jint rotation, jstring mask, jboolean right)
{
    FIND("processPreviewIndividualFinger", "([BIIIILjava/lang/String;Z)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, k, m, frame, width, height, format, rotation, mask, right) : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processIndividualFingerSampleLive(JNIEnv *env, jclass c, jbyteArray picture, jboolean right, jint lux, jobject listener, jint format, jstring config, jint width, jint height, jstring guide, jint finger, jboolean thumb)
{
    FIND("processIndividualFingerSampleLive", "([BZILcom/drateria/sdk/fourfnative/IFourFNativeProcessingListener;ILjava/lang/String;IILjava/lang/String;IZ)[B");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, picture, right, lux, listener, format, config, width, height, guide, finger, thumb) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processStoredImage(JNIEnv *env, jclass c, jint format, jstring config)
{
    FIND("processStoredImage", "(ILjava/lang/String;)[B");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, format, config) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processLivenessImage(JNIEnv *env, jclass c, jint format, jstring config)
{
    FIND("processLivenessImage", "(ILjava/lang/String;)[B");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, format, config) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_processLivenessImage2(JNIEnv *env, jclass c, jint format, jstring config)
{
    FIND("processLivenessImage2", "(ILjava/lang/String;)[B");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, format, config) : NULL;
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_setHandGuideRestrictions(JNIEnv *env, jclass c, jfloat fov, jint width, jint height, jfloat distance, jint target, jint liveness)
{
    FIND("setHandGuideRestrictions", "(FIIFII)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, (jdouble) fov, width, height, (jdouble) distance, target, liveness);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_setOptimiseFingerMode(JNIEnv *env, jclass c, jint index)
{
    FIND("setOptimiseFingerMode", "(I)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, index);
}

JNIEXPORT jboolean JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_generateDefaultGuideTargetedToFile(JNIEnv *env, jclass c, jint design, jfloat fov, jfloat ratio, jfloat distance, jint target, jint liveness, jstring path)
{
    FIND("generateDefaultGuideTargetedToFile", "(IFFFIILjava/lang/String;)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, k, m, design, (jdouble) fov, (jdouble) ratio, (jdouble) distance, target, liveness, path) : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_queryGuideHeightAsFraction(JNIEnv *env, jclass c, jint design, jfloat fov, jfloat ratio, jfloat distance)
{
    FIND("queryGuideHeightAsFraction", "(IFFF)F");
    return m ? (*env)->CallStaticFloatMethod(env, k, m, design, (jdouble) fov, (jdouble) ratio, (jdouble) distance) : 0;
}

JNIEXPORT jfloatArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_makeIndividualFingerGuide(JNIEnv *env, jclass c, jfloat fov, jfloat ratio, jfloat distance, jstring guide, jstring mask, jboolean thumb)
{
    FIND("makeIndividualFingerGuide", "(FFFLjava/lang/String;Ljava/lang/String;Z)[F");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, (jdouble) fov, (jdouble) ratio, (jdouble) distance, guide, mask, thumb) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_Pack(JNIEnv *env, jclass c, jobjectArray templates)
{
    FIND("Pack", "([[B)[B");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, templates) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_BioMatch(JNIEnv *env, jclass c, jbyteArray probe, jbyteArray gallery, jobject result, jboolean enroll)
{
    FIND("BioMatch", "([B[BLcom/drateria/sdk/fourfnative/BioMatchResult;Z)Lcom/drateria/sdk/fourfnative/BioMatchResult;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, probe, gallery, result, enroll) : NULL;
}

JNIEXPORT jint JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_isLiveInternal(JNIEnv *env, jclass c)
{
    FIND("isLiveInternal", "()I");
    return m ? (*env)->CallStaticIntMethod(env, k, m) : -1;
}

JNIEXPORT jint JNICALL Java_com_drateria_sdk_fourfnative_FourFIntegrationWrapper_livenessFailType(JNIEnv *env, jclass c)
{
    FIND("livenessFailType", "()I");
    return m ? (*env)->CallStaticIntMethod(env, k, m) : -1;
}

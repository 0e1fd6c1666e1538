/*
 * Stand-in for the native 4F engine library libffid_dynamic (cannot be had): the JNI methods of
 * com.drateria.sdk.fourf.FourFIntegrationWrapper, FourFUIIntegrationWrapper and
 * camera.FourFCameraIntegrationWrapper. Each one only forwards to the static method of the same
 * name in com.drateria.sdk.stubs.fourf.FourFEngine, where the behaviour lives.
 */
#include "ffid_glue.h"

#define ENGINE "com/drateria/sdk/stubs/fourf/FourFEngine"
#define FIND(name, sig) jclass k; jmethodID m = ffid_method(env, ENGINE, name, sig, &k)

/* com.drateria.sdk.fourf.FourFIntegrationWrapper */

JNIEXPORT jint JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_initNative(JNIEnv *env, jclass c, jstring license, jobject app)
{
    FIND("initNative", "(Ljava/lang/String;Landroid/content/Context;)I");
    return m ? (*env)->CallStaticIntMethod(env, k, m, license, app) : -1;
}

JNIEXPORT jint JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_shutdownNative(JNIEnv *env, jclass c)
{
    FIND("shutdownNative", "()I");
    return m ? (*env)->CallStaticIntMethod(env, k, m) : -126;
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_registerCamera(JNIEnv *env, jclass c, jobject camera)
{
    FIND("registerCamera", "(Lcom/drateria/sdk/fourf/camera/IFourFCamera;)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, camera);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_registerGui(JNIEnv *env, jclass c, jobject ui)
{
    FIND("registerGui", "(Lcom/drateria/sdk/fourf/FourFUIWrapper;)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, ui);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_registerExternalLogger(JNIEnv *env, jclass c, jobject plc)
{
    FIND("registerExternalLogger", "(Lcom/drateria/sdk/fourf/PlatformLoggerConnector;)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, plc);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_enroll(JNIEnv *env, jclass c, jstring ffid, jobject rc)
{
    FIND("enroll", "(Ljava/lang/String;Lcom/drateria/sdk/fourf/ResponseCallbacks;)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, ffid, rc);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_authenticate(JNIEnv *env, jclass c, jstring ffid, jobject rc)
{
    FIND("authenticate", "(Ljava/lang/String;Lcom/drateria/sdk/fourf/ResponseCallbacks;)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, ffid, rc);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_doExport(JNIEnv *env, jclass c, jstring ffid, jobject rc)
{
    FIND("doExport", "(Ljava/lang/String;Lcom/drateria/sdk/fourf/ResponseCallbacks;)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, ffid, rc);
}

JNIEXPORT jobject JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_bioMatch(JNIEnv *env, jclass c, jbyteArray probe, jbyteArray gallery)
{
    FIND("bioMatch", "([B[B)Lcom/drateria/sdk/fourf/FourFIntegrationWrapper$BioMatchRes;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, probe, gallery) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_version(JNIEnv *env, jclass c)
{
    FIND("version", "()Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_isDebugBuild(JNIEnv *env, jclass c)
{
    FIND("isDebugBuild", "()Z");
    return m ? (*env)->CallStaticBooleanMethod(env, k, m) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_isLoggingBuild(JNIEnv *env, jclass c)
{
    FIND("isLoggingBuild", "()Z");
    return m ? (*env)->CallStaticBooleanMethod(env, k, m) : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_drateria_sdk_fourf_FourFIntegrationWrapper_getVectorMetadata(JNIEnv *env, jclass c, jbyteArray ffid)
{
    FIND("getVectorMetadata", "([B)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, ffid) : NULL;
}

/* com.drateria.sdk.fourf.FourFUIIntegrationWrapper */

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFUIIntegrationWrapper_requestCancel(JNIEnv *env, jclass c)
{
    FIND("requestCancel", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFUIIntegrationWrapper_requestSwitchHand(JNIEnv *env, jclass c)
{
    FIND("requestSwitchHand", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFUIIntegrationWrapper_requestHelp(JNIEnv *env, jclass c)
{
    FIND("requestHelp", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_FourFUIIntegrationWrapper_handledBlockingUIInstructionWithAction(JNIEnv *env, jclass c, jint action)
{
    FIND("handledBlockingUIInstructionWithAction", "(I)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, action);
}

JNIEXPORT jfloatArray JNICALL Java_com_drateria_sdk_fourf_FourFUIIntegrationWrapper_getRealTimeInfo(JNIEnv *env, jclass c)
{
    FIND("getRealTimeInfo", "()[F");
    return m ? (*env)->CallStaticObjectMethod(env, k, m) : NULL;
}

/* com.drateria.sdk.fourf.camera.FourFCameraIntegrationWrapper */

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_camera_FourFCameraIntegrationWrapper_processPreviewFrame(JNIEnv *env, jclass c, jbyteArray frame)
{
    FIND("processPreviewFrame", "([B)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, frame);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_camera_FourFCameraIntegrationWrapper_sendFullFrame(JNIEnv *env, jclass c, jbyteArray frame, jfloat focus)
{
    FIND("sendFullFrame", "([BF)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, frame, (jdouble) focus);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_camera_FourFCameraIntegrationWrapper_processCamera2PreviewFrame(JNIEnv *env, jclass c, jobjectArray planes, jfloat focus)
{
    FIND("processCamera2PreviewFrame", "([Lcom/drateria/sdk/imagingcore/model/ImagePlane;F)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, planes, (jdouble) focus);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_camera_FourFCameraIntegrationWrapper_processCamera2FocusSweepFrame(JNIEnv *env, jclass c, jobjectArray planes, jfloat focus)
{
    FIND("processCamera2FocusSweepFrame", "([Lcom/drateria/sdk/imagingcore/model/ImagePlane;F)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, planes, (jdouble) focus);
}

JNIEXPORT void JNICALL Java_com_drateria_sdk_fourf_camera_FourFCameraIntegrationWrapper_fatalError(JNIEnv *env, jclass c)
{
    FIND("fatalError", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

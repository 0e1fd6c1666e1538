/*
 * Stand-in for part of the native 4F engine library libffid_dynamic (cannot be had): the lookup
 * the JNI glue files of this folder share. Each native method forwards to a static Java method of
 * the same name in a stand-in class under stubs/java. The class is found through the loader of
 * the class whose native method runs (Robolectric's sandbox loader under the tests), so nothing
 * is cached between calls.
 */
#ifndef FFID_GLUE_H
#define FFID_GLUE_H

#include <jni.h>

/* NULL with a Java exception pending (NoClassDefFoundError, NoSuchMethodError) when not found. */
static jmethodID ffid_method(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *found)
{
    *found = (*env)->FindClass(env, cls);
    return *found ? (*env)->GetStaticMethodID(env, *found, name, sig) : NULL;
}

#endif

/*
 * nativewhisp: state shared by the library's C files.
 */
#ifndef WHISP_CORE_H
#define WHISP_CORE_H

#include <jni.h>

/* The host's package name, given by whisp.putpackagename. */
extern char whisp_package_name[256];

/* The folder of the images, given by imageWhisp.SetPath. */
extern char whisp_image_path[1024];

/* Set or get a field of a Java object by name; a missing field is left alone (NULL). */
void whisp_set_int(JNIEnv *env, jobject o, const char *name, int v);
void whisp_set_bool(JNIEnv *env, jobject o, const char *name, int v);
void whisp_set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v);
jobject whisp_get_obj(JNIEnv *env, jobject o, const char *name, const char *sig);

#endif

/*
 * nativewhisp: the natives of class whisp that the other parts of the library share.
 */
#include <jni.h>
#include <string.h>
#include "whisp_core.h"

char whisp_package_name[256] = "";

JNIEXPORT void JNICALL Java_com_zallator_whisplib_whisp_putpackagename(JNIEnv *env, jclass cls, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	strncpy(whisp_package_name, s, sizeof(whisp_package_name) - 1);
	(*env)->ReleaseStringUTFChars(env, name, s);
}

char whisp_image_path[1024] = "";

/* imageWhisp.SetPath: the folder that image file names are relative to. */
JNIEXPORT void JNICALL Java_com_zallator_whisplib_imageWhisp_SetPath(JNIEnv *env, jclass cls, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	strncpy(whisp_image_path, s, sizeof(whisp_image_path) - 1);
	(*env)->ReleaseStringUTFChars(env, path, s);
}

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

/* Field helpers of the natives: a field that the object lacks is left alone. */
static jfieldID whisp_field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	if (f == NULL)
		(*env)->ExceptionClear(env);
	return f;
}

void whisp_set_int(JNIEnv *env, jobject o, const char *name, int v)
{
	jfieldID f = whisp_field(env, o, name, "I");
	if (f)
		(*env)->SetIntField(env, o, f, v);
}

void whisp_set_bool(JNIEnv *env, jobject o, const char *name, int v)
{
	jfieldID f = whisp_field(env, o, name, "Z");
	if (f)
		(*env)->SetBooleanField(env, o, f, v ? JNI_TRUE : JNI_FALSE);
}

void whisp_set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
	jfieldID f = whisp_field(env, o, name, sig);
	if (f)
		(*env)->SetObjectField(env, o, f, v);
}

jobject whisp_get_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jfieldID f = whisp_field(env, o, name, sig);
	return f ? (*env)->GetObjectField(env, o, f) : NULL;
}

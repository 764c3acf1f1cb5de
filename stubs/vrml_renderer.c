/*
 * STAND-IN for the 3D renderer (VrmlRenderer natives). The real VRML/VRMX scene renderer is not
 * part of this project: this file only keeps the contract the Java side relies on, so that a
 * .vrml/.vrmx picture builds its VrmlView and its touches reach the page's action.
 *  - initWithFile returns 1 (drawing on) and keeps the view's parameters: textWin (input index),
 *    touchMode (action number), wheelMode (Param1), objectCursor (Param2).
 *  - create/changed/draw/destroy/onTouchPress draw nothing.
 *  - onTouchDrag with code 6 (single tap) or 7 (double tap) and touchMode != 0 calls
 *    VrmlRenderer.SendMessage("<X>,<Y>", textWin, touchMode, wheelMode, objectCursor): the text
 *    put in input textWin is the touched point; other codes (1,-1 pinch, 2 drag, 3 pan, 4 up)
 *    are only counted.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int vr_textWin, vr_touchMode, vr_wheelMode, vr_width, vr_height, vr_drags;
static char vr_cursor[256];

static void vr_copy(JNIEnv *env, jstring s, char *dst, size_t n)
{
	const char *c;
	dst[0] = 0;
	if (s == NULL) return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL) return;
	strncpy(dst, c, n - 1);
	dst[n - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_zallator_whisplib_VrmlRenderer_initWithFile(JNIEnv *env, jclass cls,
	jstring filename, jint width, jint height, jint textWin, jstring textFm, jint touchMode, jint wheelMode, jstring objectCursor)
{
	vr_width = width;
	vr_height = height;
	vr_textWin = textWin;
	vr_touchMode = touchMode;
	vr_wheelMode = wheelMode;
	vr_drags = 0;
	vr_copy(env, objectCursor, vr_cursor, sizeof vr_cursor);
	return 1;
}

JNIEXPORT void JNICALL Java_com_zallator_whisplib_VrmlRenderer_create(JNIEnv *env, jclass cls, jstring dirApp)
{
}

JNIEXPORT void JNICALL Java_com_zallator_whisplib_VrmlRenderer_changed(JNIEnv *env, jclass cls, jint width, jint height)
{
	vr_width = width;
	vr_height = height;
}

JNIEXPORT void JNICALL Java_com_zallator_whisplib_VrmlRenderer_draw(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_zallator_whisplib_VrmlRenderer_destroy(JNIEnv *env, jclass cls)
{
	vr_touchMode = 0;
}

JNIEXPORT void JNICALL Java_com_zallator_whisplib_VrmlRenderer_onTouchPress(JNIEnv *env, jclass cls, jfloat px, jfloat py)
{
}

JNIEXPORT void JNICALL Java_com_zallator_whisplib_VrmlRenderer_onTouchDrag(JNIEnv *env, jclass cls,
	jint action, jint X, jint Y, jint index, jboolean twoFingersOnly)
{
	char point[32];
	jmethodID send;
	jstring str, param2;

	vr_drags++;
	if ((action != 6 && action != 7) || vr_touchMode == 0) return;
	send = (*env)->GetStaticMethodID(env, cls, "SendMessage", "(Ljava/lang/String;IIILjava/lang/String;)V");
	if (send == NULL) return;
	snprintf(point, sizeof point, "%d,%d", (int)X, (int)Y);
	str = (*env)->NewStringUTF(env, point);
	param2 = (*env)->NewStringUTF(env, vr_cursor);
	(*env)->CallStaticVoidMethod(env, cls, send, str, vr_textWin, vr_touchMode, vr_wheelMode, param2);
	(*env)->DeleteLocalRef(env, str);
	(*env)->DeleteLocalRef(env, param2);
}

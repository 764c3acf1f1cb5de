/*
 * TCPsocket natives (TCPIP_MODE): BSD sockets.
 * Raw calls move the bytes as they are. Framed calls carry the length prefix
 * of their HTTP twins (TCPsocket.java):
 *   send (setdatatosendHttp): one digit k, then the length on k+2 digits
 *        ("1045" + 45 bytes; "20999" + 999 bytes);
 *   receive (getnextbloc): one digit d, then the length on d+3 digits
 *        ("10045" + 45 bytes; "200999" + 999 bytes).
 */
#include <jni.h>
#include <string.h>
#include "whisp_core.h"
#include <stdio.h>
#include <stdlib.h>
#include <errno.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/types.h>
#include <sys/socket.h>


static void set_exception(JNIEnv *env, jobject obj, const char *text)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, c, "exception", "Ljava/lang/String;");
	if (f != NULL)
		(*env)->SetObjectField(env, obj, f, (*env)->NewStringUTF(env, text));
}

/* sends all of buf; -1 on failure (no SIGPIPE when the peer has gone) */
static int send_all(int s, const char *buf, int lg)
{
	int done = 0;
	while (done < lg) {
		ssize_t n = send(s, buf + done, lg - done, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		done += n;
	}
	return lg;
}

/* reads exactly lg bytes; -1 when the peer closes or on error */
static int recv_all(int s, char *buf, int lg)
{
	int done = 0;
	while (done < lg) {
		ssize_t n = recv(s, buf + done, lg - done, 0);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		done += n;
	}
	return lg;
}

JNIEXPORT jint JNICALL Java_com_zallator_whisplib_TCPsocket_setactive(JNIEnv *env, jobject obj, jstring host, jint port)
{
	struct addrinfo hints, *res = NULL, *ai;
	char sport[16];
	int s = -1, rc;
	const char *h;

	whisp_set_int(env, obj, "connsocket", -1);
	if (host == NULL)
		return -1;
	h = (*env)->GetStringUTFChars(env, host, NULL);
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(sport, sizeof(sport), "%d", (int)port);
	rc = getaddrinfo(h, sport, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (rc != 0) {
		set_exception(env, obj, gai_strerror(rc));
		return -1;
	}
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (s == -1)
			continue;
		if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		rc = errno;
		close(s);
		s = -1;
		errno = rc;
	}
	if (s == -1)
		set_exception(env, obj, strerror(errno));
	freeaddrinfo(res);
	whisp_set_int(env, obj, "connsocket", s);
	return s;
}

JNIEXPORT jint JNICALL Java_com_zallator_whisplib_TCPsocket_setdatatosendRaw(JNIEnv *env, jobject obj, jint s, jbyteArray data, jint lg)
{
	jbyte *b;
	int ret;

	if (s == -1 || data == NULL || lg < 0 || lg > (*env)->GetArrayLength(env, data))
		return -1;
	b = (*env)->GetByteArrayElements(env, data, NULL);
	ret = send_all(s, (const char *)b, lg);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zallator_whisplib_TCPsocket_setdatatosend(JNIEnv *env, jobject obj, jint s, jbyteArray data, jint lg)
{
	char size[16] = "";
	char *msg;
	jbyte *b;
	int n, ret;

	if (s == -1 || data == NULL || lg < 0 || lg > (*env)->GetArrayLength(env, data))
		return -1;
	/* same prefix as setdatatosendHttp */
	if (lg < 999)
		snprintf(size, sizeof(size), "1%03d", (int)lg);
	else if (lg < 9999)
		snprintf(size, sizeof(size), "2%04d", (int)lg);
	else if (lg < 99999)
		snprintf(size, sizeof(size), "3%05d", (int)lg);
	else if (lg < 999999)
		snprintf(size, sizeof(size), "4%06d", (int)lg);
	else if (lg < 9999999)
		snprintf(size, sizeof(size), "5%07d", (int)lg);
	else if (lg < 99999999)
		snprintf(size, sizeof(size), "6%08d", (int)lg);
	n = strlen(size);
	msg = malloc(n + lg);
	if (msg == NULL)
		return -1;
	memcpy(msg, size, n);
	b = (*env)->GetByteArrayElements(env, data, NULL);
	memcpy(msg + n, b, lg);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	ret = send_all(s, msg, n + lg);
	free(msg);
	return ret == -1 ? -1 : lg;
}

JNIEXPORT jint JNICALL Java_com_zallator_whisplib_TCPsocket_getdatatoreceiveRaw(JNIEnv *env, jobject obj, jint s, jbyteArray newtext)
{
	jsize max;
	char *buf;
	ssize_t n;

	if (s == -1 || newtext == NULL)
		return -1;
	max = (*env)->GetArrayLength(env, newtext);
	buf = malloc(max > 0 ? max : 1);
	if (buf == NULL)
		return -1;
	do
		n = recv(s, buf, max, 0);
	while (n < 0 && errno == EINTR);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, newtext, 0, n, (jbyte *)buf);
	free(buf);
	return n < 0 ? -1 : (jint)n;
}

/*
 * One block: header as getnextbloc reads it, then the payload. Like
 * getdatareceiveHttp the payload lands in the field datareceived (grown to
 * fit, lg_datareceived its size); it is copied into newtext as far as it fits.
 * Returns the block length, -1 when the peer closed or the header is bad.
 */
JNIEXPORT jint JNICALL Java_com_zallator_whisplib_TCPsocket_getdatatoreceive(JNIEnv *env, jobject obj, jint s, jbyteArray newtext)
{
	char head[16];
	char *buf;
	int d, i, lg = 0;
	jclass c;
	jfieldID f;
	jbyteArray dr;

	if (s == -1)
		return -1;
	if (recv_all(s, head, 1) == -1)
		return -1;
	d = head[0] - '0';
	if (d < 0 || d > 9)
		return -1;
	if (recv_all(s, head, d + 3) == -1)
		return -1;
	for (i = 0; i < d + 3; i++) {
		if (head[i] < '0' || head[i] > '9' || lg > 99999999)
			return -1;
		lg = lg * 10 + (head[i] - '0');
	}
	buf = malloc(lg > 0 ? lg : 1);
	if (buf == NULL)
		return -1;
	if (recv_all(s, buf, lg) == -1) {
		free(buf);
		return -1;
	}
	c = (*env)->GetObjectClass(env, obj);
	f = (*env)->GetFieldID(env, c, "datareceived", "[B");
	dr = (jbyteArray)(*env)->GetObjectField(env, obj, f);
	if (dr == NULL || (*env)->GetArrayLength(env, dr) < lg) {
		dr = (*env)->NewByteArray(env, lg);
		if (dr == NULL) {
			free(buf);
			return -1;
		}
		(*env)->SetObjectField(env, obj, f, dr);
		whisp_set_int(env, obj, "lg_datareceived", lg);
	}
	(*env)->SetByteArrayRegion(env, dr, 0, lg, (jbyte *)buf);
	if (newtext != NULL) {
		jsize max = (*env)->GetArrayLength(env, newtext);
		(*env)->SetByteArrayRegion(env, newtext, 0, lg < max ? lg : max, (jbyte *)buf);
	}
	free(buf);
	return lg;
}

/* -1 is accepted and does nothing; the field connsocket goes back to -1 */
JNIEXPORT void JNICALL Java_com_zallator_whisplib_TCPsocket_killsocket(JNIEnv *env, jobject obj, jint s)
{
	jclass c;
	jfieldID f;

	if (s == -1)
		return;
	c = (*env)->GetObjectClass(env, obj);
	f = (*env)->GetFieldID(env, c, "connsocket", "I");
	if (f != NULL && (*env)->GetIntField(env, obj, f) == s)
		(*env)->SetIntField(env, obj, f, -1);
	shutdown(s, SHUT_RDWR);
	close(s);
}

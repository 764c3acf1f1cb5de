/*
 * Record readers of the page objects and the fragment merge (README: "Object record fields").
 *
 * CGObject part, read after the CElement part:  *X*Y*Width*Height*Visible*BkMode*Blink
 * CltObject part, read after the CGObject part: *FontName*FontSize*FontStyle*ForeColor*BkColor
 *                                               *LinkForeColor*SearchForeColor*SearchBackColor*Alpha
 * Each reader returns the record from the '*' that closes its last field, as
 * CElement.ReadParamCElement_old does. Numbers are decimal, an empty number is 0; colours are
 * RRRGGGBBB (as CltObject.AlphaToColor), an empty colour is 0 (unset); Alpha empty means no
 * alpha, a number 0..255 sets HasAlpha and the alpha byte of BkColor.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "whisp_core.h"

typedef struct {
    const jchar *s;
    jsize n;
    jsize pos; /* index of the '*' that opens the next field */
} recreader;

/* bounds of the next field; returns 0 when the record has no more '*' */
static int rec_next(recreader *r, jsize *b, jsize *e)
{
    jsize i;
    if (r->pos >= r->n || r->s[r->pos] != '*')
        return 0;
    *b = r->pos + 1;
    for (i = *b; i < r->n && r->s[i] != '*'; i++)
        ;
    *e = i;
    r->pos = i;
    return 1;
}

static int rec_int(recreader *r)
{
    jsize b, e, i;
    int v = 0, neg = 0;
    if (!rec_next(r, &b, &e))
        return 0;
    for (i = b; i < e; i++) {
        if (r->s[i] == '-' && i == b)
            neg = 1;
        else if (r->s[i] >= '0' && r->s[i] <= '9')
            v = v * 10 + (r->s[i] - '0');
    }
    return neg ? -v : v;
}

/* RRRGGGBBB -> Color.rgb(r,g,b); fewer than nine digits -> 0 */
static int rec_color(recreader *r)
{
    jsize b, e;
    int c[3], k, j;
    if (!rec_next(r, &b, &e) || e - b < 9)
        return 0;
    for (k = 0; k < 3; k++) {
        c[k] = 0;
        for (j = 0; j < 3; j++)
            c[k] = c[k] * 10 + (r->s[b + 3 * k + j] - '0');
    }
    return (int) (0xFF000000u | ((unsigned) (c[0] & 255) << 16) | ((unsigned) (c[1] & 255) << 8) | (unsigned) (c[2] & 255));
}



static jstring rest(JNIEnv *env, recreader *r)
{
    if (r->pos >= r->n)
        return (*env)->NewStringUTF(env, "");
    return (*env)->NewString(env, r->s + r->pos, r->n - r->pos);
}

JNIEXPORT jstring JNICALL
Java_com_zallator_whisplib_CGObject_ReadParamCGObject(JNIEnv *env, jobject self, jstring param)
{
    recreader r;
    jstring res;
    int x, y, w, h, blink;
    jmethodID m;
    if (param == NULL)
        return (*env)->NewStringUTF(env, "");
    r.n = (*env)->GetStringLength(env, param);
    r.s = (*env)->GetStringChars(env, param, NULL);
    r.pos = 0;
    x = rec_int(&r);
    y = rec_int(&r);
    w = rec_int(&r);
    h = rec_int(&r);
    whisp_set_int(env, self, "X", x);
    whisp_set_int(env, self, "Y", y);
    whisp_set_int(env, self, "Width", w);
    whisp_set_int(env, self, "Height", h);
    whisp_set_bool(env, self, "Visible", rec_int(&r) != 0);
    whisp_set_int(env, self, "BkMode", rec_int(&r));
    blink = rec_int(&r);
    whisp_set_int(env, self, "BlinkMode", blink);
    whisp_set_bool(env, self, "Blink", blink != 0);
    res = rest(env, &r);
    (*env)->ReleaseStringChars(env, param, r.s);
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "ResizeBounds", "(IIII)V");
    if (m)
        (*env)->CallVoidMethod(env, self, m, x, y, w, h);
    else
        (*env)->ExceptionClear(env);
    return res;
}

JNIEXPORT jstring JNICALL
Java_com_zallator_whisplib_CltObject_ReadParamCltObject(JNIEnv *env, jobject self, jstring param)
{
    recreader r;
    jstring res, name;
    jsize b, e;
    jfieldID f;
    int bk;
    if (param == NULL)
        return (*env)->NewStringUTF(env, "");
    r.n = (*env)->GetStringLength(env, param);
    r.s = (*env)->GetStringChars(env, param, NULL);
    r.pos = 0;
    if (rec_next(&r, &b, &e))
        name = (*env)->NewString(env, r.s + b, e - b);
    else
        name = (*env)->NewStringUTF(env, "");
    f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "FontName", "Ljava/lang/String;");
    if (f)
        (*env)->SetObjectField(env, self, f, name);
    else
        (*env)->ExceptionClear(env);
    whisp_set_int(env, self, "FontSize", rec_int(&r));
    whisp_set_int(env, self, "FontStyle", rec_int(&r));
    whisp_set_int(env, self, "ForeColor", rec_color(&r));
    bk = rec_color(&r);
    whisp_set_int(env, self, "LinkForeColor", rec_color(&r));
    whisp_set_int(env, self, "SearchForeColor", rec_color(&r));
    whisp_set_int(env, self, "SearchBackColor", rec_color(&r));
    if (rec_next(&r, &b, &e) && e > b) {
        int a = 0;
        jsize i;
        for (i = b; i < e; i++)
            if (r.s[i] >= '0' && r.s[i] <= '9')
                a = a * 10 + (r.s[i] - '0');
        bk = (int) (((unsigned) (a & 255) << 24) | ((unsigned) bk & 0xFFFFFFu));
        whisp_set_bool(env, self, "HasAlpha", 1);
    } else
        whisp_set_bool(env, self, "HasAlpha", 0);
    whisp_set_int(env, self, "BkColor", bk);
    res = rest(env, &r);
    (*env)->ReleaseStringChars(env, param, r.s);
    return res;
}

/*
 * Merges a fragment into an object's content: both are split on '*', a non-empty field of the
 * fragment replaces the field at the same place, an empty one keeps the old field; the longer
 * list decides the count.
 */
/* start of each '*'-separated field of s (n+1 entries, the last one is n+1) */
static jsize *fields(const jchar *s, jsize n, jsize *count)
{
    jsize i, c = 1, k = 0;
    jsize *f;
    for (i = 0; i < n; i++)
        if (s[i] == '*')
            c++;
    f = malloc(sizeof(jsize) * (size_t) (c + 1));
    f[k++] = 0;
    for (i = 0; i < n; i++)
        if (s[i] == '*')
            f[k++] = i + 1;
    f[k] = n + 1;
    *count = c;
    return f;
}

JNIEXPORT jstring JNICALL
Java_com_zallator_whisplib_whisp_mergeObject(JNIEnv *env, jclass cls, jstring oldc, jstring newc)
{
    const jchar *o, *n;
    jsize on, nn, oc, nc, i, len = 0;
    jsize *of, *nf;
    jchar *out;
    jstring res;
    (void) cls;
    if (newc == NULL)
        return oldc;
    if (oldc == NULL)
        return newc;
    on = (*env)->GetStringLength(env, oldc);
    nn = (*env)->GetStringLength(env, newc);
    o = (*env)->GetStringChars(env, oldc, NULL);
    n = (*env)->GetStringChars(env, newc, NULL);
    of = fields(o, on, &oc);
    nf = fields(n, nn, &nc);
    out = malloc(sizeof(jchar) * (size_t) (on + nn + 1));
    for (i = 0; i < oc || i < nc; i++) {
        jsize nl = i < nc ? nf[i + 1] - 1 - nf[i] : 0;
        jsize ol = i < oc ? of[i + 1] - 1 - of[i] : 0;
        if (i > 0)
            out[len++] = '*';
        if (nl > 0) {
            memcpy(out + len, n + nf[i], sizeof(jchar) * (size_t) nl);
            len += nl;
        } else if (ol > 0) {
            memcpy(out + len, o + of[i], sizeof(jchar) * (size_t) ol);
            len += ol;
        }
    }
    res = (*env)->NewString(env, out, len);
    free(out);
    free(of);
    free(nf);
    (*env)->ReleaseStringChars(env, oldc, o);
    (*env)->ReleaseStringChars(env, newc, n);
    return res;
}

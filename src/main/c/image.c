/*
 * imageWhisp natives (README: "Pictures and image maps").
 * Pictures are standard image files (PNG, JPEG, GIF, BMP, WebP) in the folder given to SetPath
 * (whisp_core.c),
 * decoded by the platform (android.graphics.BitmapFactory). An image map is described by an XML
 * file named after the picture plus ".xml" ("plan.png" -> "plan.png.xml"):
 *   <ImageMap Mask="plan_mask.png">
 *     <Zone Index="a" Bizdesc="text" BackColor="RRRGGGBBB" ForeColor="RRRGGGBBB" Behavior="0"
 *           Rect="left,top,right,bottom" Viewcontext="left,top,right,bottom"/>
 *   </ImageMap>
 * Behavior 0 = zone, 1 = view context; Mask (optional) is a picture whose pixel colour equals the
 * BackColor of the zone under it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "whisp_core.h"




static void full_name(JNIEnv *env, jstring name, char *out, size_t size)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    if (n[0] == '/')
        snprintf(out, size, "%s", n);
    else
        snprintf(out, size, "%s%s", whisp_image_path, n);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

/* the picture at path decoded by BitmapFactory.decodeByteArray, NULL when the file is missing or
 * not a picture (the bytes are read here: decodeFile's stream close fails under Robolectric) */
static jobject decode(JNIEnv *env, const char *path)
{
    jclass bf;
    jmethodID m;
    jbyteArray data;
    jobject bmp;
    FILE *f = fopen(path, "rb");
    long size;
    char *buf;
    if (f == NULL)
        return NULL;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    buf = size > 0 && size < 0x40000000L ? malloc((size_t) size) : NULL;
    if (buf)
        size = (long) fread(buf, 1, (size_t) size, f);
    fclose(f);
    if (buf == NULL || size <= 0) {
        free(buf);
        return NULL;
    }
    bf = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    if (bf == NULL) {
        free(buf);
        return NULL;
    }
    m = (*env)->GetStaticMethodID(env, bf, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
    data = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, data, 0, (jsize) size, (const jbyte *) buf);
    free(buf);
    bmp = (*env)->CallStaticObjectMethod(env, bf, m, data, 0, (jint) size);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        bmp = NULL;
    }
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, bf);
    return bmp;
}

static int call_int(JNIEnv *env, jobject o, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, "()I");
    (*env)->DeleteLocalRef(env, c);
    return (*env)->CallIntMethod(env, o, m);
}

/* value of attribute name="..." inside [b, e), into out; 0 when absent */
static int attr(const char *b, const char *e, const char *name, char *out, size_t size)
{
    size_t nl = strlen(name);
    const char *p;
    for (p = b; p + nl + 2 < e; p++) {
        if ((p == b || p[-1] == ' ' || p[-1] == '\t' || p[-1] == '\n' || p[-1] == '\r')
                && strncmp(p, name, nl) == 0 && p[nl] == '=' && p[nl + 1] == '"') {
            const char *v = p + nl + 2, *ve = v;
            size_t l;
            while (ve < e && *ve != '"')
                ve++;
            l = (size_t) (ve - v) < size - 1 ? (size_t) (ve - v) : size - 1;
            memcpy(out, v, l);
            out[l] = 0;
            return 1;
        }
    }
    out[0] = 0;
    return 0;
}

static int rgb9(const char *s)
{
    int c[3] = {0, 0, 0}, i, j;
    if (strlen(s) < 9)
        return 0;
    for (i = 0; i < 3; i++)
        for (j = 0; j < 3; j++)
            c[i] = c[i] * 10 + (s[3 * i + j] - '0');
    return (int) (0xFF000000u | ((unsigned) (c[0] & 255) << 16) | ((unsigned) (c[1] & 255) << 8) | (unsigned) (c[2] & 255));
}

static void set_rect(JNIEnv *env, jobject comp, const char *field, const char *val)
{
    jobject r = whisp_get_obj(env, comp, field, "Lcom/zallator/whisplib/CRect;");
    int v[4] = {0, 0, 0, 0};
    if (r == NULL)
        return;
    sscanf(val, "%d,%d,%d,%d", &v[0], &v[1], &v[2], &v[3]);
    whisp_set_int(env, r, "left", v[0]);
    whisp_set_int(env, r, "top", v[1]);
    whisp_set_int(env, r, "right", v[2]);
    whisp_set_int(env, r, "bottom", v[3]);
    (*env)->DeleteLocalRef(env, r);
}

static void set_str(JNIEnv *env, jobject o, const char *field, const char *val)
{
    jstring s = (*env)->NewStringUTF(env, val);
    whisp_set_obj(env, o, field, "Ljava/lang/String;", s);
    (*env)->DeleteLocalRef(env, s);
}


/* reads the image map of the picture at path, if there is one */
static void load_map(JNIEnv *env, jobject self, const char *path)
{
    char name[4300], val[1024];
    FILE *f;
    long size;
    char *xml, *p, *root;
    int n = 0, i;
    jclass c;
    jmethodID m;
    jobjectArray tab;
    snprintf(name, sizeof(name), "%s.xml", path);
    f = fopen(name, "rb");
    if (f == NULL)
        return;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    xml = size >= 0 && size < 0x1000000L ? malloc((size_t) size + 1) : NULL;
    if (xml)
        size = (long) fread(xml, 1, (size_t) size, f);
    fclose(f);
    if (xml == NULL)
        return;
    xml[size] = 0;
    set_str(env, self, "xmlCompagnon", xml);
    for (p = strstr(xml, "<Zone"); p; p = strstr(p + 5, "<Zone"))
        n++;
    whisp_set_int(env, self, "nbEntries", n);
    root = strstr(xml, "<ImageMap");
    if (root && attr(root, strchr(root, '>') ? strchr(root, '>') : root + strlen(root), "Mask", val, sizeof(val))) {
        char mpath[4200];
        jobject mask;
        const char *slash = strrchr(path, '/');
        snprintf(mpath, sizeof(mpath), "%.*s%s", slash ? (int) (slash - path + 1) : 0, path, val);
        mask = decode(env, mpath);
        if (mask) {
            whisp_set_obj(env, self, "datamask", "Landroid/graphics/Bitmap;", mask);
            whisp_set_bool(env, self, "hasMask", 1);
            (*env)->DeleteLocalRef(env, mask);
        }
    }
    if (n > 0) {
        c = (*env)->GetObjectClass(env, self);
        m = (*env)->GetMethodID(env, c, "createTabCompagnon", "()[Lcom/zallator/whisplib/compagnon;");
        (*env)->DeleteLocalRef(env, c);
        tab = m ? (jobjectArray) (*env)->CallObjectMethod(env, self, m) : NULL;
        for (i = 0, p = strstr(xml, "<Zone"); tab && p && i < n; i++, p = strstr(p + 5, "<Zone")) {
            char *e = strchr(p, '>');
            jobject comp = (*env)->GetObjectArrayElement(env, tab, i);
            if (e == NULL)
                e = p + strlen(p);
            attr(p, e, "Index", val, sizeof(val));
            set_str(env, comp, "Index", val);
            attr(p, e, "Bizdesc", val, sizeof(val));
            set_str(env, comp, "Bizdesc", val);
            attr(p, e, "BackColor", val, sizeof(val));
            whisp_set_int(env, comp, "BackColor", rgb9(val));
            attr(p, e, "ForeColor", val, sizeof(val));
            whisp_set_int(env, comp, "ForeColor", rgb9(val));
            attr(p, e, "Behavior", val, sizeof(val));
            whisp_set_int(env, comp, "Behavior", atoi(val));
            attr(p, e, "Rect", val, sizeof(val));
            set_rect(env, comp, "mask", val);
            attr(p, e, "Viewcontext", val, sizeof(val));
            set_rect(env, comp, "Viewcontext", val);
            (*env)->DeleteLocalRef(env, comp);
        }
        if (tab)
            (*env)->DeleteLocalRef(env, tab);
    }
    free(xml);
}

/* 1 when the picture is decoded into databyte, Width, Height (and its image map); -1 otherwise */
JNIEXPORT jint JNICALL
Java_com_zallator_whisplib_imageWhisp_load__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring name)
{
    char path[4200];
    jobject bmp;
    if (name == NULL)
        return -1;
    full_name(env, name, path, sizeof(path));
    bmp = decode(env, path);
    if (bmp == NULL) {
        whisp_set_int(env, self, "errorType", 1);
        return -1;
    }
    whisp_set_obj(env, self, "databyte", "Landroid/graphics/Bitmap;", bmp);
    whisp_set_int(env, self, "Width", call_int(env, bmp, "getWidth"));
    whisp_set_int(env, self, "Height", call_int(env, bmp, "getHeight"));
    whisp_set_int(env, self, "errorType", 0);
    (*env)->DeleteLocalRef(env, bmp);
    load_map(env, self, path);
    return 1;
}

/* writes the file's bytes under the path; 1 ok, -1 on failure */
JNIEXPORT jint JNICALL
Java_com_zallator_whisplib_imageWhisp_save(JNIEnv *env, jobject self, jstring name, jbyteArray data, jint len)
{
    char path[4200];
    FILE *f;
    jbyte *b;
    size_t w;
    (void) self;
    if (name == NULL || data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data))
        return -1;
    full_name(env, name, path, sizeof(path));
    f = fopen(path, "wb");
    if (f == NULL)
        return -1;
    b = (*env)->GetByteArrayElements(env, data, NULL);
    w = fwrite(b, 1, (size_t) len, f);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    if (fclose(f) != 0 || w != (size_t) len)
        return -1;
    return 1;
}

/* maskselection = the pixels of datamask whose colour is zone_color, painted paint_color; the rest transparent */
JNIEXPORT void JNICALL
Java_com_zallator_whisplib_imageWhisp_getselectionmask(JNIEnv *env, jobject self, jint zone_color, jint paint_color)
{
    jobject mask = whisp_get_obj(env, self, "datamask", "Landroid/graphics/Bitmap;");
    jclass bc, cc;
    jmethodID gp, cb;
    jfieldID argb;
    jintArray px;
    jint *p;
    jobject conf, sel;
    int w, h, i;
    if (mask == NULL)
        return;
    w = call_int(env, mask, "getWidth");
    h = call_int(env, mask, "getHeight");
    bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (bc == NULL || cc == NULL || w <= 0 || h <= 0)
        return;
    gp = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
    cb = (*env)->GetStaticMethodID(env, bc, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    argb = (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    px = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, mask, gp, px, 0, w, 0, 0, w, h);
    p = (*env)->GetIntArrayElements(env, px, NULL);
    for (i = 0; i < w * h; i++)
        p[i] = ((p[i] & 0xFFFFFF) == (zone_color & 0xFFFFFF)) ? paint_color : 0;
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    conf = (*env)->GetStaticObjectField(env, cc, argb);
    sel = (*env)->CallStaticObjectMethod(env, bc, cb, px, w, h, conf);
    whisp_set_obj(env, self, "maskselection", "Landroid/graphics/Bitmap;", sel);
}

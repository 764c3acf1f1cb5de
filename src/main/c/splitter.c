/*
 * Text splitter of CLabel and WhispClient.splitter (README: "Label text markup and wrapping").
 *
 * initSplitter(left, top, width, paint, linkPaint, fontPx, linePitch, alignOrLines, style, text, len)
 *   alignOrLines >= 0: horizontal alignment as CLabel.AlignHoriz (0 centre, 1 right, 2 left);
 *   alignOrLines < 0: left aligned, at most -alignOrLines lines (WhispClient.splitter).
 *   style is not used: the paints carry the typeface. The wrapped tokens are kept for the
 *   thread until getTextViewAndStatus (any page number) returns them.
 * Markup: \-\TAG\-\arg\-\...\-\ (Tab_Tags.TAGSEPARATOR), escapes \P ':', \S '*', \C ','; '\n'
 * breaks the line.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "whisp_core.h"

#define MAXARGS 6

typedef struct {
    int pres;      /* CLabel.PRESENTATION_* */
    int nargs;
    jsize arg[MAXARGS][2]; /* spans in buf */
    jsize b, e;    /* text span in buf */
    int link;      /* 1-based link number, 0 none */
    jobject desc;  /* DescAction / DescEmphasis / DescImage shared by its tokens */
} seg_t;

typedef struct {
    int seg, line, x, w, truncated;
    jsize b, e;
} tok_t;

typedef struct {
    int y, h, w, first;
} line_t;

static const struct {
    const char *name;
    int nargs, pres;
} tags[] = {
    {"LINK", 4, 2}, {"FINDLINK", 4, 3}, {"FIND", 1, 1}, {"EMPH", 3, 5},
    {"ICON", 3, 6}, {"ICONLINK", 6, 6},
};

static __thread jobject kept_tokens;

typedef struct {
    JNIEnv *env;
    jmethodID measure;
    jobject paint, lpaint;
    jchar *buf;
    jsize nbuf;
    seg_t *segs;
    int nsegs, csegs;
    tok_t *toks;
    int ntoks, ctoks;
    line_t *lines;
    int nlines, clines;
    int width, pitch, maxlines, stop, truncated;
    int linex;
} layout_t;

static int is_sep(const jchar *s, jsize n, jsize i)
{
    return i + 2 < n && s[i] == '\\' && s[i + 1] == '-' && s[i + 2] == '\\';
}

static jsize find_sep(const jchar *s, jsize n, jsize from)
{
    jsize i;
    for (i = from; i + 2 < n; i++)
        if (is_sep(s, n, i))
            return i;
    return -1;
}

/* appends raw[b..e) to buf, decoding \P \S \C */
static void append_decoded(layout_t *L, const jchar *raw, jsize b, jsize e)
{
    jsize i;
    for (i = b; i < e; i++) {
        jchar c = raw[i];
        if (c == '\\' && i + 1 < e) {
            jchar d = raw[i + 1];
            if (d == 'P' || d == 'S' || d == 'C') {
                c = d == 'P' ? ':' : d == 'S' ? '*' : ',';
                i++;
            }
        }
        L->buf[L->nbuf++] = c;
    }
}

static seg_t *new_seg(layout_t *L, int pres)
{
    seg_t *s;
    if (L->nsegs == L->csegs) {
        L->csegs = L->csegs * 2 + 8;
        L->segs = realloc(L->segs, sizeof(seg_t) * (size_t) L->csegs);
    }
    s = &L->segs[L->nsegs++];
    memset(s, 0, sizeof(*s));
    s->pres = pres;
    s->b = s->e = L->nbuf;
    return s;
}

static void parse(layout_t *L, const jchar *raw, jsize n)
{
    jsize i = 0, plain = 0;
    seg_t *s;
    int links = 0;
    while (i < n) {
        jsize nameend, p;
        int t, k;
        if (!is_sep(raw, n, i)) {
            i++;
            continue;
        }
        nameend = find_sep(raw, n, i + 3);
        for (t = 0; nameend > 0 && t < (int) (sizeof(tags) / sizeof(tags[0])); t++) {
            jsize len = (jsize) strlen(tags[t].name);
            if (nameend - (i + 3) != len)
                continue;
            for (k = 0; k < len && raw[i + 3 + k] == (jchar) tags[t].name[k]; k++)
                ;
            if (k == len)
                break;
        }
        if (nameend < 0 || t == (int) (sizeof(tags) / sizeof(tags[0]))) {
            i += 3; /* not a tag: the separator stays as text */
            continue;
        }
        /* all the arguments must be closed by a separator */
        p = nameend + 3;
        for (k = 0; k < tags[t].nargs && p >= 0; k++) {
            p = find_sep(raw, n, p);
            if (p >= 0)
                p += 3;
        }
        if (p < 0) {
            i += 3;
            continue;
        }
        if (i > plain) {
            s = new_seg(L, 0);
            append_decoded(L, raw, plain, i);
            s->e = L->nbuf;
        }
        s = new_seg(L, tags[t].pres);
        s->nargs = tags[t].nargs;
        p = nameend + 3;
        for (k = 0; k < tags[t].nargs; k++) {
            jsize q = find_sep(raw, n, p);
            s->arg[k][0] = L->nbuf;
            append_decoded(L, raw, p, q);
            s->arg[k][1] = L->nbuf;
            p = q + 3;
        }
        if (s->pres != 6) {
            s->b = s->arg[s->nargs - 1][0];
            s->e = s->arg[s->nargs - 1][1];
        }
        if (s->pres == 2 || s->pres == 3 || s->nargs == 6)
            s->link = ++links;
        i = plain = p;
    }
    if (n > plain) {
        s = new_seg(L, 0);
        append_decoded(L, raw, plain, n);
        s->e = L->nbuf;
    }
}

static int arg_int(layout_t *L, seg_t *s, int k)
{
    int v = 0, neg = 0;
    jsize i;
    for (i = s->arg[k][0]; i < s->arg[k][1]; i++) {
        if (L->buf[i] == '-' && i == s->arg[k][0])
            neg = 1;
        else if (L->buf[i] >= '0' && L->buf[i] <= '9')
            v = v * 10 + (L->buf[i] - '0');
    }
    return neg ? -v : v;
}

static int measure(layout_t *L, jobject paint, jsize b, jsize e)
{
    JNIEnv *env = L->env;
    jstring str;
    float f;
    if (e <= b)
        return 0;
    str = (*env)->NewString(env, L->buf + b, e - b);
    f = (*env)->CallFloatMethod(env, paint, L->measure, str);
    (*env)->DeleteLocalRef(env, str);
    return (int) f + ((float) (int) f < f); /* rounded up */
}

static void start_line(layout_t *L)
{
    line_t *ln;
    if (L->nlines == L->clines) {
        L->clines = L->clines * 2 + 8;
        L->lines = realloc(L->lines, sizeof(line_t) * (size_t) L->clines);
    }
    ln = &L->lines[L->nlines];
    ln->y = L->nlines ? L->lines[L->nlines - 1].y + L->lines[L->nlines - 1].h : 0;
    ln->h = L->pitch;
    ln->w = 0;
    ln->first = L->ntoks;
    L->nlines++;
    L->linex = 0;
}

/* closes the current line; sets stop when the line limit is reached */
static void new_line(layout_t *L)
{
    L->lines[L->nlines - 1].w = L->linex;
    if (L->maxlines > 0 && L->nlines >= L->maxlines) {
        L->stop = 1;
        L->truncated = 1;
        return;
    }
    start_line(L);
}

static int line_empty(layout_t *L)
{
    return L->lines[L->nlines - 1].first == L->ntoks;
}

static tok_t *add_tok(layout_t *L, int seg, jsize b, jsize e, int w)
{
    tok_t *t;
    if (L->ntoks == L->ctoks) {
        L->ctoks = L->ctoks * 2 + 16;
        L->toks = realloc(L->toks, sizeof(tok_t) * (size_t) L->ctoks);
    }
    t = &L->toks[L->ntoks++];
    t->seg = seg;
    t->line = L->nlines - 1;
    t->x = L->linex;
    t->w = w;
    t->b = b;
    t->e = e;
    t->truncated = 0;
    L->linex += w;
    return t;
}

static int is_space(jchar c)
{
    return c == ' ' || c == '\t';
}

/* typeface style that CLabel gives an emphasis style (Typeface.NORMAL..BOLD_ITALIC), -1 none */
static int emphasis_face(int style)
{
    static const int face[10] = {-1, 0, 1, 2, 3, 0, 0, 1, 3, 2};
    style &= 0xf;
    return style <= 9 ? face[style] : -1;
}

/* sets the paint's typeface (null allowed); returns the former one */
static jobject set_face(JNIEnv *env, jobject paint, jobject tf)
{
    jclass pc = (*env)->GetObjectClass(env, paint);
    jmethodID get = (*env)->GetMethodID(env, pc, "getTypeface", "()Landroid/graphics/Typeface;");
    jmethodID set = (*env)->GetMethodID(env, pc, "setTypeface", "(Landroid/graphics/Typeface;)Landroid/graphics/Typeface;");
    jobject old = (*env)->CallObjectMethod(env, paint, get);
    jobject r = (*env)->CallObjectMethod(env, paint, set, tf);
    if (r)
        (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, pc);
    return old;
}

/* Typeface.defaultFromStyle(face) */
static jobject default_face(JNIEnv *env, int face)
{
    jclass tc = (*env)->FindClass(env, "android/graphics/Typeface");
    jmethodID def = (*env)->GetStaticMethodID(env, tc, "defaultFromStyle", "(I)Landroid/graphics/Typeface;");
    jobject tf = (*env)->CallStaticObjectMethod(env, tc, def, face);
    (*env)->DeleteLocalRef(env, tc);
    return tf;
}

static void wrap_text(layout_t *L, int si)
{
    seg_t *s = &L->segs[si];
    jobject paint = (s->pres == 2 || s->pres == 3) ? L->lpaint : L->paint;
    jsize p = s->b, e = s->e;
    int open = -1; /* token of this segment being extended on the current line */
    int face = s->pres == 5 ? emphasis_face(arg_int(L, s, 0)) : -1;
    jobject oldface = face >= 0 ? set_face(L->env, paint, default_face(L->env, face)) : NULL;
    while (p < e && !L->stop) {
        jsize q, r, from;
        int w;
        if (L->buf[p] == '\n') {
            new_line(L);
            open = -1;
            p++;
            continue;
        }
        if (L->buf[p] == '\r') {
            p++;
            continue;
        }
        for (q = p; q < e && is_space(L->buf[q]); q++)
            ;
        for (r = q; r < e && !is_space(L->buf[r]) && L->buf[r] != '\n' && L->buf[r] != '\r'; r++)
            ;
        if (r == q && q < e) { /* spaces before a line break are dropped */
            p = q;
            continue;
        }
        if (open < 0 && line_empty(L))
            p = q; /* no leading spaces on a line */
        from = open >= 0 ? L->toks[open].b : p;
        w = measure(L, paint, from, r);
        if ((open >= 0 ? L->toks[open].x : L->linex) + w <= L->width) {
            if (open >= 0) {
                L->toks[open].e = r;
                L->toks[open].w = w;
                L->linex = L->toks[open].x + w;
            } else if (r > p)
                open = (int) (add_tok(L, si, p, r, w) - L->toks);
            p = r;
        } else if (r == q) {
            p = r; /* trailing spaces that do not fit */
        } else if (open < 0 && line_empty(L)) {
            /* a word wider than the line is cut */
            jsize k = q + 1;
            while (k < r && measure(L, paint, q, k + 1) <= L->width)
                k++;
            add_tok(L, si, q, k, measure(L, paint, q, k))->truncated = 1;
            L->truncated = 1;
            new_line(L);
            p = k;
        } else {
            new_line(L);
            open = -1;
        }
    }
    if (face >= 0)
        (*L->env)->DeleteLocalRef(L->env, set_face(L->env, paint, oldface)); /* the paint's own typeface back */
}

static void wrap_icon(layout_t *L, int si)
{
    seg_t *s = &L->segs[si];
    int w = arg_int(L, s, 1), h = arg_int(L, s, 2);
    if (!line_empty(L) && L->linex + w > L->width)
        new_line(L);
    if (L->stop)
        return;
    add_tok(L, si, s->arg[0][0], s->arg[0][0], w);
    if (h > L->lines[L->nlines - 1].h)
        L->lines[L->nlines - 1].h = h;
}




static jobject new_obj(JNIEnv *env, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m;
    jobject o;
    if (c == NULL)
        return NULL;
    m = (*env)->GetMethodID(env, c, "<init>", "()V");
    if (m == NULL)
        return NULL;
    o = (*env)->NewObject(env, c, m);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jstring span(layout_t *L, jsize b, jsize e)
{
    return (*L->env)->NewString(L->env, L->buf + b, e > b ? e - b : 0);
}

static void set_s(layout_t *L, jobject o, const char *n, jsize b, jsize e)
{
    jstring s = span(L, b, e);
    whisp_set_obj(L->env, o, n, "Ljava/lang/String;", s);
    (*L->env)->DeleteLocalRef(L->env, s);
}

/* DescAction from the action arguments starting at k */
static jobject new_action(layout_t *L, seg_t *s, int k, jsize lb, jsize le)
{
    jobject a = new_obj(L->env, "com/zallator/whisplib/DescAction");
    if (a == NULL)
        return NULL;
    whisp_set_int(L->env, a, "actionNum", arg_int(L, s, k));
    whisp_set_int(L->env, a, "Param1", arg_int(L, s, k + 1));
    set_s(L, a, "Param2", s->arg[k + 2][0], s->arg[k + 2][1]);
    set_s(L, a, "LabelLink", lb, le);
    return a;
}

static int color9(layout_t *L, seg_t *s, int k)
{
    int c[3] = {0, 0, 0}, i, j;
    if (s->arg[k][1] - s->arg[k][0] < 9)
        return 0;
    for (i = 0; i < 3; i++)
        for (j = 0; j < 3; j++)
            c[i] = c[i] * 10 + (L->buf[s->arg[k][0] + 3 * i + j] - '0');
    return (int) (0xFF000000u | ((unsigned) (c[0] & 255) << 16) | ((unsigned) (c[1] & 255) << 8) | (unsigned) (c[2] & 255));
}

static int make_descs(layout_t *L)
{
    JNIEnv *env = L->env;
    int i;
    for (i = 0; i < L->nsegs; i++) {
        seg_t *s = &L->segs[i];
        jobject d = NULL;
        if (s->pres == 2 || s->pres == 3)
            d = new_action(L, s, 0, s->b, s->e);
        else if (s->pres == 6) {
            d = new_obj(env, "com/zallator/whisplib/DescImage");
            if (d) {
                set_s(L, d, "filename", s->arg[0][0], s->arg[0][1]);
                whisp_set_int(env, d, "width", arg_int(L, s, 1));
                whisp_set_int(env, d, "height", arg_int(L, s, 2));
            }
        } else if (s->pres == 5) {
            d = new_obj(env, "com/zallator/whisplib/DescEmphasis");
            if (d) {
                whisp_set_int(env, d, "style", arg_int(L, s, 0));
                whisp_set_int(env, d, "forecolor", color9(L, s, 1));
            }
        } else
            continue;
        if (d == NULL)
            return 0;
        s->desc = d;
    }
    return 1;
}

static jobjectArray make_tokens(layout_t *L, int left, int top, int align)
{
    JNIEnv *env = L->env;
    jclass tc = (*env)->FindClass(env, "com/zallator/whisplib/TokenShortText");
    jclass rc = (*env)->FindClass(env, "com/zallator/whisplib/CRect");
    jmethodID tinit, rinit;
    jobjectArray arr;
    int i;
    if (tc == NULL || rc == NULL)
        return NULL;
    tinit = (*env)->GetMethodID(env, tc, "<init>", "()V");
    rinit = (*env)->GetMethodID(env, rc, "<init>", "(IIII)V");
    if (tinit == NULL || rinit == NULL)
        return NULL;
    arr = (*env)->NewObjectArray(env, L->ntoks, tc, NULL);
    for (i = 0; arr && i < L->ntoks; i++) {
        tok_t *t = &L->toks[i];
        seg_t *s = &L->segs[t->seg];
        line_t *ln = &L->lines[t->line];
        int off = 0, x;
        jobject o, r;
        if (align == 0)
            off = (L->width - ln->w) / 2;
        else if (align == 1)
            off = L->width - ln->w;
        if (off < 0)
            off = 0;
        x = left + off + t->x;
        o = (*env)->NewObject(env, tc, tinit);
        r = (*env)->NewObject(env, rc, rinit, x, top + ln->y, x + t->w, top + ln->y + ln->h);
        if (o == NULL || r == NULL)
            return NULL;
        if (s->pres == 6)
            set_s(L, o, "text", 0, 0);
        else
            set_s(L, o, "text", t->b, t->e);
        whisp_set_int(env, o, "Width", t->w);
        whisp_set_int(env, o, "lg", s->pres == 6 ? 0 : (int) (t->e - t->b));
        whisp_set_obj(env, o, "rect", "Lcom/zallator/whisplib/CRect;", r);
        whisp_set_bool(env, o, "truncated", t->truncated);
        whisp_set_int(env, o, "Start", (int) t->b);
        whisp_set_int(env, o, "Presentation", s->pres);
        whisp_set_bool(env, o, "NewLine", ln->first == i);
        whisp_set_int(env, o, "Line", t->line);
        whisp_set_int(env, o, "OffsetLine", off + t->x);
        whisp_set_int(env, o, "idAction", s->link);
        if (s->pres == 2 || s->pres == 3)
            whisp_set_obj(env, o, "action", "Lcom/zallator/whisplib/DescAction;", s->desc);
        else if (s->pres == 5)
            whisp_set_obj(env, o, "emphasis", "Lcom/zallator/whisplib/DescEmphasis;", s->desc);
        else if (s->pres == 6) {
            whisp_set_obj(env, o, "image", "Lcom/zallator/whisplib/DescImage;", s->desc);
            if (s->nargs == 6) {
                jobject a = new_action(L, s, 3, s->arg[0][0], s->arg[0][1]);
                whisp_set_obj(env, o, "action", "Lcom/zallator/whisplib/DescAction;", a);
                (*env)->DeleteLocalRef(env, a);
            }
        }
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, r);
    }
    return arr;
}

static void set_status(layout_t *L, jobject self)
{
    JNIEnv *env = L->env;
    jobject st = new_obj(env, "com/zallator/whisplib/TokenViewStatus");
    int i, height = 0, width = 0, maxtok = 0, actions = 0, emph = 0, lastlink = 0;
    for (i = 0; i < L->nlines; i++) {
        height += L->lines[i].h;
        if (L->lines[i].w > width)
            width = L->lines[i].w;
    }
    for (i = 0; i < L->ntoks; i++) {
        seg_t *s = &L->segs[L->toks[i].seg];
        if (L->toks[i].w > maxtok)
            maxtok = L->toks[i].w;
        if (s->link && s->link != lastlink) {
            actions++;
            lastlink = s->link;
        }
        if (s->pres == 5)
            emph++;
    }
    if (st) {
        whisp_set_bool(env, st, "truncated", L->truncated);
        whisp_set_int(env, st, "nbViews", L->ntoks);
        whisp_set_int(env, st, "nbLines", L->nlines);
        whisp_set_int(env, st, "nbActions", actions);
        whisp_set_int(env, st, "nbEmphasis", emph);
        whisp_set_int(env, st, "maxWidthToken", maxtok);
        whisp_set_int(env, st, "totalWidth", width);
        whisp_set_int(env, st, "totalHeight", height);
        whisp_set_int(env, st, "errorType", 0);
        whisp_set_obj(env, self, "status", "Lcom/zallator/whisplib/TokenViewStatus;", st);
    }
    whisp_set_int(env, self, "maxWidthToken", maxtok);
    whisp_set_int(env, self, "totalHeight", height);
    whisp_set_int(env, self, "totalWidth", width);
    whisp_set_bool(env, self, "truncated", L->truncated);
    whisp_set_int(env, self, "nbLines", L->nlines);
    whisp_set_int(env, self, "nbActions", actions);
    whisp_set_int(env, self, "nbViews", L->ntoks);
    whisp_set_int(env, self, "errorType", 0);
}

JNIEXPORT jint JNICALL
Java_com_zallator_whisplib_Splitter_initSplitter(JNIEnv *env, jobject self, jint left, jint top, jint width,
        jobject paint, jobject lpaint, jint fontpx, jint pitch, jint alignorlines, jint style,
        jstring text, jint len)
{
    layout_t L;
    const jchar *raw;
    jsize n;
    jclass pc;
    jobjectArray arr = NULL;
    int i, align = alignorlines >= 0 ? alignorlines : 2;
    (void) style;
    if (kept_tokens) {
        (*env)->DeleteGlobalRef(env, kept_tokens);
        kept_tokens = NULL;
    }
    if (paint == NULL || text == NULL || width <= 0)
        return 0;
    memset(&L, 0, sizeof(L));
    L.env = env;
    L.paint = paint;
    L.lpaint = lpaint ? lpaint : paint;
    L.width = width;
    L.pitch = pitch > 0 ? pitch : fontpx;
    L.maxlines = alignorlines < 0 ? -alignorlines : 0;
    pc = (*env)->FindClass(env, "android/graphics/Paint");
    if (pc == NULL)
        return 0;
    L.measure = (*env)->GetMethodID(env, pc, "measureText", "(Ljava/lang/String;)F");
    if (L.measure == NULL)
        return 0;
    n = (*env)->GetStringLength(env, text);
    if (len >= 0 && len < n)
        n = len;
    raw = (*env)->GetStringChars(env, text, NULL);
    L.buf = malloc(sizeof(jchar) * (size_t) (n + 1));
    parse(&L, raw, n);
    (*env)->ReleaseStringChars(env, text, raw);

    start_line(&L);
    for (i = 0; i < L.nsegs && !L.stop; i++) {
        if (L.segs[i].pres == 6)
            wrap_icon(&L, i);
        else
            wrap_text(&L, i);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    if (!L.stop)
        L.lines[L.nlines - 1].w = L.linex;
    if (L.nlines > 0 && L.lines[L.nlines - 1].first == L.ntoks)
        L.nlines--; /* no empty last line */

    if (!(*env)->ExceptionCheck(env) && make_descs(&L))
        arr = make_tokens(&L, left, top, align);
    if (arr) {
        kept_tokens = (*env)->NewGlobalRef(env, arr);
        set_status(&L, self);
    }
    for (i = 0; i < L.nsegs; i++)
        if (L.segs[i].desc)
            (*env)->DeleteLocalRef(env, L.segs[i].desc);
    free(L.buf);
    free(L.segs);
    free(L.toks);
    free(L.lines);
    if (arr == NULL || (*env)->ExceptionCheck(env))
        return 0;
    (*env)->DeleteLocalRef(env, arr);
    return 1;
}

JNIEXPORT jobjectArray JNICALL
Java_com_zallator_whisplib_Splitter_getTextViewAndStatus(JNIEnv *env, jobject self, jint page)
{
    (void) self;
    (void) page;
    if (kept_tokens == NULL)
        return NULL;
    return (jobjectArray) (*env)->NewLocalRef(env, kept_tokens);
}

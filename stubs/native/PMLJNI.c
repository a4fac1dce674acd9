/*
 * PMLJNI.c - stand-in (for tests and runs) for the PML printer driver library (libPMLJNI).
 * It implements the native methods of com.hp.webapp.tablerock.devkit.pml.PMLAttribute against
 * one simulated printer per process: an in-memory table of PML objects (oid, type, value),
 * seeded on first use from the file named by $PMLJNI_DEVICE (lines "oid type value"; blank
 * lines and '#' lines skipped). Supports get, get-next in numeric oid order, set, and change
 * notification delivered through PMLCheckTraps calling back trapsHandler(String, Object).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNAME(n) Java_com_hp_webapp_tablerock_devkit_pml_PMLAttribute_##n
#define EXC "com/hp/webapp/tablerock/devkit/pml/PMLException"

enum { K_BYTES, K_NUM, K_REAL };

typedef struct {
    int kind;         /* K_BYTES, K_NUM or K_REAL, from the type */
    long long num;
    float real;
    char *bytes;      /* K_BYTES: value bytes, NUL-terminated for convenience */
    size_t len;
} Value;

typedef struct {
    char *oid;
    int type;
    Value v;
    int notify;       /* notification enabled */
    Value last;       /* last reported value */
} Obj;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Obj *g_objs;
static size_t g_count, g_cap;
static int g_loaded, g_next_handle = 1;
static locale_t g_cloc;
static pthread_once_t g_cloc_once = PTHREAD_ONCE_INIT;

static int kind_of(int type)
{
    if (type == 3)
        return K_REAL;
    if (type == 1 || type == 2 || type == 8)
        return K_NUM;
    return K_BYTES;
}

/* ---- numbers as text, always in the C locale ---- */

static void c_locale_init(void)
{
    g_cloc = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
}

static locale_t c_locale(void) /* (locale_t)0 if unavailable: uselocale then changes nothing */
{
    pthread_once(&g_cloc_once, c_locale_init);
    return g_cloc;
}

static void value_set_text(Value *v, const char *p, size_t len)
{
    locale_t old = uselocale(c_locale());
    char *s = malloc(len + 1);
    if (s == NULL)
        len = 0;
    else {
        memcpy(s, p, len);
        s[len] = 0;
    }
    if (v->kind == K_NUM)
        v->num = s ? strtoll(s, NULL, 10) : 0;
    else if (v->kind == K_REAL)
        v->real = s ? strtof(s, NULL) : 0.0f;
    else {
        free(v->bytes);
        v->bytes = s;
        v->len = len;
        s = NULL;
    }
    free(s);
    uselocale(old);
}

/* Value as text into buf (numbers) or pointer to the stored bytes. */
static const char *value_text(const Value *v, char *buf, size_t n, size_t *len)
{
    locale_t old;
    int prec;
    if (v->kind == K_BYTES) {
        *len = v->len;
        return v->bytes ? v->bytes : "";
    }
    old = uselocale(c_locale());
    if (v->kind == K_NUM)
        snprintf(buf, n, "%lld", v->num);
    else if (isnan(v->real))
        snprintf(buf, n, "NaN");
    else if (isinf(v->real))
        snprintf(buf, n, v->real > 0 ? "Infinity" : "-Infinity");
    else /* shortest %g text that reads back as the same float */
        for (prec = 6; prec <= 9; prec++) {
            snprintf(buf, n, "%.*g", prec, (double)v->real);
            if (strtof(buf, NULL) == v->real)
                break;
        }
    uselocale(old);
    *len = strlen(buf);
    return buf;
}

static void value_set_num(Value *v, long long x)
{
    char buf[32];
    if (v->kind == K_NUM)
        v->num = x;
    else if (v->kind == K_REAL)
        v->real = (float)x;
    else {
        snprintf(buf, sizeof buf, "%lld", x);
        value_set_text(v, buf, strlen(buf));
    }
}

static void value_set_real(Value *v, float x)
{
    Value tmp;
    char buf[64];
    size_t len;
    const char *t;
    if (v->kind == K_REAL)
        v->real = x;
    else if (v->kind == K_NUM)
        v->num = (long long)x;
    else {
        tmp.kind = K_REAL;
        tmp.real = x;
        t = value_text(&tmp, buf, sizeof buf, &len);
        value_set_text(v, t, len);
    }
}

static int value_copy(Value *dst, const Value *src)
{
    *dst = *src;
    dst->bytes = NULL;
    if (src->kind == K_BYTES) {
        dst->bytes = malloc(src->len + 1);
        if (dst->bytes == NULL) {
            dst->len = 0;
            return 0;
        }
        memcpy(dst->bytes, src->bytes ? src->bytes : "", src->len);
        dst->bytes[src->len] = 0;
    }
    return 1;
}

static int value_equal(const Value *a, const Value *b)
{
    if (a->kind != b->kind)
        return 0;
    if (a->kind == K_NUM)
        return a->num == b->num;
    if (a->kind == K_REAL)
        return memcmp(&a->real, &b->real, sizeof a->real) == 0;
    return a->len == b->len && (a->len == 0 || memcmp(a->bytes, b->bytes, a->len) == 0);
}

/* ---- oid order: numeric dot-separated components, one leading '.' ignored ---- */

static int oid_cmp(const char *a, const char *b)
{
    if (*a == '.')
        a++;
    if (*b == '.')
        b++;
    for (;;) {
        char *ea, *eb;
        unsigned long long na, nb;
        size_t la, lb;
        int c;
        if (*a == 0 || *b == 0)
            return (*a != 0) - (*b != 0);
        na = strtoull(a, &ea, 10);
        nb = strtoull(b, &eb, 10);
        if (ea != a && eb != b && na != nb)
            return na < nb ? -1 : 1;
        la = strcspn(a, ".");
        lb = strcspn(b, ".");
        if (ea != a + la || eb != b + lb) { /* non-numeric part: plain text order */
            c = strncmp(a, b, la < lb ? la : lb);
            if (c != 0 || la != lb)
                return c != 0 ? c : (la < lb ? -1 : 1);
        }
        a += la;
        b += lb;
        if (*a == '.')
            a++;
        if (*b == '.')
            b++;
    }
}

static Obj *find(const char *oid)
{
    size_t i;
    for (i = 0; i < g_count; i++)
        if (oid_cmp(g_objs[i].oid, oid) == 0)
            return &g_objs[i];
    return NULL;
}

/* ---- seeding ---- */

static void add_obj(const char *oid, int type, const char *val, size_t len)
{
    Obj *o = find(oid);
    if (o == NULL) {
        if (g_count == g_cap) {
            size_t cap = g_cap ? g_cap * 2 : 32;
            Obj *p = realloc(g_objs, cap * sizeof *p);
            if (p == NULL)
                return;
            g_objs = p;
            g_cap = cap;
        }
        o = &g_objs[g_count];
        memset(o, 0, sizeof *o);
        o->oid = strdup(oid);
        if (o->oid == NULL)
            return;
        g_count++;
    }
    o->type = type;
    free(o->v.bytes);
    memset(&o->v, 0, sizeof o->v);
    o->v.kind = kind_of(type);
    value_set_text(&o->v, val, len);
}

static void load_device(void)
{
    const char *path = getenv("PMLJNI_DEVICE");
    char *line = NULL;
    size_t cap = 0;
    ssize_t n;
    FILE *f;

    g_loaded = 1;
    if (path == NULL || (f = fopen(path, "r")) == NULL)
        return;
    while ((n = getline(&line, &cap, f)) >= 0) {
        char *oid = line, *sp1, *sp2, *val = "";
        while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
            line[--n] = 0;
        if (n == 0 || line[0] == '#' || (sp1 = strchr(line, ' ')) == NULL)
            continue;
        *sp1 = 0;
        sp2 = strchr(sp1 + 1, ' ');
        if (sp2 != NULL) {
            *sp2 = 0;
            val = sp2 + 1;
        }
        add_obj(oid, atoi(sp1 + 1), val, strlen(val));
    }
    free(line);
    fclose(f);
}

static void lock(void)
{
    pthread_mutex_lock(&g_lock);
    if (!g_loaded)
        load_device();
}

static void unlock(void)
{
    pthread_mutex_unlock(&g_lock);
}

/* ---- Java helpers ---- */

static void throw_pml(JNIEnv *env, const char *what, const char *oid)
{
    char msg[512];
    jclass cls;
    if ((*env)->ExceptionCheck(env))
        return;
    snprintf(msg, sizeof msg, "%s%s%s", what, oid ? ": " : "", oid ? oid : "");
    cls = (*env)->FindClass(env, EXC);
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

static jbyteArray new_bytes(JNIEnv *env, const char *p, size_t len)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    if (a != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)p);
    return a;
}

/* new String(bytes, "UTF-8") so any bytes, including NUL, are safe */
static jstring new_string(JNIEnv *env, const char *p, size_t len)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor;
    jbyteArray a;
    jstring cs, s = NULL;
    if (cls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    a = new_bytes(env, p, len);
    cs = (*env)->NewStringUTF(env, "UTF-8");
    if (ctor != NULL && a != NULL && cs != NULL)
        s = (jstring)(*env)->NewObject(env, cls, ctor, a, cs);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return s;
}

/* String -> malloc'd UTF-8 bytes via String.getBytes("UTF-8") */
static char *string_bytes(JNIEnv *env, jstring s, size_t *len)
{
    jclass cls;
    jmethodID m;
    jstring cs;
    jbyteArray a = NULL;
    char *out = NULL;
    *len = 0;
    if (s == NULL)
        return calloc(1, 1);
    cls = (*env)->GetObjectClass(env, s);
    m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    cs = (*env)->NewStringUTF(env, "UTF-8");
    if (m != NULL && cs != NULL)
        a = (jbyteArray)(*env)->CallObjectMethod(env, s, m, cs);
    if (a != NULL && !(*env)->ExceptionCheck(env)) {
        *len = (size_t)(*env)->GetArrayLength(env, a);
        out = malloc(*len + 1);
        if (out != NULL)
            (*env)->GetByteArrayRegion(env, a, 0, (jsize)*len, (jbyte *)out);
    }
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

static jobject box(JNIEnv *env, const char *cname, const char *sig, jvalue arg)
{
    jclass cls = (*env)->FindClass(env, cname);
    jmethodID m;
    jobject o = NULL;
    if (cls == NULL)
        return NULL;
    m = (*env)->GetStaticMethodID(env, cls, "valueOf", sig);
    if (m != NULL)
        o = (*env)->CallStaticObjectMethodA(env, cls, m, &arg);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

/* Java object for a value, by the stored type */
static jobject to_java(JNIEnv *env, int type, const Value *v)
{
    jvalue arg;
    if (v->kind == K_REAL) {
        unsigned char b[4];
        unsigned int bits;
        memcpy(&bits, &v->real, 4);
        b[0] = (unsigned char)(bits >> 24);
        b[1] = (unsigned char)(bits >> 16);
        b[2] = (unsigned char)(bits >> 8);
        b[3] = (unsigned char)bits;
        return new_bytes(env, (const char *)b, 4);
    }
    if (v->kind == K_NUM) {
        if (type == 8) {
            arg.j = (jlong)v->num;
            return box(env, "java/lang/Long", "(J)Ljava/lang/Long;", arg);
        }
        arg.i = (jint)v->num;
        return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", arg);
    }
    if (type == 4 || type == 10)
        return new_string(env, v->bytes ? v->bytes : "", v->len);
    return new_bytes(env, v->bytes, v->len);
}

/* Copies of the oid and value of an object, taken under the lock, used after unlocking. */
typedef struct {
    char *oid;
    int type;
    Value v;
} Snap;

static int snap_take(Snap *s, const Obj *o)
{
    s->type = o->type;
    s->oid = strdup(o->oid);
    if (s->oid == NULL)
        return 0;
    if (!value_copy(&s->v, &o->v)) {
        free(s->oid);
        return 0;
    }
    return 1;
}

static void snap_free(Snap *s)
{
    free(s->oid);
    free(s->v.bytes);
}

/* Runs fn on the object named by joid under the lock; throws for an unknown oid.
 * Returns 1 if the object was found. */
static int with_obj(JNIEnv *env, jstring joid, void (*fn)(Obj *, void *), void *arg)
{
    const char *oid;
    Obj *o;
    if (joid == NULL) {
        throw_pml(env, "null oid", NULL);
        return 0;
    }
    oid = (*env)->GetStringUTFChars(env, joid, NULL);
    if (oid == NULL)
        return 0;
    lock();
    o = find(oid);
    if (o != NULL)
        fn(o, arg);
    unlock();
    if (o == NULL)
        throw_pml(env, "unknown PML object", oid);
    (*env)->ReleaseStringUTFChars(env, joid, oid);
    return o != NULL;
}

/* ---- natives ---- */

static void get_fn(Obj *o, void *arg)
{
    Snap *s = arg;
    if (!snap_take(s, o))
        s->oid = NULL;
}

JNIEXPORT jobject JNICALL JNAME(PMLGetObjectValue)(JNIEnv *env, jobject self, jint h,
        jstring joid, jint dataType)
{
    Snap s;
    jobject r;
    (void)self; (void)h; (void)dataType;
    if (!with_obj(env, joid, get_fn, &s))
        return NULL;
    if (s.oid == NULL) {
        throw_pml(env, "out of memory", NULL);
        return NULL;
    }
    r = to_java(env, s.type, &s.v);
    snap_free(&s);
    return r;
}

JNIEXPORT jobjectArray JNICALL JNAME(PMLGetNextObjectValue)(JNIEnv *env, jobject self, jint h,
        jstring joid)
{
    const char *oid;
    Obj *best = NULL;
    Snap s;
    size_t i, len;
    int ok = 0;
    char tbuf[16], vbuf[64];
    const char *vt;
    jobjectArray arr;
    jclass scls;
    (void)self; (void)h;

    if (joid == NULL) {
        throw_pml(env, "null oid", NULL);
        return NULL;
    }
    oid = (*env)->GetStringUTFChars(env, joid, NULL);
    if (oid == NULL)
        return NULL;
    lock();
    for (i = 0; i < g_count; i++)
        if (oid_cmp(g_objs[i].oid, oid) > 0 && (best == NULL || oid_cmp(g_objs[i].oid, best->oid) < 0))
            best = &g_objs[i];
    if (best != NULL)
        ok = snap_take(&s, best);
    unlock();
    if (best == NULL)
        throw_pml(env, "end of MIB", oid);
    else if (!ok)
        throw_pml(env, "out of memory", NULL);
    (*env)->ReleaseStringUTFChars(env, joid, oid);
    if (!ok)
        return NULL;

    arr = NULL;
    scls = (*env)->FindClass(env, "java/lang/String");
    if (scls != NULL)
        arr = (*env)->NewObjectArray(env, 3, scls, NULL);
    if (arr != NULL) {
        snprintf(tbuf, sizeof tbuf, "%d", s.type);
        vt = value_text(&s.v, vbuf, sizeof vbuf, &len);
        (*env)->SetObjectArrayElement(env, arr, 0, new_string(env, tbuf, strlen(tbuf)));
        (*env)->SetObjectArrayElement(env, arr, 1, new_string(env, s.oid, strlen(s.oid)));
        (*env)->SetObjectArrayElement(env, arr, 2, new_string(env, vt, len));
    }
    snap_free(&s);
    return arr;
}

static void set_num_fn(Obj *o, void *arg) { value_set_num(&o->v, *(long long *)arg); }
static void set_real_fn(Obj *o, void *arg) { value_set_real(&o->v, *(float *)arg); }

typedef struct { const char *p; size_t len; } Buf;
static void set_text_fn(Obj *o, void *arg)
{
    Buf *b = arg;
    value_set_text(&o->v, b->p, b->len);
}

static jint set_bytes(JNIEnv *env, jstring joid, char *p, size_t len)
{
    Buf b;
    if (p == NULL) {
        throw_pml(env, "out of memory", NULL);
        return -1;
    }
    b.p = p;
    b.len = len;
    with_obj(env, joid, set_text_fn, &b);
    free(p);
    return 0;
}

JNIEXPORT jint JNICALL JNAME(SetNativePMLByteArrayType)(JNIEnv *env, jobject self, jint h,
        jstring joid, jbyteArray value, jint dataType)
{
    size_t len = value ? (size_t)(*env)->GetArrayLength(env, value) : 0;
    char *p = malloc(len + 1);
    (void)self; (void)h; (void)dataType;
    if (p != NULL && len > 0)
        (*env)->GetByteArrayRegion(env, value, 0, (jsize)len, (jbyte *)p);
    return set_bytes(env, joid, p, len);
}

JNIEXPORT jint JNICALL JNAME(SetNativePMLStringType)(JNIEnv *env, jobject self, jint h,
        jstring joid, jstring value, jint dataType)
{
    size_t len;
    char *p = string_bytes(env, value, &len);
    (void)self; (void)h; (void)dataType;
    if ((*env)->ExceptionCheck(env)) {
        free(p);
        return -1;
    }
    return set_bytes(env, joid, p, len);
}

JNIEXPORT jint JNICALL JNAME(SetNativePMLIntegerType)(JNIEnv *env, jobject self, jint h,
        jstring joid, jint value, jint dataType)
{
    long long x = value;
    (void)self; (void)h; (void)dataType;
    with_obj(env, joid, set_num_fn, &x);
    return 0;
}

JNIEXPORT jint JNICALL JNAME(SetNativePMLLongType)(JNIEnv *env, jobject self, jint h,
        jstring joid, jlong value, jint dataType)
{
    long long x = value;
    (void)self; (void)h; (void)dataType;
    with_obj(env, joid, set_num_fn, &x);
    return 0;
}

JNIEXPORT jint JNICALL JNAME(SetNativePMLFloatType)(JNIEnv *env, jobject self, jint h,
        jstring joid, jfloat value, jint dataType)
{
    float x = value;
    (void)self; (void)h; (void)dataType;
    with_obj(env, joid, set_real_fn, &x);
    return 0;
}

static void enable_fn(Obj *o, void *arg)
{
    (void)arg;
    free(o->last.bytes);
    memset(&o->last, 0, sizeof o->last);
    o->notify = value_copy(&o->last, &o->v);
}

static void disable_fn(Obj *o, void *arg)
{
    (void)arg;
    o->notify = 0;
    free(o->last.bytes);
    memset(&o->last, 0, sizeof o->last);
}

JNIEXPORT jboolean JNICALL JNAME(PMLEnableNotification)(JNIEnv *env, jobject self, jint h,
        jstring joid)
{
    (void)self; (void)h;
    return with_obj(env, joid, enable_fn, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNAME(PMLDisableNotification)(JNIEnv *env, jobject self, jint h,
        jstring joid)
{
    (void)self; (void)h;
    with_obj(env, joid, disable_fn, NULL);
}

JNIEXPORT jint JNICALL JNAME(PMLRegister)(JNIEnv *env, jobject self, jstring port)
{
    jint h;
    (void)env; (void)self; (void)port;
    lock();
    h = g_next_handle++;
    unlock();
    return h;
}

JNIEXPORT void JNICALL JNAME(PMLUnRegister)(JNIEnv *env, jobject self, jint h)
{
    (void)env; (void)self; (void)h;
}

JNIEXPORT void JNICALL JNAME(PMLCheckTraps)(JNIEnv *env, jobject self, jint h)
{
    Snap *snaps = NULL;
    size_t i, n = 0;
    jclass cls;
    jmethodID m, get;
    (void)h;

    lock();
    for (i = 0; i < g_count; i++) {
        Obj *o = &g_objs[i];
        if (!o->notify || value_equal(&o->v, &o->last))
            continue;
        if (snaps == NULL && (snaps = malloc(g_count * sizeof *snaps)) == NULL)
            break;
        if (!snap_take(&snaps[n], o))
            continue;
        n++;
        free(o->last.bytes);
        value_copy(&o->last, &o->v);
    }
    unlock();
    if (n == 0) {
        free(snaps);
        return;
    }

    cls = (*env)->GetObjectClass(env, self);
    m = (*env)->GetMethodID(env, cls, "trapsHandler", "(Ljava/lang/String;Ljava/lang/Object;)V");
    get = m ? (*env)->GetMethodID(env, cls, "getValue", "(Ljava/lang/String;I)Ljava/lang/Object;") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (get == NULL)
        (*env)->ExceptionClear(env);
    for (i = 0; i < n; i++) {
        if (get != NULL) {
            /* the changed value read back through the attribute's getValue, in the form its
               getValue gives (symbol set removed, reals converted), as trapsHandler expects */
            jstring joid = new_string(env, snaps[i].oid, strlen(snaps[i].oid));
            jobject val = joid ? (*env)->CallObjectMethod(env, self, get, joid, (jint)snaps[i].type) : NULL;
            if (joid != NULL && !(*env)->ExceptionCheck(env))
                (*env)->CallVoidMethod(env, self, m, joid, val);
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, joid);
            (*env)->DeleteLocalRef(env, val);
        }
        snap_free(&snaps[i]);
    }
    free(snaps);
}

/*
 * d4Channel.c - stand-in (for tests and runs) for the Dot4 channel printer driver library
 * (libd4Channel). It implements only the native methods of
 * com.hp.webapp.tablerock.devkit.proxy.StreamsInterface that the network path uses, on a plain
 * TCP socket: open addr:port, read, write, available, read timeout and close. The socket fd is
 * kept in the object's int field "thisChannel" (-1 when closed or after a failed open).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>

#define JNAME(n) Java_com_hp_webapp_tablerock_devkit_proxy_StreamsInterface_##n
#define CHUNK 16384

/* Read timeout in ms for the open socket and the next opens (0 = none). Process-wide. */
static volatile int g_timeout_ms = 0;

static jfieldID chan_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, "thisChannel", "I");
    (*env)->DeleteLocalRef(env, cls);
    return f; /* NULL with NoSuchFieldError pending */
}

/* The socket this object holds, or -1. Our sockets are never fds 0-2 (see move_high), so the
 * 0 set by the Java constructor is never taken for a socket. */
static int get_fd(JNIEnv *env, jobject self)
{
    struct stat st;
    jfieldID f = chan_field(env, self);
    int fd;
    if (f == NULL)
        return -1;
    fd = (*env)->GetIntField(env, self, f);
    if (fd <= 2 || fstat(fd, &st) != 0 || !S_ISSOCK(st.st_mode))
        return -1;
    return fd;
}

static void set_fd(JNIEnv *env, jobject self, int fd)
{
    jfieldID f = chan_field(env, self);
    if (f != NULL)
        (*env)->SetIntField(env, self, f, fd);
}

static void apply_timeout(int fd, int ms)
{
    struct timeval tv;
    tv.tv_sec = ms / 1000;
    tv.tv_usec = (ms % 1000) * 1000;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

/* Keep sockets off fds 0-2 (possible when stdin/stdout/stderr are closed). */
static int move_high(int fd)
{
    int nfd;
    if (fd > 2)
        return fd;
    nfd = fcntl(fd, F_DUPFD_CLOEXEC, 3);
    close(fd);
    return nfd;
}

JNIEXPORT jboolean JNICALL JNAME(openCDot4ChannelNetName)(JNIEnv *env, jobject self, jstring addr,
        jint port, jstring servName, jboolean dontshowdialog)
{
    struct addrinfo hints, *res = NULL, *ai;
    char portbuf[16];
    const char *host;
    int fd = -1, old;

    (void)servName;
    (void)dontshowdialog;
    old = get_fd(env, self);
    if (old >= 0)
        close(old);
    set_fd(env, self, -1);
    if ((*env)->ExceptionCheck(env) || addr == NULL)
        return JNI_FALSE;

    host = (*env)->GetStringUTFChars(env, addr, NULL);
    if (host == NULL)
        return JNI_FALSE;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(portbuf, sizeof portbuf, "%d", (int)port);
    if (getaddrinfo(host, portbuf, &hints, &res) == 0) {
        for (ai = res; ai != NULL; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
            if (fd < 0)
                continue;
            fd = move_high(fd);
            if (fd < 0)
                continue;
            if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
                break;
            close(fd);
            fd = -1;
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, addr, host);
    if (fd < 0)
        return JNI_FALSE;
    if (g_timeout_ms > 0)
        apply_timeout(fd, g_timeout_ms);
    set_fd(env, self, fd);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNAME(closeCDot4Channel)(JNIEnv *env, jobject self)
{
    int fd = get_fd(env, self);
    if (fd < 0)
        return JNI_FALSE;
    close(fd);
    set_fd(env, self, -1);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNAME(read)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    char buf[CHUNK];
    jsize len;
    ssize_t n;
    int fd = get_fd(env, self);

    if (fd < 0 || buffer == NULL)
        return -1;
    len = (*env)->GetArrayLength(env, buffer);
    if (len == 0)
        return 0;
    if (len > CHUNK)
        len = CHUNK;
    do {
        n = recv(fd, buf, (size_t)len, 0);
    } while (n < 0 && errno == EINTR);
    if (n <= 0)
        return -1; /* end of stream, error or timeout */
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize)n, (const jbyte *)buf);
    return (jint)n;
}

static int send_all(int fd, const char *p, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return 0;
        }
        p += n;
        len -= (size_t)n;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL JNAME(writeOneByte)(JNIEnv *env, jobject self, jint b)
{
    char c = (char)(b & 0xff);
    int fd = get_fd(env, self);
    return (fd >= 0 && send_all(fd, &c, 1)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNAME(writeByteArray)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    char buf[CHUNK];
    jsize len, off, n;
    int fd = get_fd(env, self);

    if (fd < 0 || buffer == NULL)
        return JNI_FALSE;
    len = (*env)->GetArrayLength(env, buffer);
    for (off = 0; off < len; off += n) {
        n = len - off > CHUNK ? CHUNK : len - off;
        (*env)->GetByteArrayRegion(env, buffer, off, n, (jbyte *)buf);
        if (!send_all(fd, buf, (size_t)n))
            return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNAME(available)(JNIEnv *env, jobject self)
{
    int n = 0;
    int fd = get_fd(env, self);
    if (fd < 0 || ioctl(fd, FIONREAD, &n) != 0)
        return 0;
    return (jint)n;
}

JNIEXPORT void JNICALL JNAME(setTimeout)(JNIEnv *env, jobject self, jint val)
{
    int fd = get_fd(env, self);
    g_timeout_ms = val > 0 ? (int)val : 0;
    if (fd >= 0)
        apply_timeout(fd, g_timeout_ms);
}

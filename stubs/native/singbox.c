/* Stand-in for the sing-box native library (libsingbox.so): the JNI side of
 * com.example.wortex_alpha_001.vpn.core.SingBoxCoreAdapter. nativeStart prepares the base, working
 * and temp folders (-1 when it can't), reads the JSON config (-2 when it isn't JSON or has no
 * inbounds), checks the tun descriptor and binds every inbound that has a listen_port (-3 when
 * one fails), then serves each as a SOCKS5 proxy that connects out directly, handing every
 * outbound socket to SingBoxPlatform.protectFd first as sing-box does, and returns 0. It speaks
 * none of the outbound protocols (VLESS, Hysteria2) and moves no tun packets. nativeStop closes
 * the inbounds. Progress and errors go to SingBoxPlatform.writeLog. */
#include <fcntl.h>
#include <stdarg.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <jni.h>
#include "socks5.h"

#define MAX_INBOUNDS 8

static JavaVM *vm;
static jclass platform;
static jmethodID write_log, protect_fd;
static struct socks_server inbounds[MAX_INBOUNDS];
static pthread_t serving[MAX_INBOUNDS];
static int running;

static JNIEnv *jni(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK) return env;
    return (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) == JNI_OK ? env : NULL;
}

static void say(const char *fmt, ...) {
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    JNIEnv *env = platform ? jni() : NULL;
    if (!env) return;
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, platform, write_log, s);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}

static int protect(int fd) {
    JNIEnv *env = jni();
    jboolean ok = env && (*env)->CallStaticBooleanMethod(env, platform, protect_fd, fd);
    if (env) (*env)->ExceptionClear(env);
    if (!ok) say("protect fd %d: not protected by the VPN service", fd);
    return 0;
}

/* JSON: the end of the value at p, or NULL when there is none. */
static const char *ws(const char *p) { while (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t') p++; return p; }
static const char *skip_value(const char *p, int depth) {
    p = ws(p);
    if (depth > 64) return NULL;
    if (*p == '"') {
        for (p++; *p != '"'; p++) if (!*p || (*p == '\\' && !*++p)) return NULL;
        return p + 1;
    }
    if (*p == '{' || *p == '[') {
        char end = *p == '{' ? '}' : ']';
        if (*(p = ws(p + 1)) == end) return p + 1;
        for (;;) {
            if (end == '}') {
                if (*p != '"' || !(p = skip_value(p, depth + 1)) || *(p = ws(p)) != ':') return NULL;
                p++;
            }
            if (!(p = skip_value(p, depth + 1))) return NULL;
            if (*(p = ws(p)) == end) return p + 1;
            if (*p++ != ',') return NULL;
            p = ws(p);
        }
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    char *num_end;
    strtod(p, &num_end);
    return num_end > p ? num_end : NULL;
}

/* The value of key in the (valid) object at obj, or NULL. */
static const char *member(const char *obj, const char *key) {
    if (*obj != '{') return NULL;
    const char *p = ws(obj + 1);
    while (*p == '"') {
        const char *key_end = skip_value(p, 0), *v = ws(ws(key_end) + 1);
        if ((size_t)(key_end - p - 2) == strlen(key) && !strncmp(p + 1, key, key_end - p - 2)) return v;
        p = ws(skip_value(v, 0));
        if (*p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}

static void *serve(void *s) { socks_serve(s); return NULL; }

static int ready_dir(JNIEnv *env, jstring path) {
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = (mkdir(c, 0700) == 0 || errno == EEXIST) && stat(c, &st) == 0 && S_ISDIR(st.st_mode);
    if (!ok) say("setup: folder %s failed: %s", c, strerror(errno));
    (*env)->ReleaseStringUTFChars(env, path, c);
    return ok;
}

static void stop_all(void) {
    for (int i = 0; i < running; i++) socks_stop(&inbounds[i]);
    for (int i = 0; i < running; i++) pthread_join(serving[i], NULL);
    running = 0;
}

JNIEXPORT jint JNICALL Java_com_example_wortex_1alpha_1001_vpn_core_SingBoxCoreAdapter_nativeStart(
    JNIEnv *env, jobject self, jstring config, jstring baseDir, jstring workingDir, jstring tempDir, jint tunFd) {
    (*env)->GetJavaVM(env, &vm);
    if (!platform) {
        jclass c = (*env)->FindClass(env, "com/example/wortex_alpha_001/vpn/core/SingBoxPlatform");
        if (!c) { (*env)->ExceptionClear(env); return -1; }
        platform = (*env)->NewGlobalRef(env, c);
        write_log = (*env)->GetStaticMethodID(env, platform, "writeLog", "(Ljava/lang/String;)V");
        protect_fd = (*env)->GetStaticMethodID(env, platform, "protectFd", "(I)Z");
    }
    if (!ready_dir(env, baseDir) || !ready_dir(env, workingDir) || !ready_dir(env, tempDir)) return -1;

    const char *cfg = (*env)->GetStringUTFChars(env, config, NULL), *end = skip_value(cfg, 0);
    const char *list = end && !*ws(end) ? member(ws(cfg), "inbounds") : NULL;
    int code = 0, count = 0;
    if (!end || *ws(end)) { say("decode config: invalid JSON at offset %d", (int)((end ? end : cfg) - cfg)); code = -2; }
    else if (!list || *list != '[') { say("create service: missing inbounds"); code = -2; }
    else if (fcntl(tunFd, F_GETFD) < 0) { say("start inbound/tun: fd %d: %s", tunFd, strerror(errno)); code = -3; }
    for (const char *el = list ? ws(list + 1) : NULL; !code && el && *el == '{'; el = ws(skip_value(el, 0)), el = *el == ',' ? ws(el + 1) : NULL) {
        const char *port = member(el, "listen_port"), *listen = member(el, "listen");
        char host[64] = "127.0.0.1";
        if (!port || count == MAX_INBOUNDS) continue;
        if (listen && *listen == '"' && listen[1] != '"') snprintf(host, sizeof host, "%.*s", (int)strcspn(listen + 1, "\""), listen + 1);
        inbounds[count].before_connect = protect;
        if (socks_listen(&inbounds[count], host, atoi(port)) < 0) {
            say("start inbound: listen tcp %s:%d: bind: %s", host, atoi(port), strerror(errno));
            code = -3;
            break;
        }
        pthread_create(&serving[count], NULL, serve, &inbounds[count]);
        running = ++count;
    }
    (*env)->ReleaseStringUTFChars(env, config, cfg);
    if (code) { stop_all(); return code; }
    say("sing-box started: %d local inbounds, tun fd %d", count, tunFd);
    return 0;
}

JNIEXPORT void JNICALL Java_com_example_wortex_1alpha_1001_vpn_core_SingBoxCoreAdapter_nativeStop(JNIEnv *env, jobject self) {
    int had = running;
    stop_all();
    if (had) say("sing-box closed");
}

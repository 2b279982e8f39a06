/* Stand-in for the byedpi native library (libbyedpi.so): the JNI side of
 * io.github.ralretec.byedpi.core.ByeDpiProxy. jniStartProxy takes byedpi's command line (program
 * name, -i/--ip and -p/--port, joined or split, and its desync options), serves a SOCKS5 proxy
 * there until jniStopProxy or jniForceClose, and returns 0, or the bind error number when the
 * port can't be had. The split positions (-s, -d, -o, -q, -f; "+s"/"+h" marks read as plain
 * offsets, negative ones from the end) cut the client's first data into separate TCP segments;
 * the other options (-K, -A, -a, -t, -S, ...) are read and have no effect here. */
#include <getopt.h>
#include <stdlib.h>
#include <jni.h>
#include "socks5.h"

static struct socks_server server = { .listen_fd = -1 };
static int split_at[16], splits;

static int by_offset(const void *a, const void *b) { return *(const int *)a - *(const int *)b; }

static void split_write(int fd, const unsigned char *buf, int n) {
    int cuts[16], k = 0, sent = 0;
    for (int i = 0; i < splits; i++) {
        int at = split_at[i] < 0 ? n + split_at[i] : split_at[i];
        if (at > sent && at < n) cuts[k++] = at;
    }
    qsort(cuts, k, sizeof *cuts, by_offset);
    for (int i = 0; i <= k; i++) {
        int end = i < k ? cuts[i] : n;
        if (end > sent && write(fd, buf + sent, end - sent) != end - sent) return;
        sent = end;
    }
}

JNIEXPORT jint JNICALL Java_io_github_ralretec_byedpi_core_ByeDpiProxy_jniStartProxy(JNIEnv *env, jobject self, jobjectArray args) {
    static const struct option longopts[] = { { "ip", required_argument, 0, 'i' }, { "port", required_argument, 0, 'p' }, { 0 } };
    int argc = (*env)->GetArrayLength(env, args), port = 1080, opt, code = 0;
    char **argv = calloc(argc + 1, sizeof *argv), host[64] = "0.0.0.0";
    for (int i = 0; i < argc; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    splits = 0;
    optind = 0;
    while ((opt = getopt_long(argc, argv, "i:p:K:a:A:o:d:s:q:f:t:SNU", longopts, NULL)) != -1) {
        if (opt == 'i') snprintf(host, sizeof host, "%s", optarg);
        else if (opt == 'p') port = atoi(optarg);
        else if (strchr("sdoqf", opt) && splits < 16) split_at[splits++] = atoi(optarg);
        else if (opt == '?') { code = -1; break; }
    }
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    if (code) return code;
    server.first_write = splits ? split_write : NULL;
    if (socks_listen(&server, host, port) < 0) return errno;
    return socks_serve(&server);
}

JNIEXPORT jint JNICALL Java_io_github_ralretec_byedpi_core_ByeDpiProxy_jniStopProxy(JNIEnv *env, jobject self) {
    socks_stop(&server);
    return 0;
}

JNIEXPORT jint JNICALL Java_io_github_ralretec_byedpi_core_ByeDpiProxy_jniForceClose(JNIEnv *env, jobject self) {
    socks_stop(&server);
    return 0;
}

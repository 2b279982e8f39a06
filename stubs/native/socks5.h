/* SOCKS5 relay shared by the libsingbox and libbyedpi stand-ins (stubs/native): a listener whose
 * clients ask for CONNECT (no authentication; IPv4, IPv6 or a host name) and are relayed to the
 * destination, one thread a connection, until the server is stopped. */
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

#define SOCKS_MAX_CONNS 256

struct socks_server {
    int listen_fd;
    volatile int stopping;
    int ready;
    pthread_mutex_t lock;
    int conns[SOCKS_MAX_CONNS];
    int (*before_connect)(int fd);                              /* may refuse the outbound socket */
    void (*first_write)(int fd, const unsigned char *buf, int n); /* sends the client's first data */
};

struct socks_conn { struct socks_server *srv; int client; };

static void socks_track(struct socks_server *s, int fd, int add) {
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < SOCKS_MAX_CONNS; i++) {
        if (add && s->conns[i] < 0) { s->conns[i] = fd; break; }
        if (!add && s->conns[i] == fd) { s->conns[i] = -1; break; }
    }
    pthread_mutex_unlock(&s->lock);
}

/* Binds and listens; returns the descriptor, or -1 with errno set. */
static int socks_listen(struct socks_server *s, const char *host, int port) {
    struct sockaddr_storage a = {0};
    socklen_t len;
    struct sockaddr_in *a4 = (struct sockaddr_in *)&a;
    struct sockaddr_in6 *a6 = (struct sockaddr_in6 *)&a;
    if (inet_pton(AF_INET6, host, &a6->sin6_addr) == 1) {
        a6->sin6_family = AF_INET6; a6->sin6_port = htons(port); len = sizeof *a6;
    } else {
        a4->sin_family = AF_INET; a4->sin_port = htons(port); len = sizeof *a4;
        if (inet_pton(AF_INET, host, &a4->sin_addr) != 1) { errno = EINVAL; return -1; }
    }
    int fd = socket(a.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0), one = 1;
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, len) || listen(fd, 64)) { int e = errno; close(fd); errno = e; return -1; }
    if (!s->ready) { pthread_mutex_init(&s->lock, NULL); s->ready = 1; }
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < SOCKS_MAX_CONNS; i++) s->conns[i] = -1;
    pthread_mutex_unlock(&s->lock);
    s->listen_fd = fd;
    s->stopping = 0;
    return fd;
}

static int read_full(int fd, unsigned char *buf, int n) {
    for (int got = 0, r; got < n; got += r) if ((r = read(fd, buf + got, n - got)) <= 0) return -1;
    return 0;
}

static int socks_connect_out(struct socks_server *s, int atyp, const unsigned char *addr, int alen, int port) {
    char host[256], service[8];
    if (atyp == 1) inet_ntop(AF_INET, addr, host, sizeof host);
    else if (atyp == 4) inet_ntop(AF_INET6, addr, host, sizeof host);
    else { memcpy(host, addr, alen); host[alen] = 0; }
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res, *ai;
    if (getaddrinfo(host, service, &hints, &res)) return -1;
    int fd = -1;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (fd >= 0 && ((s->before_connect && s->before_connect(fd)) || connect(fd, ai->ai_addr, ai->ai_addrlen))) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    return fd;
}

static void *socks_handle(void *arg) {
    struct socks_conn *c = arg;
    struct socks_server *s = c->srv;
    int in = c->client, out = -1, first = 1;
    unsigned char buf[16384], addr[256];
    free(c);
    /* Greeting: version 5 and the offered methods; "no authentication" is the one taken. */
    if (read_full(in, buf, 2) || buf[0] != 5 || read_full(in, buf + 2, buf[1]) || memchr(buf + 2, 0, buf[1]) == NULL) goto done;
    if (write(in, "\5\0", 2) != 2 || read_full(in, buf, 4) || buf[1] != 1) goto done;
    int atyp = buf[3], alen = atyp == 1 ? 4 : atyp == 4 ? 16 : -1;
    if (atyp == 3) { if (read_full(in, buf, 1)) goto done; alen = buf[0]; }
    if (alen < 0 || read_full(in, addr, alen) || read_full(in, buf, 2)) goto done;
    out = socks_connect_out(s, atyp, addr, alen, buf[0] << 8 | buf[1]);
    unsigned char reply[10] = { 5, out < 0 ? 5 : 0, 0, 1 };
    if (write(in, reply, sizeof reply) != sizeof reply || out < 0) goto done;
    socks_track(s, out, 1);
    int one = 1;
    setsockopt(out, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    struct pollfd p[2] = { { in, POLLIN }, { out, POLLIN } };
    while (!s->stopping && poll(p, 2, -1) > 0) {
        int from = p[0].revents ? 0 : 1, n = read(p[from].fd, buf, sizeof buf);
        if (n <= 0) break;
        if (from == 0 && first && s->first_write) s->first_write(out, buf, n);
        else if (write(p[1 - from].fd, buf, n) != n) break;
        if (from == 0) first = 0;
    }
done:
    if (out >= 0) { socks_track(s, out, 0); close(out); }
    socks_track(s, in, 0);
    close(in);
    return NULL;
}

/* Accepts until socks_stop; closes the listener and returns 0. */
static int socks_serve(struct socks_server *s) {
    while (!s->stopping) {
        int c = accept(s->listen_fd, NULL, NULL);
        if (c < 0) { if (errno == EINTR || errno == ECONNABORTED) continue; break; }
        struct socks_conn *conn = malloc(sizeof *conn);
        conn->srv = s; conn->client = c;
        socks_track(s, c, 1);
        pthread_t t;
        if (pthread_create(&t, NULL, socks_handle, conn)) { socks_track(s, c, 0); close(c); free(conn); continue; }
        pthread_detach(t);
    }
    close(s->listen_fd);
    return 0;
}

/* Wakes the accept loop and ends every open relay; a second call does nothing. */
static void socks_stop(struct socks_server *s) {
    if (s->stopping) return;
    s->stopping = 1;
    shutdown(s->listen_fd, SHUT_RDWR);
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < SOCKS_MAX_CONNS; i++) if (s->conns[i] >= 0) shutdown(s->conns[i], SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
}

/* Stand-in for the tun2socks executable (libtun2socks.so) that Tun2SocksProcess runs: it takes the
 * tun descriptor over --sock-path as the real one does, then runs until it is stopped. It moves no
 * packets. */
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

int main(int argc, char **argv) {
    char *path = NULL;
    for (int i = 1; i + 1 < argc; i++) if (!strcmp(argv[i], "--sock-path")) path = argv[i + 1];
    if (!path) { fprintf(stderr, "--sock-path missing\n"); return 2; }
    /* Bound by its name inside its folder, so a long folder path stays within sun_path. */
    char *slash = strrchr(path, '/');
    if (slash) { *slash = 0; if (chdir(*path ? path : "/")) { perror("chdir"); return 1; } path = slash + 1; }
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    strncpy(a.sun_path, path, sizeof a.sun_path - 1);
    unlink(path);
    int s = socket(AF_UNIX, SOCK_STREAM, 0);
    if (s < 0 || bind(s, (struct sockaddr *)&a, sizeof a) || listen(s, 1)) { perror("sock-path"); return 1; }
    int c = accept(s, NULL, NULL);
    char byte, ctl[CMSG_SPACE(sizeof(int))];
    struct iovec v = { &byte, 1 };
    struct msghdr m = { .msg_iov = &v, .msg_iovlen = 1, .msg_control = ctl, .msg_controllen = sizeof ctl };
    if (c < 0 || recvmsg(c, &m, 0) != 1) { perror("recvmsg"); return 1; }
    struct cmsghdr *h = CMSG_FIRSTHDR(&m);
    printf("tun fd %s\n", h && h->cmsg_type == SCM_RIGHTS ? "received" : "not attached");
    fflush(stdout);
    close(c);
    for (;;) pause();
}

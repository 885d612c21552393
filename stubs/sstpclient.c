/*
 * STAND-IN for libsstpclient (JNI of it.valrevan.sstpvpn.SstpClient). There is no SSTP engine in
 * this project: this library does the least that lets the app's code run for real. It does not
 * speak SSTP, PPP or TLS.
 *
 * n(vpnId, args) runs one session on the calling (SstpClient) thread:
 *   - args: "server=host:port" (one per server entry, tried in order), "route=address/prefix",
 *     "mtu=n", "dns=address", "domain=name", "address=address/prefix"; an "mtu=" after a "server="
 *     is that server's own; other arguments are taken and not used;
 *   - for each server: state 1 (resolve), state 2 with the resolved address, the TCP socket is
 *     handed to Java for protect(), state 3 and a TCP connect; a refused or failed connection is
 *     reported with sendError and the next server is tried; when none is left n() returns;
 *   - credentials are asked through fillCredentials (the main process answers from the profile or
 *     asks the user); an empty answer ends the session;
 *   - the tunnel configuration is reported from the arguments: the address ("address=" or, without
 *     it, a link-local 169.254.x.y/16 taken from the server's address), the routes, MTU, DNS
 *     servers and search domains; then the tun descriptor is asked for (readStatus) and state 4;
 *   - a server that carries Ethernet frames says so with an empty frame ([u16 0]) sent before the
 *     tunnel is configured: the tun is then asked for as TAP (with the address's .1 as gateway), the
 *     main process puts its TAP emulator in between and reports the connected state itself;
 *   - packets read from the tun go to the TCP connection as [u16 length][packet], frames read from
 *     it go to the tun; the payload bytes are counted and sent as statistics frames (op 12) on
 *     vpnId once a second and once more before the session ends;
 *   - k() pauses (the TCP connection is closed, states 7 and 8), l() resumes (reconnects), h() and
 *     d() end the session (state 5, n() returns); e(fd) closes the tun descriptor.
 */
// link: -lpthread
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_SERVERS 16
#define MAX_ITEMS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int wake_pipe[2] = {-1, -1};
static volatile int stop_requested;
static volatile int pause_requested;
static volatile int resume_requested;

/* what the getters report; guarded by lock */
static char host_ip[64];
static int host_port;
static char last_error[320];
static char status_text[128];
static char session_info[128];
static int server_index;
static int retries;

static void set_text(char *dst, size_t size, const char *text) {
    pthread_mutex_lock(&lock);
    snprintf(dst, size, "%s", text ? text : "");
    pthread_mutex_unlock(&lock);
}

static void wake(void) {
    if (wake_pipe[1] >= 0) {
        char b = 1;
        if (write(wake_pipe[1], &b, 1) < 0) {
            /* the pipe is full: the session thread is awake anyway */
        }
    }
}

static void drain_wake(void) {
    char buf[64];
    while (read(wake_pipe[0], buf, sizeof buf) > 0) {
    }
}

/* ---------------------------------------------------------------- Java callbacks */

static void call_int(JNIEnv *env, jobject self, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)V");
    (*env)->CallVoidMethod(env, self, m, value);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

static void call_string(JNIEnv *env, jobject self, const char *name, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, self, m, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

static void set_state(JNIEnv *env, jobject self, int state) {
    call_int(env, self, "setState", state);
}

static void report_error(JNIEnv *env, jobject self, const char *text) {
    set_text(last_error, sizeof last_error, text);
    call_string(env, self, "sendError", text);
}

static void send_address(JNIEnv *env, jobject self, const char *address, int prefix) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "sendEvent", "(Ljava/lang/String;I)V");
    jstring s = (*env)->NewStringUTF(env, address);
    (*env)->CallVoidMethod(env, self, m, s, prefix);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

static void send_route(JNIEnv *env, jobject self, const char *destination, int prefix) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "sendNamedEvent", "(Ljava/lang/String;ILjava/lang/String;I)V");
    jstring d = (*env)->NewStringUTF(env, destination);
    jstring g = (*env)->NewStringUTF(env, "");
    (*env)->CallVoidMethod(env, self, m, d, prefix, g, 0);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, g);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

static int read_status(JNIEnv *env, jobject self, int gateway, int tap) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "readStatus", "(IIZ)I");
    jint fd = (*env)->CallIntMethod(env, self, m, 0, gateway, tap ? JNI_TRUE : JNI_FALSE);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return fd;
}

/* Asks the main process for username and password; returns 0 when both are empty. */
static int ask_credentials(JNIEnv *env, jobject self, int retry, char *user, char *password, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "fillCredentials", "([B[BZ)V");
    jbyteArray name_buf = (*env)->NewByteArray(env, (jsize) size - 1);
    jbyteArray pw_buf = (*env)->NewByteArray(env, (jsize) size - 1);
    (*env)->CallVoidMethod(env, self, m, name_buf, pw_buf, retry ? JNI_TRUE : JNI_FALSE);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        user[0] = password[0] = 0;
    } else {
        memset(user, 0, size);
        memset(password, 0, size);
        (*env)->GetByteArrayRegion(env, name_buf, 0, (jsize) size - 1, (jbyte *) user);
        (*env)->GetByteArrayRegion(env, pw_buf, 0, (jsize) size - 1, (jbyte *) password);
    }
    (*env)->DeleteLocalRef(env, name_buf);
    (*env)->DeleteLocalRef(env, pw_buf);
    return user[0] != 0 || password[0] != 0;
}

/* ---------------------------------------------------------------- statistics on vpnId */

static void put_u16(unsigned char *p, unsigned v) { p[0] = (unsigned char) (v >> 8); p[1] = (unsigned char) v; }
static void put_u32(unsigned char *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = (unsigned char) v; }
static void put_u64(unsigned char *p, uint64_t v) { put_u32(p, (uint32_t) (v >> 32)); put_u32(p + 4, (uint32_t) v); }

/* Frame op 12: [u16 size][i32 seq][u8 op][i64 bytesIn][i64 bytesOut][i32 elapsed ms]. */
static void send_stats(int vpn_id, uint64_t bytes_in, uint64_t bytes_out, int elapsed) {
    unsigned char frame[27];
    put_u16(frame, sizeof frame);
    put_u32(frame + 2, 0);
    frame[6] = 12;
    put_u64(frame + 7, bytes_in);
    put_u64(frame + 15, bytes_out);
    put_u32(frame + 23, (uint32_t) elapsed);
    if (send(vpn_id, frame, sizeof frame, MSG_NOSIGNAL) < 0) {
        /* the main process has gone; the session ends with the channel */
    }
}

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

/* ---------------------------------------------------------------- TCP */

/* Resolves and connects; returns the socket or -1 (error reported). */
static int open_server(JNIEnv *env, jobject self, const char *host, const char *port) {
    char text[320];
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, port, &hints, &res);
    if (rc != 0 || res == NULL) {
        snprintf(text, sizeof text, "Cannot resolve %s: %s", host, gai_strerror(rc));
        report_error(env, self, text);
        return -1;
    }
    char ip[64] = "";
    if (res->ai_family == AF_INET) {
        inet_ntop(AF_INET, &((struct sockaddr_in *) res->ai_addr)->sin_addr, ip, sizeof ip);
    } else {
        inet_ntop(AF_INET6, &((struct sockaddr_in6 *) res->ai_addr)->sin6_addr, ip, sizeof ip);
    }
    set_text(host_ip, sizeof host_ip, ip);
    pthread_mutex_lock(&lock);
    host_port = atoi(port);
    retries++;
    pthread_mutex_unlock(&lock);
    set_state(env, self, 2);

    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd < 0) {
        snprintf(text, sizeof text, "Cannot create a socket: %s", strerror(errno));
        report_error(env, self, text);
        freeaddrinfo(res);
        return -1;
    }
    /* protect(): the server connection must not go through the tunnel */
    call_int(env, self, "setMode", fd);
    set_state(env, self, 3);
    set_text(status_text, sizeof status_text, "TCP connect");
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    rc = connect(fd, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    if (rc < 0 && errno != EINPROGRESS) {
        snprintf(text, sizeof text, "Connection to %s port %s failed: %s", ip, port, strerror(errno));
        report_error(env, self, text);
        close(fd);
        return -1;
    }
    if (rc < 0) {
        struct pollfd p[2] = {{fd, POLLOUT, 0}, {wake_pipe[0], POLLIN, 0}};
        int waited = 0;
        while (!stop_requested && waited < 15000) {
            int n = poll(p, 2, 500);
            if (n > 0 && (p[0].revents & (POLLOUT | POLLERR | POLLHUP))) {
                break;
            }
            if (n > 0 && (p[1].revents & POLLIN)) {
                drain_wake();
            }
            waited += 500;
        }
        int err = 0;
        socklen_t len = sizeof err;
        if (stop_requested) {
            close(fd);
            return -1;
        }
        if (!(p[0].revents & (POLLOUT | POLLERR | POLLHUP))) {
            err = ETIMEDOUT;
        } else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0) {
            err = errno;
        }
        if (err != 0) {
            snprintf(text, sizeof text, "Connection to %s port %s failed: %s", ip, port, strerror(err));
            report_error(env, self, text);
            close(fd);
            return -1;
        }
    }
    set_text(status_text, sizeof status_text, "TCP connected");
    return fd;
}

/* ---------------------------------------------------------------- n() */

static char *arg_value(char *arg, const char *key) {
    size_t n = strlen(key);
    return strncmp(arg, key, n) == 0 ? arg + n : NULL;
}

/* Splits "a/p" into a and p (default def). */
static int split_prefix(char *text, int def) {
    char *slash = strchr(text, '/');
    if (slash == NULL) {
        return def;
    }
    *slash = 0;
    return atoi(slash + 1);
}

JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_n(JNIEnv *env, jobject self, jint vpn_id, jobjectArray args) {
    char *servers[MAX_SERVERS], *routes[MAX_ITEMS], *dns[MAX_ITEMS], *domains[MAX_ITEMS];
    int n_servers = 0, n_routes = 0, n_dns = 0, n_domains = 0, mtu = 0, mtus[MAX_SERVERS] = {0};
    char *address = NULL;
    char *copies[4 * MAX_ITEMS];
    int n_copies = 0;

    /* A stop that came before this call (h() while the thread was starting) ends it at once; the
     * flags are cleared when n() returns, so new arguments (setArgs) start a fresh session. */
    if (wake_pipe[0] < 0 && pipe(wake_pipe) == 0) {
        fcntl(wake_pipe[0], F_SETFL, O_NONBLOCK);
        fcntl(wake_pipe[1], F_SETFL, O_NONBLOCK);
    }
    drain_wake();
    pthread_mutex_lock(&lock);
    last_error[0] = status_text[0] = host_ip[0] = 0;
    host_port = server_index = retries = 0;
    snprintf(session_info, sizeof session_info, "stand-in engine (no SSTP)");
    pthread_mutex_unlock(&lock);

    jsize count = args != NULL ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 0; i < count && n_copies < 4 * MAX_ITEMS; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        if (s == NULL) {
            continue;
        }
        const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
        char *arg = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
        (*env)->DeleteLocalRef(env, s);
        copies[n_copies++] = arg;
        char *v;
        if ((v = arg_value(arg, "server=")) && n_servers < MAX_SERVERS) servers[n_servers++] = v;
        else if ((v = arg_value(arg, "route=")) && n_routes < MAX_ITEMS) routes[n_routes++] = v;
        else if ((v = arg_value(arg, "dns=")) && n_dns < MAX_ITEMS) dns[n_dns++] = v;
        else if ((v = arg_value(arg, "domain=")) && n_domains < MAX_ITEMS) domains[n_domains++] = v;
        else if ((v = arg_value(arg, "address="))) address = v;
        else if ((v = arg_value(arg, "mtu="))) *(n_servers > 0 ? &mtus[n_servers - 1] : &mtu) = atoi(v);
    }

    int sock = -1;
    int tun = -1;
    char host[256], port[16];
    if (n_servers == 0) {
        report_error(env, self, "No server is configured");
    }
    int i = 0;
    for (; i < n_servers && sock < 0 && !stop_requested; i++) {
        pthread_mutex_lock(&lock);
        server_index = i;
        pthread_mutex_unlock(&lock);
        snprintf(host, sizeof host, "%s", servers[i]);
        char *colon = strrchr(host, ':');
        snprintf(port, sizeof port, "%s", colon ? colon + 1 : "443");
        if (colon) {
            *colon = 0;
        }
        set_state(env, self, 1);
        sock = open_server(env, self, host, port);
    }

    if (sock >= 0 && !stop_requested) {
        char user[256], password[256];
        if (!ask_credentials(env, self, 0, user, password, sizeof user)) {
            report_error(env, self, "No credentials were given");
            close(sock);
            sock = -1;
        }
        memset(password, 0, sizeof password);
    }

    if (sock >= 0 && !stop_requested) {
        set_text(status_text, sizeof status_text, "Configuring the tunnel");
        char derived[64];
        int prefix;
        if (address != NULL) {
            prefix = split_prefix(address, 32);
        } else {
            /* a link-local address made from the last two bytes of the server's address */
            unsigned char a = 1, b = 1;
            struct in_addr in4;
            pthread_mutex_lock(&lock);
            if (inet_pton(AF_INET, host_ip, &in4) == 1) {
                a = ((unsigned char *) &in4)[2];
                b = ((unsigned char *) &in4)[3];
            }
            pthread_mutex_unlock(&lock);
            if (a == 0 || a == 255) a = 1;
            if (b == 0 || b == 255) b = 1;
            snprintf(derived, sizeof derived, "169.254.%u.%u", a, b);
            address = derived;
            prefix = 16;
        }
        unsigned char hello[2];
        int tap = recv(sock, hello, 2, MSG_PEEK | MSG_DONTWAIT) == 2 && hello[0] == 0 && hello[1] == 0;
        struct in_addr gw = {0};
        if (tap && recv(sock, hello, 2, 0) == 2 && inet_pton(AF_INET, address, &gw) == 1 && prefix > 0 && prefix < 31) {
            gw.s_addr = htonl((ntohl(gw.s_addr) & (0xffffffffu << (32 - prefix))) + 1);
        }
        send_address(env, self, address, prefix);
        for (int i = 0; i < n_routes; i++) {
            int p = split_prefix(routes[i], 32);
            send_route(env, self, routes[i], p);
        }
        /* i is one past the server that connected */
        if (mtus[i - 1] > 0 || mtu > 0) {
            call_int(env, self, "applyOption", mtus[i - 1] > 0 ? mtus[i - 1] : mtu);
        }
        for (int i = 0; i < n_dns; i++) {
            call_string(env, self, "sendLog", dns[i]);
        }
        for (int i = 0; i < n_domains; i++) {
            call_string(env, self, "sendStatus", domains[i]);
        }
        tun = read_status(env, self, (int) ntohl(gw.s_addr), tap);
        if (tun < 0) {
            report_error(env, self, "The VPN interface was not given");
        } else if (!tap) {
            set_state(env, self, 4);
        }
    }

    /* the session: tun <-> TCP, counted, until stopped */
    uint64_t bytes_in = 0, bytes_out = 0;
    long last_stats = now_ms();
    unsigned char packet[65536 + 2];
    unsigned char frame[65536 + 2];
    size_t frame_len = 0;
    while (tun >= 0 && !stop_requested) {
        if (pause_requested) {
            pause_requested = 0;
            set_state(env, self, 7);
            if (sock >= 0) {
                close(sock);
                sock = -1;
            }
            frame_len = 0;
            set_state(env, self, 8);
        }
        if (resume_requested) {
            resume_requested = 0;
            if (sock < 0) {
                sock = open_server(env, self, host, port);
                if (sock >= 0) {
                    set_state(env, self, 4);
                } else {
                    set_state(env, self, 8);
                }
            }
        }
        struct pollfd p[3];
        int np = 0;
        p[np].fd = wake_pipe[0]; p[np].events = POLLIN; p[np++].revents = 0;
        if (sock >= 0) {
            p[np].fd = tun; p[np].events = POLLIN; p[np++].revents = 0;
            p[np].fd = sock; p[np].events = POLLIN; p[np++].revents = 0;
        }
        int n = poll(p, np, 1000);
        if (n > 0 && (p[0].revents & POLLIN)) {
            drain_wake();
        }
        if (n > 0 && sock >= 0 && (p[1].revents & POLLIN)) {
            ssize_t len = read(tun, packet + 2, 65535);
            if (len > 0) {
                put_u16(packet, (unsigned) len);
                if (send(sock, packet, (size_t) len + 2, MSG_NOSIGNAL) == len + 2) {
                    bytes_out += (uint64_t) len;
                }
            }
        }
        if (n > 0 && sock >= 0 && (p[2].revents & (POLLIN | POLLHUP | POLLERR))) {
            ssize_t len = recv(sock, frame + frame_len, sizeof frame - frame_len, 0);
            if (len <= 0) {
                char text[128];
                snprintf(text, sizeof text, "The server closed the connection");
                report_error(env, self, text);
                close(sock);
                sock = -1;
                frame_len = 0;
                set_state(env, self, 8);
            } else {
                frame_len += (size_t) len;
                while (frame_len >= 2) {
                    size_t size = ((size_t) frame[0] << 8) | frame[1];
                    if (frame_len < size + 2) {
                        break;
                    }
                    bytes_in += (uint64_t) size;
                    if (size > 0 && write(tun, frame + 2, size) < 0) {
                        /* a packet the interface refuses is dropped */
                    }
                    memmove(frame, frame + size + 2, frame_len - size - 2);
                    frame_len -= size + 2;
                }
            }
        }
        long now = now_ms();
        if (now - last_stats >= 1000) {
            send_stats(vpn_id, bytes_in, bytes_out, (int) (now - last_stats));
            last_stats = now;
        }
    }

    /* the last counts, so the session's record holds all of its bytes */
    send_stats(vpn_id, bytes_in, bytes_out, (int) (now_ms() - last_stats));
    set_state(env, self, 5);
    if (sock >= 0) {
        close(sock);
    }
    for (int i = 0; i < n_copies; i++) {
        free(copies[i]);
    }
    stop_requested = pause_requested = resume_requested = 0;
    return 0;
}

/* h(): end the session (disconnect, or new args waiting) */
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_h(JNIEnv *env, jobject self) {
    stop_requested = 1;
    wake();
}

/* d(): stop */
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_d(JNIEnv *env, jobject self) {
    stop_requested = 1;
    wake();
}

/* k(): pause */
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_k(JNIEnv *env, jobject self) {
    pause_requested = 1;
    wake();
}

/* l(): resume */
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_l(JNIEnv *env, jobject self) {
    resume_requested = 1;
    wake();
}

/* e(fd): release the tun descriptor */
JNIEXPORT void JNICALL Java_it_valrevan_sstpvpn_SstpClient_e__I(JNIEnv *env, jobject self, jint fd) {
    if (fd >= 0) {
        close(fd);
    }
}

static jstring text_of(JNIEnv *env, const char *text) {
    char copy[320];
    pthread_mutex_lock(&lock);
    snprintf(copy, sizeof copy, "%s", text);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, copy);
}

static jint int_of(const int *value) {
    pthread_mutex_lock(&lock);
    jint v = *value;
    pthread_mutex_unlock(&lock);
    return v;
}

/* e(): last error */
JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_e__(JNIEnv *env, jobject self) {
    return text_of(env, last_error);
}

/* j(): resolved server address */
JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_j(JNIEnv *env, jobject self) {
    return text_of(env, host_ip);
}

/* g(): server port */
JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_g(JNIEnv *env, jobject self) {
    return int_of(&host_port);
}

/* f(): index of the server entry being tried */
JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_f(JNIEnv *env, jobject self) {
    return int_of(&server_index);
}

/* i(): status text */
JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_i(JNIEnv *env, jobject self) {
    return text_of(env, status_text);
}

/* m(): connection attempts so far */
JNIEXPORT jint JNICALL Java_it_valrevan_sstpvpn_SstpClient_m(JNIEnv *env, jobject self) {
    return int_of(&retries);
}

/* c(): session information */
JNIEXPORT jstring JNICALL Java_it_valrevan_sstpvpn_SstpClient_c(JNIEnv *env, jobject self) {
    return text_of(env, session_info);
}

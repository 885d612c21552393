/*
 * STAND-IN for libtapemulator (JNI of it.valrevan.tapemulator.TapEmulator). It is not the TAP
 * emulator of the product: it does the least that lets TapEmulator's code run for real.
 *
 *   a()            nothing to set up;
 *   b(kind, out)   a connected pair of datagram sockets (kind 5: the frames side towards the engine,
 *                  kind 2: the ARP/DHCP side), written into out[0] and out[1];
 *   c(fd)          closes fd;
 *   d(...)         bridges until h(): IP packets read from the VPN interface (cookie) go to tunFd
 *                  inside an Ethernet header (VLAN tag when vlan > 0), frames read from tunFd and
 *                  arpFd go to the interface without their Ethernet header;
 *   e(...)         DHCP: this stand-in has no DHCP client; it waits timeout seconds (or until h())
 *                  and answers false, so TapEmulator reports the timeout;
 *   f(...)         router solicitation: none is sent, false;
 *   g(...)         router advertisement: waits timeout seconds (or until h()) and answers 0;
 *   h(fd)          ends d(), e() and g().
 */
// link: -lpthread
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int wake_pipe[2] = {-1, -1};
static volatile int stop_requested;

static void ensure_pipe(void) {
    if (wake_pipe[0] < 0 && pipe(wake_pipe) == 0) {
        fcntl(wake_pipe[0], F_SETFL, O_NONBLOCK);
        fcntl(wake_pipe[1], F_SETFL, O_NONBLOCK);
    }
}

/* Waits up to seconds, or until h(); returns when either happens. */
static void wait_stop(int seconds) {
    ensure_pipe();
    int left = seconds * 1000;
    while (!stop_requested && left > 0) {
        struct pollfd p = {wake_pipe[0], POLLIN, 0};
        int step = left > 500 ? 500 : left;
        if (poll(&p, 1, step) > 0) {
            char buf[16];
            while (read(wake_pipe[0], buf, sizeof buf) > 0) {
            }
        }
        left -= step;
    }
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_a(JNIEnv *env, jobject self) {
    ensure_pipe();
    stop_requested = 0;
}

JNIEXPORT jboolean JNICALL Java_it_valrevan_tapemulator_TapEmulator_b(JNIEnv *env, jobject self, jint kind, jintArray out) {
    int fds[2];
    if (out == NULL || (*env)->GetArrayLength(env, out) < 2 || socketpair(AF_UNIX, SOCK_DGRAM, 0, fds) != 0) {
        return JNI_FALSE;
    }
    jint values[2] = {fds[0], fds[1]};
    (*env)->SetIntArrayRegion(env, out, 0, 2, values);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_c(JNIEnv *env, jobject self, jint fd) {
    if (fd >= 0) {
        close(fd);
    }
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_d(JNIEnv *env, jobject self, jint arp_fd, jint tun_fd,
        jint cookie, jint port, jbyteArray mac, jint mtu_offset, jint flags, jstring dev, jshort vlan) {
    unsigned char own[6] = {0};
    if (mac != NULL && (*env)->GetArrayLength(env, mac) >= 6) {
        (*env)->GetByteArrayRegion(env, mac, 0, 6, (jbyte *) own);
    }
    ensure_pipe();
    unsigned char buf[65536 + 18];
    int header = vlan > 0 ? 18 : 14;
    while (!stop_requested) {
        struct pollfd p[4] = {{wake_pipe[0], POLLIN, 0}, {cookie, POLLIN, 0}, {tun_fd, POLLIN, 0}, {arp_fd, POLLIN, 0}};
        int n = poll(p, 4, 1000);
        if (n <= 0) {
            continue;
        }
        if (p[0].revents & POLLIN) {
            char tmp[16];
            while (read(wake_pipe[0], tmp, sizeof tmp) > 0) {
            }
        }
        if (p[1].revents & POLLIN) {
            ssize_t len = read(cookie, buf + header, 65536);
            if (len > 0) {
                memset(buf, 0xff, 6);            /* destination: broadcast, no ARP table here */
                memcpy(buf + 6, own, 6);
                int t = 12;
                if (vlan > 0) {
                    buf[12] = 0x81; buf[13] = 0x00;
                    buf[14] = (unsigned char) ((vlan >> 8) & 0x0f); buf[15] = (unsigned char) vlan;
                    t = 16;
                }
                int version = buf[header] >> 4;
                buf[t] = version == 6 ? 0x86 : 0x08;
                buf[t + 1] = version == 6 ? 0xdd : 0x00;
                if (send(tun_fd, buf, (size_t) len + header, MSG_NOSIGNAL) < 0) {
                    /* the engine side is gone; h() or the close of the descriptors ends the loop */
                }
            }
        }
        for (int i = 2; i < 4; i++) {
            if (p[i].revents & POLLIN) {
                ssize_t len = recv(p[i].fd, buf, sizeof buf, 0);
                int h = len >= 18 && buf[12] == 0x81 && buf[13] == 0x00 ? 18 : 14;
                int type = len >= h ? (buf[h - 2] << 8) | buf[h - 1] : 0;
                if ((type == 0x0800 || type == 0x86dd) && write(cookie, buf + h, (size_t) len - h) < 0) {
                    /* a packet the interface refuses is dropped */
                }
            } else if (p[i].revents & (POLLHUP | POLLERR | POLLNVAL)) {
                stop_requested = 1;
            }
        }
    }
    stop_requested = 0;
}

JNIEXPORT jboolean JNICALL Java_it_valrevan_tapemulator_TapEmulator_e(JNIEnv *env, jobject self, jint arp_fd, jint tun_fd,
        jbyteArray mac, jstring dev, jint timeout, jshort vlan, jshort dhcp_flags) {
    wait_stop(timeout);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_it_valrevan_tapemulator_TapEmulator_f(JNIEnv *env, jobject self, jint tun_fd,
        jbyteArray mac, jbyteArray gateway, jshort vlan) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_it_valrevan_tapemulator_TapEmulator_g(JNIEnv *env, jobject self, jint arp_fd, jint tun_fd,
        jbyteArray mac, jbyteArray link_local, jint timeout, jshort vlan) {
    wait_stop(timeout);
    return 0;
}

JNIEXPORT void JNICALL Java_it_valrevan_tapemulator_TapEmulator_h(JNIEnv *env, jobject self, jint fd) {
    stop_requested = 1;
    ensure_pipe();
    char b = 1;
    if (write(wake_pipe[1], &b, 1) < 0) {
        /* already awake */
    }
}

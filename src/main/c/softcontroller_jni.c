/*
 * lib18p-soft-controller-jni: the native half of the Wi-Fi transport (JniHandler) and the
 * tar.bz2 extraction of downloaded asset bundles (TarBzipExtractor).
 *
 * Wi-Fi: one UDP client socket. Every send is one datagram to <box>:32002 in the framed protocol
 * of the Java packets: [int32 big-endian length][type byte][body, big-endian]. The box is named by
 * the int WifiController.ipToInt packs (first octet in the low byte). The replies of the box are
 * read by startSoftControllerDataPollJni: type 25 (connect reply) makes the sender the server,
 * type 18 (keep-alive reply) counts, type 13 (app status) records an app change.
 */
#include <jni.h>
#include <bzlib.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define BOX_PORT 32002

static int sock = -1;
static volatile jint server_ip = 0;
static volatile jint keep_alive_count = 0;
static volatile jint app_support = 0, app_buttons = 0, app_changed = 0;

static void put_be32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get_be32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

/* Sends [length][type][body] to the box; 0 on success as the Java side expects. */
static jint send_frame(jint ctrl, uint8_t type, const uint8_t *body, int n) {
    uint8_t buf[64];
    struct sockaddr_in to;
    uint32_t ip = (uint32_t) ctrl;
    if (sock < 0 || ctrl == 0) {
        return -1;
    }
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons(BOX_PORT);
    to.sin_addr.s_addr = htonl(((ip & 0xff) << 24) | (((ip >> 8) & 0xff) << 16) | (((ip >> 16) & 0xff) << 8) | (ip >> 24));
    put_be32(buf, n + 1);
    buf[4] = type;
    memcpy(buf + 5, body, n);
    return sendto(sock, buf, n + 5, 0, (struct sockaddr *) &to, sizeof to) == n + 5 ? 0 : -1;
}

static jint send_ints(jint ctrl, uint8_t type, jint a, jint b) {
    uint8_t body[8];
    put_be32(body, a);
    put_be32(body + 4, b);
    return send_frame(ctrl, type, body, 8);
}

#define JNI(name) Java_com_torvonix_softcontroller_lib_core_JniHandler_##name

JNIEXPORT jint JNICALL JNI(wifiCreateSoftControllerClientSocketJni)(JNIEnv *env, jobject self) {
    struct sockaddr_in any;
    if (sock >= 0) {
        close(sock);
    }
    server_ip = keep_alive_count = app_changed = 0;
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0) {
        return -1;
    }
    memset(&any, 0, sizeof any);
    any.sin_family = AF_INET;
    if (bind(sock, (struct sockaddr *) &any, sizeof any) < 0 || fcntl(sock, F_SETFL, O_NONBLOCK) < 0) {
        close(sock);
        sock = -1;
        return -1;
    }
    return sock;
}

JNIEXPORT void JNICALL JNI(wifiCloseSoftControllerClientSocketJni)(JNIEnv *env, jobject self) {
    if (sock >= 0) {
        close(sock);
    }
    sock = -1;
    server_ip = 0;
}

/* Reads every datagram waiting on the socket; returns how many were read. */
JNIEXPORT jint JNICALL JNI(startSoftControllerDataPollJni)(JNIEnv *env, jobject self) {
    uint8_t buf[1500];
    struct sockaddr_in from;
    socklen_t len = sizeof from;
    int n, count = 0;
    while (sock >= 0 && (n = recvfrom(sock, buf, sizeof buf, 0, (struct sockaddr *) &from, &len)) > 0) {
        uint32_t ip = ntohl(from.sin_addr.s_addr);
        len = sizeof from;
        count++;
        if (n < 5 || get_be32(buf) + 4 > (uint32_t) n) {
            continue;
        }
        switch (buf[4]) {
            case 25:
                server_ip = (jint) ((ip >> 24) | (((ip >> 16) & 0xff) << 8) | (((ip >> 8) & 0xff) << 16) | ((ip & 0xff) << 24));
                break;
            case 18:
                keep_alive_count++;
                break;
            case 13:
                if (n >= 17 && (get_be32(buf + 5) & 1)) {
                    app_support = get_be32(buf + 9);
                    app_buttons = get_be32(buf + 13);
                    app_changed = 1;
                }
                break;
        }
    }
    return count;
}

JNIEXPORT jint JNICALL JNI(wifiGetSoftControllerServerIPAddrJni)(JNIEnv *env, jobject self) {
    return server_ip;
}

JNIEXPORT jint JNICALL JNI(wifiGetConnectedKeepAliveCountJni)(JNIEnv *env, jobject self) {
    return keep_alive_count;
}

JNIEXPORT jint JNICALL JNI(checkAppSupportChangedJni)(JNIEnv *env, jobject self, jintArray info) {
    jint values[2];
    values[0] = app_support;
    values[1] = app_buttons;
    (*env)->SetIntArrayRegion(env, info, 0, 2, values);
    return app_changed;
}

JNIEXPORT void JNICALL JNI(resetIsCurrentAppChangedJni)(JNIEnv *env, jobject self) {
    app_changed = 0;
}

JNIEXPORT jint JNICALL JNI(wifiSendConnectRequestJni)(JNIEnv *env, jobject self, jint ctrl) {
    return send_frame(ctrl, 24, NULL, 0);
}

JNIEXPORT jint JNICALL JNI(wifiSendDisconnectRequestJni)(JNIEnv *env, jobject self, jint ctrl) {
    return send_frame(ctrl, 11, NULL, 0);
}

JNIEXPORT jint JNICALL JNI(wifiSendKeepAliveJni)(JNIEnv *env, jobject self, jint ctrl) {
    return send_frame(ctrl, 7, NULL, 0);
}

JNIEXPORT jint JNICALL JNI(wifiSendGamepadPacketJni)(JNIEnv *env, jobject self, jint ctrl, jint code, jint value) {
    return send_ints(ctrl, 1, code, value);
}

JNIEXPORT jint JNICALL JNI(wifiSendTouchpadButtonPacketJni)(JNIEnv *env, jobject self, jint ctrl, jint a, jint b) {
    return send_ints(ctrl, 2, a, b);
}

JNIEXPORT jint JNICALL JNI(wifiSendTouchpadPacketJni)(JNIEnv *env, jobject self, jint ctrl, jint dx, jint dy) {
    return send_ints(ctrl, 3, dx, dy);
}

JNIEXPORT jint JNICALL JNI(wifiSendAirMouseButtonPacketJni)(JNIEnv *env, jobject self, jint ctrl, jint a, jint b) {
    return send_ints(ctrl, 4, a, b);
}

JNIEXPORT jint JNICALL JNI(wifiSendAirMousePacketJni)(JNIEnv *env, jobject self, jint ctrl, jint dx, jint dy) {
    return send_ints(ctrl, 5, dx, dy);
}

JNIEXPORT jint JNICALL JNI(wifiSendSetModeRequestJni)(JNIEnv *env, jobject self, jint ctrl, jint mode) {
    uint8_t body = (uint8_t) mode;
    return send_frame(ctrl, 6, &body, 1);
}

JNIEXPORT jint JNICALL JNI(wifiSendAccelPacketJni)(JNIEnv *env, jobject self, jint ctrl, jfloat x, jfloat y, jfloat z) {
    uint8_t body[12];
    uint32_t v;
    memcpy(&v, &x, 4); put_be32(body, v);
    memcpy(&v, &y, 4); put_be32(body + 4, v);
    memcpy(&v, &z, 4); put_be32(body + 8, v);
    return send_frame(ctrl, 9, body, 12);
}

JNIEXPORT jint JNICALL JNI(wifiSendGestureMotionPacketJni)(JNIEnv *env, jobject self, jint ctrl, jint gesture) {
    uint8_t body[4];
    put_be32(body, gesture);
    return send_frame(ctrl, 10, body, 4);
}

/* ---- tar.bz2 ---- */

static void make_dirs(char *path) {
    char *p;
    for (p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0755);
            *p = '/';
        }
    }
    mkdir(path, 0755);
}

static int read_full(BZFILE *bz, char *buf, int n) {
    int got = 0, err = BZ_OK, r;
    while (got < n && err == BZ_OK) {
        r = BZ2_bzRead(&err, bz, buf + got, n - got);
        if (err != BZ_OK && err != BZ_STREAM_END) {
            return -1;
        }
        got += r;
    }
    return got;
}

/* Extracts the ustar entries (files and directories) of a .tar.bz2 into dest; 0 on success. */
JNIEXPORT jint JNICALL Java_com_torvonix_softcontroller_lib_core_TarBzipExtractor_extract_1bzip2(JNIEnv *env, jclass cls, jstring jfile, jstring jdest) {
    const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    char header[512], path[4096], name[260], data[512];
    int err, ret = -1;
    FILE *in = fopen(file, "rb");
    BZFILE *bz = in ? BZ2_bzReadOpen(&err, in, 0, 0, NULL, 0) : NULL;
    while (bz != NULL) {
        long size, left;
        FILE *out = NULL;
        int got = read_full(bz, header, 512);
        if (got != 512 || header[0] == 0) {
            ret = got == 512 || got == 0 ? 0 : -1;
            break;
        }
        size = strtol(header + 124, NULL, 8);
        if (header[345] != 0) {
            snprintf(name, sizeof name, "%.155s/%.100s", header + 345, header);
        } else {
            snprintf(name, sizeof name, "%.100s", header);
        }
        snprintf(path, sizeof path, "%s/%s", dest, name);
        if (header[156] == '5') {
            make_dirs(path);
        } else if (header[156] == '0' || header[156] == 0) {
            char *slash = strrchr(path, '/');
            *slash = 0;
            make_dirs(path);
            *slash = '/';
            out = fopen(path, "wb");
        }
        for (left = (size + 511) / 512 * 512; left > 0; left -= 512) {
            if (read_full(bz, data, 512) != 512) {
                left = -1;
                break;
            }
            if (out != NULL) {
                fwrite(data, 1, size > 512 ? 512 : size, out);
                size -= 512;
            }
        }
        if (out != NULL) {
            fclose(out);
        }
        if (left < 0) {
            break;
        }
    }
    if (bz != NULL) {
        BZ2_bzReadClose(&err, bz);
    }
    if (in != NULL) {
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, jfile, file);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    return ret;
}

/*
 * tpvserie: puerto serie Linux a bajo nivel para expo.modules.tpvimpresora.Serie (JNI).
 * Cada función devuelve lo que dice el KDoc de Serie; los errores, como -errno.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

static speed_t velocidad(jint baudios) {
    switch (baudios) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

static long long ahora_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Puerto en crudo: sin eco ni traducciones, lecturas que vuelven en seguida (el plazo lo pone poll). */
static jint abrir_configurado(JNIEnv *env, jstring ruta, jint baudios, jint bits, jint paridad, jint parada) {
    static const tcflag_t tamanos[] = {CS5, CS6, CS7, CS8};
    speed_t v = velocidad(baudios);
    if (v == 0 || bits < 5 || bits > 8 || paridad < 0 || paridad > 2 || parada < 1 || parada > 2) return -EINVAL;

    const char *camino = (*env)->GetStringUTFChars(env, ruta, NULL);
    if (camino == NULL) return -ENOMEM;
    int fd = open(camino, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC);
    int error = errno;
    (*env)->ReleaseStringUTFChars(env, ruta, camino);
    if (fd < 0) return -error;

    struct termios t;
    if (tcgetattr(fd, &t) != 0) {
        error = errno;
        close(fd);
        return -error;
    }
    cfmakeraw(&t);
    cfsetispeed(&t, v);
    cfsetospeed(&t, v);
    t.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
    t.c_cflag |= tamanos[bits - 5] | CLOCAL | CREAD;
    if (paridad != 0) t.c_cflag |= PARENB;
    if (paridad == 1) t.c_cflag |= PARODD;
    if (parada == 2) t.c_cflag |= CSTOPB;
    t.c_cc[VMIN] = 0;
    t.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &t) != 0) {
        error = errno;
        close(fd);
        return -error;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

JNIEXPORT jint JNICALL Java_expo_modules_tpvimpresora_Serie_abrirConfigurado(
        JNIEnv *env, jclass clase, jstring ruta, jint baudios, jint bits, jint paridad, jint parada) {
    return abrir_configurado(env, ruta, baudios, bits, paridad, parada);
}

JNIEXPORT jint JNICALL Java_expo_modules_tpvimpresora_Serie_abrir(JNIEnv *env, jclass clase, jstring ruta, jint baudios) {
    return abrir_configurado(env, ruta, baudios, 8, 0, 1);
}

/* 0 si no llega nada en plazoMs; un puerto que se ha ido (cuelgue o fin de datos) da -EIO. */
JNIEXPORT jint JNICALL Java_expo_modules_tpvimpresora_Serie_leer(
        JNIEnv *env, jclass clase, jint fd, jbyteArray datos, jint plazoMs) {
    struct pollfd p = {fd, POLLIN, 0};
    int listo = poll(&p, 1, plazoMs);
    if (listo < 0) return errno == EINTR ? 0 : -errno;
    if (listo == 0) return 0;
    if (p.revents & POLLNVAL) return -EBADF;
    if (!(p.revents & POLLIN)) return -EIO;

    jsize largo = (*env)->GetArrayLength(env, datos);
    jbyte *buffer = malloc(largo > 0 ? largo : 1);
    if (buffer == NULL) return -ENOMEM;
    ssize_t n = read(fd, buffer, largo);
    int error = errno;
    if (n > 0) (*env)->SetByteArrayRegion(env, datos, 0, (jsize) n, buffer);
    free(buffer);
    if (n > 0) return (jint) n;
    if (n == 0) return -EIO;
    return (error == EAGAIN || error == EINTR) ? 0 : -error;
}

/* Todo el buffer o -ETIMEDOUT si no cabe en plazoMs. */
JNIEXPORT jint JNICALL Java_expo_modules_tpvimpresora_Serie_escribir(
        JNIEnv *env, jclass clase, jint fd, jbyteArray datos, jint plazoMs) {
    jsize largo = (*env)->GetArrayLength(env, datos);
    jbyte *buffer = (*env)->GetByteArrayElements(env, datos, NULL);
    if (buffer == NULL) return -ENOMEM;
    long long limite = ahora_ms() + plazoMs;
    jsize escritos = 0;
    jint resultado = 0;
    while (escritos < largo) {
        long long queda = limite - ahora_ms();
        if (queda <= 0) {
            resultado = -ETIMEDOUT;
            break;
        }
        struct pollfd p = {fd, POLLOUT, 0};
        int listo = poll(&p, 1, (int) queda);
        if (listo < 0 && errno != EINTR) {
            resultado = -errno;
            break;
        }
        if (listo <= 0) continue;
        if (p.revents & (POLLERR | POLLHUP | POLLNVAL)) {
            resultado = (p.revents & POLLNVAL) ? -EBADF : -EIO;
            break;
        }
        ssize_t n = write(fd, buffer + escritos, largo - escritos);
        if (n < 0) {
            if (errno == EAGAIN || errno == EINTR) continue;
            resultado = -errno;
            break;
        }
        escritos += (jsize) n;
    }
    (*env)->ReleaseByteArrayElements(env, datos, buffer, JNI_ABORT);
    return resultado < 0 ? resultado : escritos;
}

/*
 * Stand-in for the native library yas_gmssl_jni, which can't be had here: the JNI functions of
 * the native methods of com.velvano.protocol.jni.GmEncryptDll, GmsslDll and YasUKeyDll.
 * - GmEncryptDll does the real work through OpenSSL 3: SM3 (the handle is an EVP_MD_CTX) and
 *   SM4-CBC with PKCS#7 padding.
 * - GmsslDll speaks no TLCP: the context keeps the CA file, certificate and key it is given, the
 *   handshake succeeds and send/receive move the bytes over the socket unchanged.
 * - YasUKeyDll is no device: the devices are the comma-separated names of YAS_UKEY_DEVICES, the
 *   PIN is YAS_UKEY_PIN, and a signature is the SM3 digest of the data.
 * Results: 0 (or a count) on success, negative on failure.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>

#define JNI(type, cls, name) JNIEXPORT type JNICALL Java_com_velvano_protocol_jni_##cls##_##name
#define PTR(h) ((void *) (intptr_t) (h))
#define HANDLE(p) ((jlong) (intptr_t) (p))

#define ENV_FUNCTIONS(cls) \
    JNI(jint, cls, initEnv)(JNIEnv *env, jclass c) { return 0; } \
    JNI(jint, cls, releaseEnv)(JNIEnv *env, jclass c) { return 0; }

ENV_FUNCTIONS(GmEncryptDll)
ENV_FUNCTIONS(GmsslDll)
ENV_FUNCTIONS(YasUKeyDll)

/* ---- GmEncryptDll ---- */

JNI(jlong, GmEncryptDll, sm3CtxNew)(JNIEnv *env, jclass c)
{
    return HANDLE(EVP_MD_CTX_new());
}

JNI(void, GmEncryptDll, sm3CtxFree)(JNIEnv *env, jclass c, jlong ctx)
{
    EVP_MD_CTX_free(PTR(ctx));
}

JNI(jint, GmEncryptDll, sm3Init)(JNIEnv *env, jclass c, jlong ctx)
{
    return EVP_DigestInit_ex(PTR(ctx), EVP_sm3(), NULL) == 1 ? 0 : -1;
}

JNI(jint, GmEncryptDll, sm3Update)(JNIEnv *env, jclass c, jlong ctx, jbyteArray data, jint off,
                                  jint len)
{
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = EVP_DigestUpdate(PTR(ctx), in + off, len);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return ok == 1 ? 0 : -1;
}

JNI(jint, GmEncryptDll, sm3Finish)(JNIEnv *env, jclass c, jlong ctx, jbyteArray out)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    if (EVP_DigestFinal_ex(PTR(ctx), md, &len) != 1)
        return -1;
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) md);
    return 0;
}

JNI(jbyteArray, GmEncryptDll, sm4CbcEncryptPadding)(JNIEnv *env, jclass c, jbyteArray key,
                                                   jbyteArray iv, jbyteArray data)
{
    unsigned char k[16], v[16];
    if ((*env)->GetArrayLength(env, key) != 16 || (*env)->GetArrayLength(env, iv) != 16)
        return NULL;
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *) k);
    (*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *) v);
    jsize len = (*env)->GetArrayLength(env, data);
    unsigned char *out = malloc(len + 16);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, last = 0;
    int ok = out != NULL && ctx != NULL
             && EVP_EncryptInit_ex(ctx, EVP_sm4_cbc(), NULL, k, v) == 1 /* pads by default */
             && EVP_EncryptUpdate(ctx, out, &n, (unsigned char *) in, len) == 1
             && EVP_EncryptFinal_ex(ctx, out + n, &last) == 1;
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jbyteArray result = ok ? (*env)->NewByteArray(env, n + last) : NULL;
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, n + last, (jbyte *) out);
    free(out);
    return result;
}

/* ---- GmsslDll ---- */

typedef struct {
    char *caFile, *certFile, *keyFile;
    int fd;
} TlcpCtx;

/* Keeps a copy of the file name in *slot if the file can be read. */
static int keep_file(JNIEnv *env, char **slot, jstring file)
{
    if (file == NULL)
        return -1;
    const char *name = (*env)->GetStringUTFChars(env, file, NULL);
    int ok = access(name, R_OK) == 0;
    if (ok) {
        free(*slot);
        *slot = strdup(name);
    }
    (*env)->ReleaseStringUTFChars(env, file, name);
    return ok ? 0 : -1;
}

JNI(jlong, GmsslDll, initTlcpCtx)(JNIEnv *env, jclass c)
{
    TlcpCtx *ctx = calloc(1, sizeof(TlcpCtx));
    if (ctx != NULL)
        ctx->fd = -1;
    return HANDLE(ctx);
}

JNI(jint, GmsslDll, setCaCertFile)(JNIEnv *env, jclass c, jlong ctx, jstring file)
{
    return keep_file(env, &((TlcpCtx *) PTR(ctx))->caFile, file);
}

/* The password of the key is not needed: nothing is decrypted here. */
JNI(jint, GmsslDll, setCerAndKey)(JNIEnv *env, jclass c, jlong ctx, jstring cer, jstring key,
                                 jstring password)
{
    TlcpCtx *t = PTR(ctx);
    return keep_file(env, &t->certFile, cer) == 0 && keep_file(env, &t->keyFile, key) == 0 ? 0 : -1;
}

JNI(jlong, GmsslDll, tlcpInit)(JNIEnv *env, jclass c, jlong ctx)
{
    return ctx != 0 ? 0 : -1;
}

JNI(jlong, GmsslDll, tlcpSetSocket)(JNIEnv *env, jclass c, jlong ctx, jint socket)
{
    ((TlcpCtx *) PTR(ctx))->fd = socket;
    return 0;
}

JNI(jlong, GmsslDll, tlcpHandShake)(JNIEnv *env, jclass c, jlong ctx, jint socket)
{
    ((TlcpCtx *) PTR(ctx))->fd = socket;
    return 0;
}

JNI(jint, GmsslDll, tlcpSend)(JNIEnv *env, jclass c, jlong ctx, jbyteArray buf, jint off, jint len)
{
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    ssize_t n = send(((TlcpCtx *) PTR(ctx))->fd, b + off, len, MSG_NOSIGNAL);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return n;
}

JNI(jint, GmsslDll, tlcpRecv)(JNIEnv *env, jclass c, jlong ctx, jbyteArray buf, jint off, jint len)
{
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    ssize_t n = recv(((TlcpCtx *) PTR(ctx))->fd, b + off, len, 0);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n;
}

/* Releases the context; the socket stays open for its owner. */
JNI(jlong, GmsslDll, shutdown)(JNIEnv *env, jclass c, jlong ctx)
{
    TlcpCtx *t = PTR(ctx);
    if (t == NULL)
        return -1;
    free(t->caFile);
    free(t->certFile);
    free(t->keyFile);
    free(t);
    return 0;
}

/* ---- YasUKeyDll: a device handle is a copy of the device name ---- */

JNI(jbyteArray, YasUKeyDll, enumDevs)(JNIEnv *env, jclass c)
{
    const char *devs = getenv("YAS_UKEY_DEVICES");
    size_t len = devs != NULL ? strlen(devs) : 0;
    char *list = malloc(len + 2);
    if (list == NULL)
        return NULL;
    memcpy(list, devs != NULL ? devs : "", len);
    list[len] = 0;
    list[len + 1] = 0;
    for (size_t i = 0; i < len; i++)
        if (list[i] == ',')
            list[i] = 0;
    /* "a,b" gives "a\0b\0\0"; no devices give "\0" */
    jsize size = len > 0 ? len + 2 : 1;
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) list);
    free(list);
    return out;
}

JNI(jlong, YasUKeyDll, connectDev)(JNIEnv *env, jclass c, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    char *dev = strdup(name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return HANDLE(dev);
}

JNI(jstring, YasUKeyDll, getDevInfo)(JNIEnv *env, jclass c, jlong dev)
{
    return (*env)->NewStringUTF(env, PTR(dev));
}

/* The application and the container are the device itself. */
JNI(jlong, YasUKeyDll, openApplication)(JNIEnv *env, jclass c, jlong dev)
{
    return dev;
}

JNI(jlong, YasUKeyDll, openContainer)(JNIEnv *env, jclass c, jlong app)
{
    return app;
}

JNI(jint, YasUKeyDll, verifyPIN)(JNIEnv *env, jclass c, jlong app, jstring pin)
{
    const char *want = getenv("YAS_UKEY_PIN");
    if (want == NULL || pin == NULL)
        return -1;
    const char *given = (*env)->GetStringUTFChars(env, pin, NULL);
    int ret = strcmp(want, given) == 0 ? 0 : -1;
    (*env)->ReleaseStringUTFChars(env, pin, given);
    return ret;
}

/* Empty data gives an empty array, which the caller reports as a sign error. */
JNI(jbyteArray, YasUKeyDll, uKeyECCExternalSign)(JNIEnv *env, jclass c, jlong dev, jlong con,
                                                jbyteArray data)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdLen = 0;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = len > 0 && EVP_Digest(in, len, md, &mdLen, EVP_sm3(), NULL);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jbyteArray out = (*env)->NewByteArray(env, ok ? mdLen : 0);
    if (ok && out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, mdLen, (jbyte *) md);
    return out;
}

JNI(jint, YasUKeyDll, disConnectDev)(JNIEnv *env, jclass c, jlong dev, jlong app, jlong con)
{
    free(PTR(dev));
    return 0;
}

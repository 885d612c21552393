/*
 * STAND-IN for libcertutils (JNI of the Kotlin object it.valrevan.certutils.CertUtils), written
 * with OpenSSL's libcrypto. It does the real work each caller needs; it holds no key or string of
 * the original library and decodes none of the app's hidden strings.
 *
 *  u/t  encrypt/decrypt(ctx, type, mode, iv, data): AES-256-CBC with a 32-byte key kept on the
 *       device (random, made on first use, in <filesDir>/certutils.key) mixed with the type and
 *       mode; t(u(x)) == x; a wrong key or damaged data gives null.
 *  n    (password, id, iv): 32 bytes, PBKDF2-HMAC-SHA256(password, salt iv, 1000*id rounds).
 *  m    (a, b, c, mode, buf): XORs buf in place with an AES-256-CTR key stream derived from
 *       a, b, c and mode, so the same call both encrypts and decrypts.
 *  a/b  (bytes): XOR with a SHA-256 key stream of this stand-in (b undoes a), z (bytes): bitwise
 *       NOT, v (bytes): SHA-256. Deterministic, so both sides of a comparison agree.
 *  e    subject of a PEM/DER certificate as "/CN=name/UID=x" (X509_NAME_oneline, non-ASCII bytes
 *       as \xNN); d: a DER certificate as PEM; f: SHA-256 fingerprint "AB:CD:..."; l: the
 *       certificate as text.
 *  c    (bytes, password): PKCS#12 to PEM (certificates, then the key); a wrong password throws
 *       it.valrevan.certutils.PasswordException; not PKCS#12 gives null.
 *  b/a  (bytes, password): a private key (PEM or DER, plain or encrypted) to PKCS#8 PEM, or null.
 *  h/g  (pem, password): decrypt an encrypted private key PEM (PKCS#8 / traditional PEM), or null
 *       for a wrong password; i (cert, key): the certificate when the key belongs to it, else null;
 *  j    (key, password): the key as encrypted PKCS#8 PEM (AES-256-CBC); an empty password gives
 *       it unencrypted.
 *  k    (EVP_PKEY handle, message): raw signature with the key, or null.
 *  o/p/q/y  descriptors of the on-demand service: o makes a socket pair, p writes a wake-up byte,
 *       q closes, y waits on (control, tun) and returns the destination address of the next
 *       packet read from the tun ("" after a wake-up or a packet that is not IP, null on error).
 *  x    licence response check: this stand-in holds no publisher key, so it verifies nothing and
 *       answers 1 (not valid); the licence check stays in force.
 *  r/s/w  device key id (SHA-256 of the key), 32 fresh random bytes, key status (1 = key present).
 */
// link: -lcrypto
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>
#include <arpa/inet.h>

#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

/* ---- helpers ---------------------------------------------------------------------------- */

static jbyteArray to_jbytes(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

/* Copies a Java byte array into malloc'ed memory (NUL added); NULL for a null array. */
static unsigned char *from_jbytes(JNIEnv *env, jbyteArray arr, int *len)
{
    if (arr == NULL) {
        *len = 0;
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) buf);
    buf[*len] = 0;
    return buf;
}

static char *from_jstring(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* The contents of a memory BIO as a Java string. */
static jstring bio_to_jstring(JNIEnv *env, BIO *bio)
{
    char *data;
    long len = BIO_get_mem_data(bio, &data);
    char *s = malloc(len + 1);
    memcpy(s, data, len);
    s[len] = 0;
    jstring out = (*env)->NewStringUTF(env, s);
    free(s);
    return out;
}

static X509 *read_cert(const unsigned char *data, int len)
{
    BIO *bio = BIO_new_mem_buf(data, len);
    X509 *cert = PEM_read_bio_X509(bio, NULL, NULL, NULL);
    BIO_free(bio);
    if (cert == NULL) {
        const unsigned char *p = data;
        cert = d2i_X509(NULL, &p, len);
    }
    ERR_clear_error();
    return cert;
}

static jstring subject_of(JNIEnv *env, X509 *cert)
{
    char *name = X509_NAME_oneline(X509_get_subject_name(cert), NULL, 0);
    jstring out = name != NULL ? (*env)->NewStringUTF(env, name) : NULL;
    OPENSSL_free(name);
    return out;
}

/* A private key from PEM or DER, plain or encrypted with password; NULL when none. */
static EVP_PKEY *read_key(const unsigned char *data, int len, const char *password)
{
    char *pass = (char *) (password != NULL ? password : "");
    BIO *bio = BIO_new_mem_buf(data, len);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, pass);
    BIO_free(bio);
    if (key == NULL) {
        const unsigned char *p = data;
        key = d2i_AutoPrivateKey(NULL, &p, len);
    }
    if (key == NULL) {
        bio = BIO_new_mem_buf(data, len);
        key = d2i_PKCS8PrivateKey_bio(bio, NULL, NULL, pass);
        BIO_free(bio);
    }
    ERR_clear_error();
    return key;
}

static jstring key_to_pem(JNIEnv *env, EVP_PKEY *key, const char *password)
{
    BIO *out = BIO_new(BIO_s_mem());
    int ok;
    if (password != NULL && *password)
        ok = PEM_write_bio_PKCS8PrivateKey(out, key, EVP_aes_256_cbc(), NULL, 0, NULL, (void *) password);
    else
        ok = PEM_write_bio_PKCS8PrivateKey(out, key, NULL, NULL, 0, NULL, NULL);
    jstring s = ok ? bio_to_jstring(env, out) : NULL;
    BIO_free(out);
    return s;
}

/* SHA-256 over several parts. */
static EVP_MD_CTX *sha_begin(void)
{
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_sha256(), NULL);
    return c;
}

static void sha_end(EVP_MD_CTX *c, unsigned char *out)
{
    EVP_DigestFinal_ex(c, out, NULL);
    EVP_MD_CTX_free(c);
}

/* SHA-256 key stream XOR: block i is SHA-256(label || i). */
static void xor_stream(unsigned char *buf, int len, const char *label)
{
    unsigned char block[SHA256_DIGEST_LENGTH];
    for (int i = 0; i < len; i++) {
        if (i % SHA256_DIGEST_LENGTH == 0) {
            uint32_t counter = htonl(i / SHA256_DIGEST_LENGTH);
            EVP_MD_CTX *c = sha_begin();
            EVP_DigestUpdate(c, label, strlen(label));
            EVP_DigestUpdate(c, &counter, sizeof(counter));
            sha_end(c, block);
        }
        buf[i] ^= block[i % SHA256_DIGEST_LENGTH];
    }
}

/* <filesDir>/certutils.key of the context, or NULL. */
static char *key_path(JNIEnv *env, jobject ctx)
{
    if (ctx == NULL)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, ctx);
    jmethodID getFilesDir = (*env)->GetMethodID(env, cls, "getFilesDir", "()Ljava/io/File;");
    jobject dir = getFilesDir != NULL ? (*env)->CallObjectMethod(env, ctx, getFilesDir) : NULL;
    if ((*env)->ExceptionCheck(env) || dir == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass fileCls = (*env)->GetObjectClass(env, dir);
    jmethodID getPath = (*env)->GetMethodID(env, fileCls, "getAbsolutePath", "()Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallObjectMethod(env, dir, getPath);
    char *dirPath = from_jstring(env, path);
    if (dirPath == NULL)
        return NULL;
    char *full = malloc(strlen(dirPath) + 32);
    sprintf(full, "%s/certutils.key", dirPath);
    free(dirPath);
    return full;
}

/* Reads the device key, making it on first use; 0 on success. */
static int device_key(JNIEnv *env, jobject ctx, unsigned char key[32], int create)
{
    char *path = key_path(env, ctx);
    if (path == NULL)
        return -1;
    int rc = -1;
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        if (fread(key, 1, 32, f) == 32)
            rc = 0;
        fclose(f);
    }
    if (rc != 0 && create && RAND_bytes(key, 32) == 1) {
        f = fopen(path, "wb");
        if (f != NULL) {
            if (fwrite(key, 1, 32, f) == 32)
                rc = 0;
            fclose(f);
            chmod(path, 0600);
        }
    }
    free(path);
    return rc;
}

/* AES-256-CBC with the device key mixed with type and mode. */
static jbyteArray crypt_with_context(JNIEnv *env, jobject ctx, jint type, jint mode, jbyteArray jiv,
                                     jbyteArray jdata, int encrypt)
{
    unsigned char devkey[32], key[32], iv[16] = {0};
    if (jdata == NULL || device_key(env, ctx, devkey, encrypt) != 0)
        return NULL;
    EVP_MD_CTX *c = sha_begin();
    EVP_DigestUpdate(c, devkey, 32);
    int params[2] = {type, mode};
    EVP_DigestUpdate(c, params, sizeof(params));
    sha_end(c, key);
    int ivlen = 0, len = 0;
    unsigned char *ivb = from_jbytes(env, jiv, &ivlen);
    if (ivb != NULL)
        memcpy(iv, ivb, ivlen < 16 ? ivlen : 16);
    free(ivb);
    unsigned char *in = from_jbytes(env, jdata, &len);
    unsigned char *out = malloc(len + 32);
    int outl = 0, finl = 0;
    EVP_CIPHER_CTX *cc = EVP_CIPHER_CTX_new();
    int ok = EVP_CipherInit_ex(cc, EVP_aes_256_cbc(), NULL, key, iv, encrypt)
            && EVP_CipherUpdate(cc, out, &outl, in, len)
            && EVP_CipherFinal_ex(cc, out + outl, &finl);
    EVP_CIPHER_CTX_free(cc);
    ERR_clear_error();
    jbyteArray result = ok ? to_jbytes(env, out, outl + finl) : NULL;
    OPENSSL_cleanse(key, sizeof(key));
    OPENSSL_cleanse(devkey, sizeof(devkey));
    free(in);
    free(out);
    return result;
}

#define FN(name) Java_it_valrevan_certutils_CertUtils_##name

/* ---- certificates and keys --------------------------------------------------------------- */

/* a(ByteArray, String?): String? -- a private key (encrypted PKCS#8 DER included) as PEM. */
JNIEXPORT jstring JNICALL FN(a___3BLjava_lang_String_2)(JNIEnv *env, jobject thiz, jbyteArray data, jstring jpass)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    char *pass = from_jstring(env, jpass);
    jstring out = NULL;
    if (buf != NULL) {
        BIO *bio = BIO_new_mem_buf(buf, len);
        EVP_PKEY *key = d2i_PKCS8PrivateKey_bio(bio, NULL, NULL, pass != NULL ? pass : "");
        BIO_free(bio);
        if (key == NULL)
            key = read_key(buf, len, pass);
        if (key != NULL) {
            out = key_to_pem(env, key, NULL);
            EVP_PKEY_free(key);
        }
    }
    ERR_clear_error();
    free(buf);
    free(pass);
    return out;
}

/* b(ByteArray, String?): String? -- a private key (PEM or DER, plain or encrypted) as PEM. */
JNIEXPORT jstring JNICALL FN(b___3BLjava_lang_String_2)(JNIEnv *env, jobject thiz, jbyteArray data, jstring jpass)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    char *pass = from_jstring(env, jpass);
    jstring out = NULL;
    if (buf != NULL) {
        EVP_PKEY *key = read_key(buf, len, pass);
        if (key != NULL) {
            out = key_to_pem(env, key, NULL);
            EVP_PKEY_free(key);
        }
    }
    free(buf);
    free(pass);
    return out;
}

/* c(ByteArray, String?): String? -- PKCS#12 to PEM; a wrong password throws PasswordException. */
JNIEXPORT jstring JNICALL FN(c)(JNIEnv *env, jobject thiz, jbyteArray data, jstring jpass)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    char *pass = from_jstring(env, jpass);
    jstring out = NULL;
    const unsigned char *p = buf;
    PKCS12 *p12 = buf != NULL ? d2i_PKCS12(NULL, &p, len) : NULL;
    if (p12 != NULL) {
        const char *pw = pass != NULL ? pass : "";
        if (!PKCS12_verify_mac(p12, pw, -1) && !(*pw == 0 && PKCS12_verify_mac(p12, NULL, 0))) {
            jclass ex = (*env)->FindClass(env, "it/valrevan/certutils/PasswordException");
            if (ex != NULL)
                (*env)->ThrowNew(env, ex, "Wrong password");
        } else {
            EVP_PKEY *key = NULL;
            X509 *cert = NULL;
            STACK_OF(X509) *ca = NULL;
            if (PKCS12_parse(p12, pw, &key, &cert, &ca) || (*pw == 0 && PKCS12_parse(p12, NULL, &key, &cert, &ca))) {
                BIO *bio = BIO_new(BIO_s_mem());
                if (cert != NULL)
                    PEM_write_bio_X509(bio, cert);
                for (int i = 0; ca != NULL && i < sk_X509_num(ca); i++)
                    PEM_write_bio_X509(bio, sk_X509_value(ca, i));
                if (key != NULL)
                    PEM_write_bio_PKCS8PrivateKey(bio, key, NULL, NULL, 0, NULL, NULL);
                out = bio_to_jstring(env, bio);
                BIO_free(bio);
            }
            EVP_PKEY_free(key);
            X509_free(cert);
            sk_X509_pop_free(ca, X509_free);
        }
        PKCS12_free(p12);
    }
    ERR_clear_error();
    free(buf);
    free(pass);
    return out;
}

/* d(ByteArray): String? -- a DER certificate as PEM (parseBundle makes a CertificateData of it). */
JNIEXPORT jstring JNICALL FN(d)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    jstring out = NULL;
    const unsigned char *p = buf;
    X509 *cert = buf != NULL ? d2i_X509(NULL, &p, len) : NULL;
    if (cert != NULL) {
        BIO *bio = BIO_new(BIO_s_mem());
        if (PEM_write_bio_X509(bio, cert))
            out = bio_to_jstring(env, bio);
        BIO_free(bio);
        X509_free(cert);
    }
    ERR_clear_error();
    free(buf);
    return out;
}

/* e(ByteArray): String? -- subject of a PEM (or DER) certificate. */
JNIEXPORT jstring JNICALL FN(e)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    jstring out = NULL;
    X509 *cert = buf != NULL ? read_cert(buf, len) : NULL;
    if (cert != NULL) {
        out = subject_of(env, cert);
        X509_free(cert);
    }
    free(buf);
    return out;
}

/* f(ByteArray): String? -- SHA-256 fingerprint of a certificate. */
JNIEXPORT jstring JNICALL FN(f)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    jstring out = NULL;
    X509 *cert = buf != NULL ? read_cert(buf, len) : NULL;
    if (cert != NULL) {
        unsigned char md[EVP_MAX_MD_SIZE];
        unsigned int mdlen = 0;
        if (X509_digest(cert, EVP_sha256(), md, &mdlen)) {
            char hex[EVP_MAX_MD_SIZE * 3 + 1];
            for (unsigned int i = 0; i < mdlen; i++)
                sprintf(hex + i * 3, i + 1 < mdlen ? "%02X:" : "%02X", md[i]);
            out = (*env)->NewStringUTF(env, hex);
        }
        X509_free(cert);
    }
    free(buf);
    return out;
}

/* l(ByteArray): String? -- the certificate as text. */
JNIEXPORT jstring JNICALL FN(l)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    jstring out = NULL;
    X509 *cert = buf != NULL ? read_cert(buf, len) : NULL;
    if (cert != NULL) {
        BIO *bio = BIO_new(BIO_s_mem());
        if (X509_print_ex(bio, cert, XN_FLAG_ONELINE, X509_FLAG_NO_SIGDUMP | X509_FLAG_NO_PUBKEY))
            out = bio_to_jstring(env, bio);
        BIO_free(bio);
        X509_free(cert);
    }
    free(buf);
    return out;
}

/* Decrypts an encrypted private key PEM with password; traditional gives PKCS#1/SEC1 PEM. */
static jstring decrypt_key(JNIEnv *env, jstring jdata, jstring jpass, int traditional)
{
    char *data = from_jstring(env, jdata);
    char *pass = from_jstring(env, jpass);
    jstring out = NULL;
    if (data != NULL) {
        BIO *bio = BIO_new_mem_buf(data, -1);
        EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, pass != NULL ? pass : "");
        BIO_free(bio);
        if (key != NULL) {
            if (traditional) {
                BIO *o = BIO_new(BIO_s_mem());
                if (PEM_write_bio_PrivateKey_traditional(o, key, NULL, NULL, 0, NULL, NULL))
                    out = bio_to_jstring(env, o);
                BIO_free(o);
            } else {
                out = key_to_pem(env, key, NULL);
            }
            EVP_PKEY_free(key);
        }
    }
    ERR_clear_error();
    free(data);
    free(pass);
    return out;
}

JNIEXPORT jstring JNICALL FN(g)(JNIEnv *env, jobject thiz, jstring data, jstring key)
{
    return decrypt_key(env, data, key, 1);
}

JNIEXPORT jstring JNICALL FN(h)(JNIEnv *env, jobject thiz, jstring data, jstring key)
{
    return decrypt_key(env, data, key, 0);
}

/* i(cert, key): the certificate when the private key belongs to it. */
JNIEXPORT jstring JNICALL FN(i)(JNIEnv *env, jobject thiz, jstring jcert, jstring jkey)
{
    char *certPem = from_jstring(env, jcert);
    char *keyPem = from_jstring(env, jkey);
    jstring out = NULL;
    if (certPem != NULL && keyPem != NULL) {
        X509 *cert = read_cert((unsigned char *) certPem, strlen(certPem));
        EVP_PKEY *key = read_key((unsigned char *) keyPem, strlen(keyPem), NULL);
        if (cert != NULL && key != NULL && X509_check_private_key(cert, key))
            out = jcert;
        X509_free(cert);
        EVP_PKEY_free(key);
    }
    ERR_clear_error();
    free(certPem);
    free(keyPem);
    return out;
}

/* j(key, password): the key as PKCS#8 PEM encrypted with password. */
JNIEXPORT jstring JNICALL FN(j)(JNIEnv *env, jobject thiz, jstring jkey, jstring jpass)
{
    char *keyPem = from_jstring(env, jkey);
    char *pass = from_jstring(env, jpass);
    jstring out = NULL;
    if (keyPem != NULL) {
        EVP_PKEY *key = read_key((unsigned char *) keyPem, strlen(keyPem), NULL);
        if (key != NULL) {
            out = key_to_pem(env, key, pass);
            EVP_PKEY_free(key);
        }
    }
    free(keyPem);
    free(pass);
    return out;
}

/* k(handle, message): raw signature with the EVP_PKEY at handle. */
JNIEXPORT jbyteArray JNICALL FN(k)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray jmsg)
{
    EVP_PKEY *key = (EVP_PKEY *) (intptr_t) handle;
    int len;
    unsigned char *msg = from_jbytes(env, jmsg, &len);
    jbyteArray out = NULL;
    EVP_PKEY_CTX *pc = key != NULL ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t siglen = 0;
    if (pc != NULL && EVP_PKEY_sign_init(pc) > 0 && EVP_PKEY_sign(pc, NULL, &siglen, msg, len) > 0) {
        unsigned char *sig = malloc(siglen);
        if (EVP_PKEY_sign(pc, sig, &siglen, msg, len) > 0)
            out = to_jbytes(env, sig, (int) siglen);
        free(sig);
    }
    EVP_PKEY_CTX_free(pc);
    ERR_clear_error();
    free(msg);
    return out;
}

/* ---- byte transforms -------------------------------------------------------------------- */

/* a(ByteArray): ByteArray -- XOR with this stand-in's key stream; b undoes it. */
JNIEXPORT jbyteArray JNICALL FN(a___3B)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    xor_stream(buf, len, "certutils stand-in");
    jbyteArray out = to_jbytes(env, buf, len);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(b___3B)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    return FN(a___3B)(env, thiz, data);
}

JNIEXPORT jbyteArray JNICALL FN(z)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    for (int i = 0; i < len; i++)
        buf[i] = ~buf[i];
    jbyteArray out = to_jbytes(env, buf, len);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(v)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    unsigned char md[SHA256_DIGEST_LENGTH];
    SHA256(buf != NULL ? buf : (unsigned char *) "", len, md);
    free(buf);
    return to_jbytes(env, md, sizeof(md));
}

/* n(password, id, iv): 32 bytes of PBKDF2-HMAC-SHA256. */
JNIEXPORT jbyteArray JNICALL FN(n)(JNIEnv *env, jobject thiz, jbyteArray jpass, jint id, jbyteArray jsalt)
{
    int plen, slen;
    unsigned char *pass = from_jbytes(env, jpass, &plen);
    unsigned char *salt = from_jbytes(env, jsalt, &slen);
    unsigned char out[32];
    int rounds = id > 0 ? id * 1000 : 1000;
    PKCS5_PBKDF2_HMAC((const char *) (pass != NULL ? pass : (unsigned char *) ""), plen,
                      salt != NULL ? salt : (unsigned char *) "", slen, rounds, EVP_sha256(), sizeof(out), out);
    free(pass);
    free(salt);
    return to_jbytes(env, out, sizeof(out));
}

/* m(a, b, c, mode, buf): buf XORed in place with an AES-256-CTR key stream. */
JNIEXPORT void JNICALL FN(m)(JNIEnv *env, jobject thiz, jbyteArray ja, jbyteArray jb, jbyteArray jc, jint mode,
                             jbyteArray jbuf)
{
    int alen, blen, clen, len;
    unsigned char *a = from_jbytes(env, ja, &alen);
    unsigned char *b = from_jbytes(env, jb, &blen);
    unsigned char *c = from_jbytes(env, jc, &clen);
    unsigned char *buf = from_jbytes(env, jbuf, &len);
    unsigned char key[32], ivfull[32];
    EVP_MD_CTX *s = sha_begin();
    EVP_DigestUpdate(s, &mode, sizeof(mode));
    EVP_DigestUpdate(s, &alen, sizeof(alen));
    if (a != NULL) EVP_DigestUpdate(s, a, alen);
    if (c != NULL) EVP_DigestUpdate(s, c, clen);
    sha_end(s, key);
    SHA256(b != NULL ? b : (unsigned char *) "", blen, ivfull);
    if (buf != NULL) {
        unsigned char *out = malloc(len + 16);
        int outl = 0, finl = 0;
        EVP_CIPHER_CTX *cc = EVP_CIPHER_CTX_new();
        if (EVP_EncryptInit_ex(cc, EVP_aes_256_ctr(), NULL, key, ivfull)
                && EVP_EncryptUpdate(cc, out, &outl, buf, len)
                && EVP_EncryptFinal_ex(cc, out + outl, &finl))
            (*env)->SetByteArrayRegion(env, jbuf, 0, len, (const jbyte *) out);
        EVP_CIPHER_CTX_free(cc);
        free(out);
    }
    OPENSSL_cleanse(key, sizeof(key));
    free(a);
    free(b);
    free(c);
    free(buf);
}

/* ---- device key ------------------------------------------------------------------------- */

JNIEXPORT jbyteArray JNICALL FN(u)(JNIEnv *env, jobject thiz, jobject ctx, jint type, jint mode, jbyteArray iv,
                                   jbyteArray data)
{
    return crypt_with_context(env, ctx, type, mode, iv, data, 1);
}

JNIEXPORT jbyteArray JNICALL FN(t)(JNIEnv *env, jobject thiz, jobject ctx, jint type, jint mode, jbyteArray iv,
                                   jbyteArray data)
{
    return crypt_with_context(env, ctx, type, mode, iv, data, 0);
}

JNIEXPORT jbyteArray JNICALL FN(r)(JNIEnv *env, jobject thiz, jobject ctx)
{
    unsigned char key[32], md[SHA256_DIGEST_LENGTH];
    if (device_key(env, ctx, key, 1) != 0)
        return NULL;
    SHA256(key, sizeof(key), md);
    OPENSSL_cleanse(key, sizeof(key));
    return to_jbytes(env, md, sizeof(md));
}

JNIEXPORT jbyteArray JNICALL FN(s)(JNIEnv *env, jobject thiz, jobject ctx)
{
    unsigned char out[32];
    if (RAND_bytes(out, sizeof(out)) != 1)
        return NULL;
    return to_jbytes(env, out, sizeof(out));
}

JNIEXPORT jint JNICALL FN(w)(JNIEnv *env, jobject thiz, jobject ctx)
{
    unsigned char key[32];
    int present = device_key(env, ctx, key, 0) == 0;
    OPENSSL_cleanse(key, sizeof(key));
    return present ? 1 : 0;
}

/* x(ctx, code, level, data, signature): no publisher key here, so nothing verifies. */
JNIEXPORT jint JNICALL FN(x)(JNIEnv *env, jobject thiz, jobject ctx, jint code, jint level, jstring data,
                             jstring signature)
{
    return 1;
}

/* ---- descriptors of the on-demand service ---------------------------------------------- */

JNIEXPORT jboolean JNICALL FN(o)(JNIEnv *env, jobject thiz, jintArray fds)
{
    int sv[2];
    if (fds == NULL || (*env)->GetArrayLength(env, fds) < 2 || socketpair(AF_UNIX, SOCK_STREAM, 0, sv) != 0)
        return JNI_FALSE;
    jint v[2] = {sv[0], sv[1]};
    (*env)->SetIntArrayRegion(env, fds, 0, 2, v);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(p)(JNIEnv *env, jobject thiz, jint fd, jbyteArray data)
{
    int len;
    unsigned char *buf = from_jbytes(env, data, &len);
    int n = (int) write(fd, buf != NULL ? buf : (unsigned char *) "", len);
    free(buf);
    return n;
}

JNIEXPORT void JNICALL FN(q)(JNIEnv *env, jobject thiz, jint fd)
{
    if (fd >= 0)
        close(fd);
}

/* y(control, tun): destination address of the next packet, "" after a wake-up, null on error. */
JNIEXPORT jstring JNICALL FN(y)(JNIEnv *env, jobject thiz, jint control, jint tun)
{
    struct pollfd pfd[2] = {{control, POLLIN, 0}, {tun, POLLIN, 0}};
    for (;;) {
        int n = poll(pfd, 2, -1);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0)
            return NULL;
        break;
    }
    if (pfd[0].revents & (POLLERR | POLLHUP | POLLNVAL))
        return NULL;
    if (pfd[0].revents & POLLIN) {
        unsigned char b[64];
        if (read(control, b, sizeof(b)) <= 0)
            return NULL;
        return (*env)->NewStringUTF(env, "");
    }
    if (pfd[1].revents & (POLLERR | POLLNVAL))
        return NULL;
    unsigned char packet[65536];
    ssize_t len = read(tun, packet, sizeof(packet));
    if (len <= 0)
        return NULL;
    char addr[INET6_ADDRSTRLEN] = "";
    int version = packet[0] >> 4;
    if (version == 4 && len >= 20)
        inet_ntop(AF_INET, packet + 16, addr, sizeof(addr));
    else if (version == 6 && len >= 40)
        inet_ntop(AF_INET6, packet + 24, addr, sizeof(addr));
    return (*env)->NewStringUTF(env, addr);
}

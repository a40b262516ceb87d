/*
 * STAND-IN for the IPP RSA native library (lib/linux64/libipprsajni.so) that
 * cn.com.brivotia.isfj.device.ipp.rsa.InfosecIPPRsa binds to. Each native method hands on to
 * OpenSSL 3 libcrypto: key pair (bits, public exponent), raw RSA, PKCS#1 v1.5 and OAEP (label,
 * hash per HashAlgType) encryption, PKCS#1 v1.5 and PSS signatures over a given digest (PSS encoding
 * and the SM3 DigestInfo are made here, as OpenSSL 3.0 refuses SM3 in RSA signatures).
 * Keys travel as IPPRsaKeyPair objects (big-endian n, e, d, p, q, dp, dq, qinv; d null for a
 * public key). A failure returns null (or false).
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/bn.h>
#include <openssl/rand.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

#define KEYPAIR_CLASS "cn/com/brivotia/isfj/device/ipp/rsa/IPPRsaKeyPair"
#define JNIFN(name) Java_cn_com_brivotia_isfj_device_ipp_rsa_InfosecIPPRsa_##name

static const char *KEY_FIELDS[] = { "n", "e", "d", "p", "q", "dp", "dq", "qinv" };
static const char *KEY_PARAMS[] = { OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
        OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2, OSSL_PKEY_PARAM_RSA_EXPONENT1,
        OSSL_PKEY_PARAM_RSA_EXPONENT2, OSSL_PKEY_PARAM_RSA_COEFFICIENT1 };

/* HashAlgType.getValue() -> digest */
static const EVP_MD *hash_md(JNIEnv *env, jobject hashAlgType) {
    static const char *names[] = { NULL, "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5", "SM3",
            "SHA512-224", "SHA512-256" };
    if (hashAlgType == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, hashAlgType);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getValue", "()I");
    if (mid == NULL) return NULL;
    jint v = (*env)->CallIntMethod(env, hashAlgType, mid);
    if (v < 1 || v > 9) return NULL;
    return EVP_get_digestbyname(names[v]);
}

/* Builds an OpenSSL key from an IPPRsaKeyPair: a key pair when d is set, else a public key. */
static EVP_PKEY *to_pkey(JNIEnv *env, jobject key) {
    if (key == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, key);
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    BIGNUM *bns[8] = { 0 };
    int count = 0, ok = 1;
    for (int i = 0; i < 8 && ok; i++) {
        jfieldID fid = (*env)->GetFieldID(env, cls, KEY_FIELDS[i], "[B");
        if (fid == NULL) { ok = 0; break; }
        jbyteArray arr = (jbyteArray) (*env)->GetObjectField(env, key, fid);
        if (arr == NULL) {
            if (i < 2) ok = 0;
            break;
        }
        jsize len = (*env)->GetArrayLength(env, arr);
        jbyte *b = (*env)->GetByteArrayElements(env, arr, NULL);
        bns[i] = BN_bin2bn((unsigned char *) b, len, NULL);
        (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
        ok = bns[i] != NULL && OSSL_PARAM_BLD_push_BN(bld, KEY_PARAMS[i], bns[i]);
        count++;
    }
    EVP_PKEY *pkey = NULL;
    OSSL_PARAM *params = ok ? OSSL_PARAM_BLD_to_param(bld) : NULL;
    EVP_PKEY_CTX *ctx = params ? EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL) : NULL;
    if (ctx == NULL || EVP_PKEY_fromdata_init(ctx) <= 0
            || EVP_PKEY_fromdata(ctx, &pkey, count > 2 ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) <= 0) {
        pkey = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    for (int i = 0; i < 8; i++) BN_free(bns[i]);
    return pkey;
}

static jbyteArray to_jbytes(JNIEnv *env, const unsigned char *b, size_t len) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr != NULL) (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) b);
    return arr;
}

/* Copies len bytes of a Java array (NULL when the array is shorter). */
static unsigned char *from_jbytes(JNIEnv *env, jbyteArray arr, jint len) {
    if (arr == NULL || len < 0 || (*env)->GetArrayLength(env, arr) < len) return NULL;
    unsigned char *b = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) b);
    return b;
}

/* Padding and digest settings of one operation. */
typedef struct {
    int padding;
    const EVP_MD *md;        /* signature / OAEP digest, or NULL */
    unsigned char *label;    /* OAEP label */
    int labelLen;
} rsa_opts;

static int setup(EVP_PKEY_CTX *ctx, const rsa_opts *o) {
    if (EVP_PKEY_CTX_set_rsa_padding(ctx, o->padding) <= 0) return 0;
    if (o->padding == RSA_PKCS1_OAEP_PADDING) {
        if (EVP_PKEY_CTX_set_rsa_oaep_md(ctx, o->md) <= 0 || EVP_PKEY_CTX_set_rsa_mgf1_md(ctx, o->md) <= 0)
            return 0;
        if (o->labelLen > 0) {
            unsigned char *l = OPENSSL_memdup(o->label, o->labelLen);
            if (EVP_PKEY_CTX_set0_rsa_oaep_label(ctx, l, o->labelLen) <= 0) { OPENSSL_free(l); return 0; }
        }
    } else if (o->md != NULL && EVP_PKEY_CTX_set_signature_md(ctx, o->md) <= 0) {
        return 0;
    }
    return 1;
}

/* op: 0 encrypt, 1 decrypt, 2 sign. Returns the output as a Java array, or NULL. */
static jbyteArray run(JNIEnv *env, int op, jobject key, const unsigned char *in, size_t inlen, const rsa_opts *o) {
    EVP_PKEY *pkey = to_pkey(env, key);
    if (pkey == NULL || in == NULL) { EVP_PKEY_free(pkey); return NULL; }
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pkey, NULL);
    jbyteArray result = NULL;
    size_t outlen = 0;
    int ok = ctx != NULL && (op == 0 ? EVP_PKEY_encrypt_init(ctx) : op == 1 ? EVP_PKEY_decrypt_init(ctx)
            : EVP_PKEY_sign_init(ctx)) > 0 && setup(ctx, o);
    if (ok) {
        int (*fn)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t) =
                op == 0 ? EVP_PKEY_encrypt : op == 1 ? EVP_PKEY_decrypt : EVP_PKEY_sign;
        if (fn(ctx, NULL, &outlen, in, inlen) > 0) {
            unsigned char *out = malloc(outlen);
            if (fn(ctx, out, &outlen, in, inlen) > 0) result = to_jbytes(env, out, outlen);
            free(out);
        }
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    return result;
}

static jboolean verify(JNIEnv *env, jobject key, const unsigned char *hash, size_t hashlen,
        const unsigned char *sig, size_t siglen, const rsa_opts *o) {
    EVP_PKEY *pkey = to_pkey(env, key);
    if (pkey == NULL || hash == NULL || sig == NULL) { EVP_PKEY_free(pkey); return JNI_FALSE; }
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pkey, NULL);
    int ok = ctx != NULL && EVP_PKEY_verify_init(ctx) > 0 && setup(ctx, o)
            && EVP_PKEY_verify(ctx, sig, siglen, hash, hashlen) == 1;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Modulus size in bytes of a key object, or 0. */
static int key_size(JNIEnv *env, jobject key, int *bits) {
    EVP_PKEY *pkey = to_pkey(env, key);
    if (pkey == NULL) return 0;
    *bits = EVP_PKEY_get_bits(pkey);
    int size = EVP_PKEY_get_size(pkey);
    EVP_PKEY_free(pkey);
    return size;
}

/* Raw RSA: the input as a number, left-padded to the modulus size. */
static jbyteArray raw(JNIEnv *env, int op, jbyteArray input, jint inlen, jobject key) {
    int bits, k = key_size(env, key, &bits);
    unsigned char *in = from_jbytes(env, input, inlen);
    jbyteArray r = NULL;
    if (k > 0 && in != NULL && inlen <= k) {
        unsigned char *buf = calloc(1, k);
        memcpy(buf + k - inlen, in, inlen);
        rsa_opts o = { RSA_NO_PADDING, NULL, NULL, 0 };
        r = run(env, op, key, buf, k, &o);
        free(buf);
    }
    free(in);
    return r;
}

JNIEXPORT jobject JNICALL JNIFN(rsaKeyPair)(JNIEnv *env, jobject self, jint modelen, jint rseed) {
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    BIGNUM *e = BN_new();
    jobject result = NULL;
    if (ctx == NULL || e == NULL || !BN_set_word(e, (unsigned long) (unsigned int) rseed)
            || EVP_PKEY_keygen_init(ctx) <= 0 || EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, modelen) <= 0
            || EVP_PKEY_CTX_set1_rsa_keygen_pubexp(ctx, e) <= 0 || EVP_PKEY_generate(ctx, &pkey) <= 0) {
        goto done;
    }
    jbyteArray parts[8];
    for (int i = 0; i < 8; i++) {
        BIGNUM *bn = NULL;
        if (EVP_PKEY_get_bn_param(pkey, KEY_PARAMS[i], &bn) <= 0) goto done;
        unsigned char *b = malloc(BN_num_bytes(bn) + 1);
        int len = BN_bn2bin(bn, b);
        parts[i] = to_jbytes(env, b, len);
        free(b);
        BN_free(bn);
    }
    jclass cls = (*env)->FindClass(env, KEYPAIR_CLASS);
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(I[B[B[B[B[B[B[B[B)V") : NULL;
    if (ctor != NULL) {
        result = (*env)->NewObject(env, cls, ctor, (jint) EVP_PKEY_get_bits(pkey), parts[0], parts[1], parts[2],
                parts[3], parts[4], parts[5], parts[6], parts[7]);
    }
done:
    BN_free(e);
    EVP_PKEY_free(pkey);
    EVP_PKEY_CTX_free(ctx);
    return result;
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaEncrypt)(JNIEnv *env, jobject self, jbyteArray input, jint inlen, jobject key) {
    return raw(env, 0, input, inlen, key);
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaDecrypt)(JNIEnv *env, jobject self, jbyteArray input, jint inlen, jobject key) {
    return raw(env, 1, input, inlen, key);
}

static jbyteArray padded(JNIEnv *env, int op, jbyteArray input, jint inlen, jobject key, rsa_opts *o) {
    unsigned char *in = from_jbytes(env, input, inlen);
    jbyteArray r = in ? run(env, op, key, in, inlen, o) : NULL;
    free(in);
    return r;
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaEncryptPKCSv15)(JNIEnv *env, jobject self, jbyteArray input, jint inlen,
        jobject key) {
    rsa_opts o = { RSA_PKCS1_PADDING, NULL, NULL, 0 };
    return padded(env, 0, input, inlen, key, &o);
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaDecryptPKCSv15)(JNIEnv *env, jobject self, jbyteArray input, jint inlen,
        jobject key) {
    rsa_opts o = { RSA_PKCS1_PADDING, NULL, NULL, 0 };
    return padded(env, 1, input, inlen, key, &o);
}

static jbyteArray oaep(JNIEnv *env, int op, jbyteArray input, jint inlen, jbyteArray label, jint labelLen,
        jobject hashAlgType, jobject key) {
    rsa_opts o = { RSA_PKCS1_OAEP_PADDING, hash_md(env, hashAlgType), NULL, 0 };
    if (o.md == NULL) return NULL;
    if (label != NULL && labelLen > 0) {
        o.label = from_jbytes(env, label, labelLen);
        if (o.label == NULL) return NULL;
        o.labelLen = labelLen;
    }
    jbyteArray r = padded(env, op, input, inlen, key, &o);
    free(o.label);
    return r;
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaEncryptOAEP)(JNIEnv *env, jobject self, jbyteArray input, jint inlen,
        jbyteArray label, jint labelLen, jobject hashAlgType, jobject key) {
    return oaep(env, 0, input, inlen, label, labelLen, hashAlgType, key);
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaDecryptOAEP)(JNIEnv *env, jobject self, jbyteArray input, jint inlen,
        jbyteArray label, jint labelLen, jobject hashAlgType, jobject key) {
    return oaep(env, 1, input, inlen, label, labelLen, hashAlgType, key);
}

/* DER DigestInfo prefix for SM3 (OID 1.2.156.10197.1.401), which OpenSSL 3.0 does not sign itself. */
static const unsigned char SM3_DIGEST_INFO[] = { 0x30, 0x30, 0x30, 0x0c, 0x06, 0x08, 0x2a, 0x81, 0x1c, 0xcf, 0x55,
        0x01, 0x83, 0x11, 0x05, 0x00, 0x04, 0x20 };

/* The data a PKCS#1 v1.5 signature covers: the hash, or for SM3 its DigestInfo (then o->md is cleared). */
static unsigned char *pkcs1_tbs(JNIEnv *env, jbyteArray hash, jint hashlen, rsa_opts *o, size_t *tbslen) {
    unsigned char *h = from_jbytes(env, hash, hashlen);
    *tbslen = hashlen;
    if (h != NULL && o->md != NULL && EVP_MD_is_a(o->md, "SM3")) {
        unsigned char *t = NULL;
        if (hashlen == 32) {
            t = malloc(sizeof(SM3_DIGEST_INFO) + 32);
            memcpy(t, SM3_DIGEST_INFO, sizeof(SM3_DIGEST_INFO));
            memcpy(t + sizeof(SM3_DIGEST_INFO), h, 32);
            *tbslen = sizeof(SM3_DIGEST_INFO) + 32;
        }
        free(h);
        h = t;
        o->md = NULL;
    }
    return h;
}

JNIEXPORT jbyteArray JNICALL JNIFN(rsaSignPKCSv15)(JNIEnv *env, jobject self, jbyteArray hash, jint hashlen,
        jobject hashAlgType, jobject key) {
    rsa_opts o = { RSA_PKCS1_PADDING, hash_md(env, hashAlgType), NULL, 0 };
    if (o.md == NULL) return NULL;
    size_t len;
    unsigned char *tbs = pkcs1_tbs(env, hash, hashlen, &o, &len);
    jbyteArray r = tbs ? run(env, 2, key, tbs, len, &o) : NULL;
    free(tbs);
    return r;
}

JNIEXPORT jboolean JNICALL JNIFN(rsaVerifyPKCSv15)(JNIEnv *env, jobject self, jbyteArray hash, jint hashlen,
        jbyteArray signature, jint sigLen, jobject hashAlgType, jobject key) {
    rsa_opts o = { RSA_PKCS1_PADDING, hash_md(env, hashAlgType), NULL, 0 };
    if (o.md == NULL) return JNI_FALSE;
    size_t len;
    unsigned char *tbs = pkcs1_tbs(env, hash, hashlen, &o, &len), *s = from_jbytes(env, signature, sigLen);
    jboolean r = verify(env, key, tbs, len, s, sigLen, &o);
    free(tbs);
    free(s);
    return r;
}

/* MGF1 (RFC 8017 B.2.1) of seed, xored into out. */
static int mgf1_xor(unsigned char *out, size_t len, const unsigned char *seed, size_t seedLen, const EVP_MD *md) {
    unsigned char c[4], d[EVP_MAX_MD_SIZE];
    unsigned int dlen;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = ctx != NULL;
    for (uint32_t counter = 0, done = 0; ok && done < len; counter++) {
        c[0] = counter >> 24; c[1] = counter >> 16; c[2] = counter >> 8; c[3] = counter;
        ok = EVP_DigestInit_ex(ctx, md, NULL) && EVP_DigestUpdate(ctx, seed, seedLen)
                && EVP_DigestUpdate(ctx, c, 4) && EVP_DigestFinal_ex(ctx, d, &dlen);
        for (unsigned int i = 0; ok && i < dlen && done < len; i++) out[done++] ^= d[i];
    }
    EVP_MD_CTX_free(ctx);
    return ok;
}

/* PSS signature with the given salt: EMSA-PSS encoding (RFC 8017 9.1.1), then the raw private operation. */
JNIEXPORT jbyteArray JNICALL JNIFN(rsaSignPSS)(JNIEnv *env, jobject self, jbyteArray hash, jint hashlen,
        jbyteArray salt, jint saltLen, jobject hashAlgType, jobject key) {
    const EVP_MD *md = hash_md(env, hashAlgType);
    int bits, k = key_size(env, key, &bits);
    if (md == NULL || k == 0 || saltLen < 0) return NULL;
    int hLen = EVP_MD_get_size(md), emBits = bits - 1, emLen = (emBits + 7) / 8;
    unsigned char *mHash = from_jbytes(env, hash, hashlen);
    unsigned char *s = salt != NULL ? from_jbytes(env, salt, saltLen) : NULL;
    if (s == NULL && saltLen > 0 && salt == NULL) {
        s = malloc(saltLen);
        if (RAND_bytes(s, saltLen) != 1) { free(s); s = NULL; }
    }
    jbyteArray r = NULL;
    if (mHash != NULL && hashlen == hLen && (s != NULL || saltLen == 0) && emLen >= hLen + saltLen + 2) {
        unsigned char *em = calloc(1, k), *H = em + k - hLen - 1, *db = em + k - emLen;
        unsigned char zeros[8] = { 0 };
        unsigned int dlen;
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        int ok = ctx != NULL && EVP_DigestInit_ex(ctx, md, NULL) && EVP_DigestUpdate(ctx, zeros, 8)
                && EVP_DigestUpdate(ctx, mHash, hLen) && EVP_DigestUpdate(ctx, s, saltLen)
                && EVP_DigestFinal_ex(ctx, H, &dlen);
        EVP_MD_CTX_free(ctx);
        int dbLen = emLen - hLen - 1;
        if (ok) {
            db[dbLen - saltLen - 1] = 0x01;
            if (saltLen > 0) memcpy(db + dbLen - saltLen, s, saltLen);
            ok = mgf1_xor(db, dbLen, H, hLen, md);
        }
        if (ok) {
            db[0] &= 0xFF >> (8 * emLen - emBits);
            em[k - 1] = 0xbc;
            rsa_opts o = { RSA_NO_PADDING, NULL, NULL, 0 };
            r = run(env, 1, key, em, k, &o);
        }
        free(em);
    }
    free(mHash);
    free(s);
    return r;
}

/* PSS check (RFC 8017 9.1.2) with any salt length: the raw public operation, then EMSA-PSS-VERIFY. */
JNIEXPORT jboolean JNICALL JNIFN(rsaVerifyPSS)(JNIEnv *env, jobject self, jbyteArray hash, jint hashlen,
        jbyteArray signature, jint sigLen, jobject hashAlgType, jobject key) {
    const EVP_MD *md = hash_md(env, hashAlgType);
    int bits, k = key_size(env, key, &bits);
    if (md == NULL || k == 0 || sigLen != k) return JNI_FALSE;
    int hLen = EVP_MD_get_size(md), emBits = bits - 1, emLen = (emBits + 7) / 8;
    unsigned char *mHash = from_jbytes(env, hash, hashlen), *sig = from_jbytes(env, signature, sigLen);
    jboolean ok = JNI_FALSE;
    jbyteArray emArr = NULL;
    if (mHash != NULL && sig != NULL && hashlen == hLen && emLen >= hLen + 2) {
        rsa_opts o = { RSA_NO_PADDING, NULL, NULL, 0 };
        emArr = run(env, 0, key, sig, k, &o);
    }
    if (emArr != NULL && (*env)->GetArrayLength(env, emArr) == k) {
        unsigned char *buf = from_jbytes(env, emArr, k), *em = buf + k - emLen;
        int dbLen = emLen - hLen - 1, i = 0;
        unsigned char *H = em + dbLen, mask = 0xFF >> (8 * emLen - emBits);
        if ((k == emLen || buf[0] == 0) && em[emLen - 1] == 0xbc && (em[0] & ~mask) == 0
                && mgf1_xor(em, dbLen, H, hLen, md)) {
            em[0] &= mask;
            while (i < dbLen && em[i] == 0) i++;
            if (i < dbLen && em[i] == 0x01) {
                unsigned char zeros[8] = { 0 }, H2[EVP_MAX_MD_SIZE];
                unsigned int dlen;
                EVP_MD_CTX *ctx = EVP_MD_CTX_new();
                ok = ctx != NULL && EVP_DigestInit_ex(ctx, md, NULL) && EVP_DigestUpdate(ctx, zeros, 8)
                        && EVP_DigestUpdate(ctx, mHash, hLen) && EVP_DigestUpdate(ctx, em + i + 1, dbLen - i - 1)
                        && EVP_DigestFinal_ex(ctx, H2, &dlen) && CRYPTO_memcmp(H, H2, hLen) == 0;
                EVP_MD_CTX_free(ctx);
            }
        }
        free(buf);
    }
    free(mHash);
    free(sig);
    return ok ? JNI_TRUE : JNI_FALSE;
}

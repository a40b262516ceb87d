/*
 * Stand-in for the SM4 format-preserving encryption library that cn.com.brivotia.utils.sdk.SM4FPE
 * loads (libsm4fpe_<arch>.so) and binds encryptNative to. It does FF1 (NIST SP 800-38G) over the
 * numerals of FPEDescriptor.p_in, with SM4 (enc_alg 4) or AES (enc_alg 1) as the block function,
 * by handing on to OpenSSL libcrypto: EVP ECB for the cipher, BIGNUM for the numeral arithmetic.
 * On failure it returns null and sets SM4FPE.errCode to a non-zero value.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/bn.h>

#define FPE_BC_AES 1
#define FPE_BC_SM4 4
#define FPE_FF1 1

/* CIPH_K(in) on one 16-byte block */
static int ciph(EVP_CIPHER_CTX *ctx, const unsigned char *in, unsigned char *out)
{
    int len = 0;
    return EVP_EncryptUpdate(ctx, out, &len, in, 16) == 1 && len == 16;
}

/* NUM_radix(x[0..m-1]) */
static void num_radix(BIGNUM *r, const int *x, int m, unsigned radix)
{
    BN_zero(r);
    for (int i = 0; i < m; i++) {
        BN_mul_word(r, radix);
        BN_add_word(r, (BN_ULONG) x[i]);
    }
}

/* STR_m_radix(v) into out[0..m-1]; v is consumed */
static void str_radix(int *out, BIGNUM *v, int m, unsigned radix)
{
    for (int i = m - 1; i >= 0; i--) {
        out[i] = (int) BN_div_word(v, radix);
    }
}

/* FF1 encrypt (enc != 0) or decrypt of x[0..n-1] in place. Returns 0 on success. */
static int ff1(const EVP_CIPHER *alg, const unsigned char *key, int keylen, const unsigned char *tw, int t,
               unsigned radix, int *x, int n, int enc)
{
    int u = n / 2, v = n - u, rc = 1;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    BN_CTX *bctx = BN_CTX_new();
    BIGNUM *num = BN_new(), *y = BN_new(), *modu = BN_new(), *modv = BN_new(), *rad = BN_new(), *tmp = BN_new();
    unsigned char *buf = NULL, *S = NULL;
    int *A = malloc(sizeof(int) * v), *B = malloc(sizeof(int) * v), *C = malloc(sizeof(int) * v);
    if (!ctx || !bctx || !num || !y || !modu || !modv || !rad || !tmp || !A || !B || !C) goto done;
    if (EVP_CIPHER_key_length(alg) != keylen) goto done;
    if (EVP_EncryptInit_ex(ctx, alg, NULL, key, NULL) != 1) goto done;
    EVP_CIPHER_CTX_set_padding(ctx, 0);

    BN_set_word(rad, radix);
    BN_set_word(tmp, u);
    BN_exp(modu, rad, tmp, bctx);
    BN_set_word(tmp, v);
    BN_exp(modv, rad, tmp, bctx);
    BN_copy(tmp, modv);
    BN_sub_word(tmp, 1);
    int b = (BN_num_bits(tmp) + 7) / 8;
    int d = 4 * ((b + 3) / 4) + 4;
    int pad = ((-t - b - 1) % 16 + 16) % 16;
    int qlen = t + pad + 1 + b;
    int blen = 16 + qlen;
    int slen = ((d + 15) / 16) * 16;
    buf = calloc(blen, 1);
    S = calloc(slen, 1);
    if (!buf || !S) goto done;

    /* P = [1]^1 || [2]^1 || [1]^1 || [radix]^3 || [10]^1 || [u mod 256]^1 || [n]^4 || [t]^4 */
    unsigned char *P = buf;
    P[0] = 1; P[1] = 2; P[2] = 1;
    P[3] = (radix >> 16) & 0xff; P[4] = (radix >> 8) & 0xff; P[5] = radix & 0xff;
    P[6] = 10; P[7] = u & 0xff;
    P[8] = (n >> 24) & 0xff; P[9] = (n >> 16) & 0xff; P[10] = (n >> 8) & 0xff; P[11] = n & 0xff;
    P[12] = (t >> 24) & 0xff; P[13] = (t >> 16) & 0xff; P[14] = (t >> 8) & 0xff; P[15] = t & 0xff;
    if (t > 0) memcpy(buf + 16, tw, t);

    memcpy(A, x, sizeof(int) * u);
    memcpy(B, x + u, sizeof(int) * v);
    int la = u, lb = v;
    for (int k = 0; k < 10; k++) {
        int i = enc ? k : 9 - k;
        /* Q = T || [0]^pad || [i]^1 || [NUM_radix(B or A)]^b */
        unsigned char *Q = buf + 16;
        memset(Q + t, 0, pad);
        Q[t + pad] = (unsigned char) i;
        if (enc) num_radix(num, B, lb, radix); else num_radix(num, A, la, radix);
        if (BN_bn2binpad(num, Q + t + pad + 1, b) < 0) goto done;
        /* R = PRF(P || Q): CBC-MAC with a zero IV */
        unsigned char R[16] = {0}, blk[16];
        for (int off = 0; off < blen; off += 16) {
            for (int j = 0; j < 16; j++) blk[j] = R[j] ^ buf[off + j];
            if (!ciph(ctx, blk, R)) goto done;
        }
        /* S = R || CIPH(R xor [1]^16) || CIPH(R xor [2]^16) ... (first d bytes) */
        memcpy(S, R, 16);
        for (int j = 1; j * 16 < d; j++) {
            memcpy(blk, R, 16);
            for (int q = 0; q < 4; q++) blk[15 - q] ^= (unsigned char) ((j >> (8 * q)) & 0xff);
            if (!ciph(ctx, blk, S + 16 * j)) goto done;
        }
        BN_bin2bn(S, d, y);
        int m = (i % 2 == 0) ? u : v;
        BIGNUM *mod = (m == u) ? modu : modv;
        if (enc) {
            num_radix(num, A, la, radix);
            BN_mod_add(num, num, y, mod, bctx);
            str_radix(C, num, m, radix);
            memcpy(A, B, sizeof(int) * lb); la = lb;
            memcpy(B, C, sizeof(int) * m); lb = m;
        } else {
            num_radix(num, B, lb, radix);
            BN_mod_sub(num, num, y, mod, bctx);
            str_radix(C, num, m, radix);
            memcpy(B, A, sizeof(int) * la); lb = la;
            memcpy(A, C, sizeof(int) * m); la = m;
        }
    }
    memcpy(x, A, sizeof(int) * la);
    memcpy(x + la, B, sizeof(int) * lb);
    rc = 0;
done:
    free(A); free(B); free(C); free(buf); free(S);
    BN_free(num); BN_free(y); BN_free(modu); BN_free(modv); BN_free(rad); BN_free(tmp);
    BN_CTX_free(bctx);
    EVP_CIPHER_CTX_free(ctx);
    return rc;
}

static jint get_int(JNIEnv *env, jobject o, jclass c, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"));
}

static jobject get_obj(JNIEnv *env, jobject o, jclass c, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig));
}

static void set_err(JNIEnv *env, jobject self, jint code)
{
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "errCode", "I"), code);
}

JNIEXPORT jintArray JNICALL Java_cn_com_brivotia_utils_sdk_SM4FPE_encryptNative(JNIEnv *env, jobject self, jobject desc)
{
    if (desc == NULL) { set_err(env, self, 1); return NULL; }
    jclass c = (*env)->GetObjectClass(env, desc);
    jint encdec = get_int(env, desc, c, "encdec");
    jint enc_alg = get_int(env, desc, c, "enc_alg");
    jint fpe_alg = get_int(env, desc, c, "fpe_alg");
    jint radix = get_int(env, desc, c, "radix");
    jintArray in = (jintArray) get_obj(env, desc, c, "p_in", "[I");
    jbyteArray tw = (jbyteArray) get_obj(env, desc, c, "p_t", "[B");
    jbyteArray key = (jbyteArray) get_obj(env, desc, c, "p_key", "[B");

    const EVP_CIPHER *alg = enc_alg == FPE_BC_SM4 ? EVP_sm4_ecb() : NULL;
    if (enc_alg == FPE_BC_AES && key != NULL) {
        jsize kl = (*env)->GetArrayLength(env, key);
        alg = kl == 16 ? EVP_aes_128_ecb() : kl == 24 ? EVP_aes_192_ecb() : kl == 32 ? EVP_aes_256_ecb() : NULL;
    }
    if (alg == NULL || fpe_alg != FPE_FF1 || in == NULL || key == NULL || radix < 2 || radix > 65536
            || (encdec != 1 && encdec != 0)) {
        set_err(env, self, 2);
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, in);
    /* FF1 needs at least two numerals and a domain of at least 100 values */
    double dom = 1;
    for (int i = 0; i < n && dom < 100; i++) dom *= radix;
    if (n < 2 || dom < 100) { set_err(env, self, 3); return NULL; }

    jint *x = malloc(sizeof(jint) * n);
    (*env)->GetIntArrayRegion(env, in, 0, n, x);
    for (int i = 0; i < n; i++) {
        if (x[i] < 0 || x[i] >= radix) { free(x); set_err(env, self, 4); return NULL; }
    }
    jsize kl = (*env)->GetArrayLength(env, key);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    jsize t = tw == NULL ? 0 : (*env)->GetArrayLength(env, tw);
    jbyte *tb = t > 0 ? (*env)->GetByteArrayElements(env, tw, NULL) : NULL;

    int rc = ff1(alg, (unsigned char *) k, kl, (unsigned char *) tb, t, (unsigned) radix, (int *) x, n, encdec == 1);

    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    if (tb) (*env)->ReleaseByteArrayElements(env, tw, tb, JNI_ABORT);
    jintArray out = NULL;
    if (rc == 0) {
        out = (*env)->NewIntArray(env, n);
        (*env)->SetIntArrayRegion(env, out, 0, n, x);
    }
    free(x);
    set_err(env, self, rc == 0 ? 0 : 5);
    return out;
}

/*
 * Stand-in for the native SCF library (libSCFJni.so) behind SCFJniHost. The real library drives
 * crypto cards and a C software module, none of which can be had here. This file implements only
 * the natives that CommonJni calls, plus SCF_Initialize, SCF_Finalize and importKeyPairToDevice
 * (to put a key pair at an index), doing the real work with OpenSSL 3. The "device" is this
 * process: handles are pointers, and device keys live in memory until the process ends.
 *
 * Key bytes: SM2 public 04 || X || Y, SM2 private d (32 bytes), RSA PKCS#1 DER.
 * SM2 signatures and ciphertexts are DER (SEQUENCE { r, s } and GM/T 0009 SM2Cipher).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/ec.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_cn_org_bjca_gaia_assemb_base_SCFJniHost_##name

#define HASH_SHA1 2
#define HASH_SHA256 4
#define HASH_SM3 11
#define ALG_SM2 0x00022900
#define SYM_SM4 0x00000400
#define SYM_DESEDE 0x00000300
#define PADDING_PKCS5 1
#define MODE_CBC 1
#define MODE_ECB 5
#define SYM_KEYS 48
#define ASYM_KEYS 96

typedef struct { unsigned char *data; int len; } blob;

typedef struct { EVP_MD_CTX *ctx; } hash_obj;

typedef struct { const EVP_CIPHER *cipher; int padding; unsigned char key[24]; unsigned char iv[16]; EVP_CIPHER_CTX *stream; } sym_obj;

static blob sym_keys[SYM_KEYS];
static struct { int algorithm; blob pub, pri; } asym_keys[ASYM_KEYS];

static blob get_bytes(JNIEnv *env, jbyteArray array) {
	blob b = { NULL, 0 };
	if (array == NULL) return b;
	b.len = (*env)->GetArrayLength(env, array);
	b.data = malloc(b.len + 1);
	(*env)->GetByteArrayRegion(env, array, 0, b.len, (jbyte *) b.data);
	return b;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int len) {
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
	return array;
}

static const EVP_MD *md_of(int algorithm) {
	switch (algorithm) {
	case HASH_SHA1: return EVP_sha1();
	case HASH_SHA256: return EVP_sha256();
	case HASH_SM3: return EVP_sm3();
	default: return NULL;
	}
}

/* An SM2 key from 04 || X || Y and/or d; the public point is derived from d when not given. */
static EVP_PKEY *sm2_key(const unsigned char *pub, int publen, const unsigned char *pri, int prilen) {
	EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *d = pri ? BN_bin2bn(pri, prilen, NULL) : NULL;
	unsigned char derived[65];
	EVP_PKEY *pkey = NULL;
	if (pub == NULL && d != NULL) {
		EC_POINT *point = EC_POINT_new(group);
		EC_POINT_mul(group, point, d, NULL, NULL, NULL);
		publen = (int) EC_POINT_point2oct(group, point, POINT_CONVERSION_UNCOMPRESSED, derived, sizeof derived, NULL);
		pub = derived;
		EC_POINT_free(point);
	}
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM_BLD_push_utf8_string(bld, "group", "SM2", 0);
	OSSL_PARAM_BLD_push_octet_string(bld, "pub", pub, publen);
	if (d) OSSL_PARAM_BLD_push_BN(bld, "priv", d);
	OSSL_PARAM *params = OSSL_PARAM_BLD_to_param(bld);
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
	if (ctx == NULL || EVP_PKEY_fromdata_init(ctx) <= 0
			|| EVP_PKEY_fromdata(ctx, &pkey, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) <= 0)
		pkey = NULL;
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	BN_free(d);
	EC_GROUP_free(group);
	return pkey;
}

/* 65 bytes starting 04 is an SM2 public key and 32 bytes an SM2 private key; otherwise PKCS#1 RSA. */
static EVP_PKEY *key_of(blob pub, blob pri) {
	const unsigned char *p;
	if (pri.data) {
		if (pri.len == 32) return sm2_key(pub.data, pub.len, pri.data, pri.len);
		p = pri.data;
		return d2i_PrivateKey(EVP_PKEY_RSA, NULL, &p, pri.len);
	}
	if (pub.len == 65 && pub.data[0] == 4) return sm2_key(pub.data, pub.len, NULL, 0);
	p = pub.data;
	return pub.data ? d2i_PublicKey(EVP_PKEY_RSA, NULL, &p, pub.len) : NULL;
}

static jlong asym_object(JNIEnv *env, jbyteArray pubKey, jbyteArray priKey) {
	blob pub = get_bytes(env, pubKey), pri = get_bytes(env, priKey);
	EVP_PKEY *pkey = key_of(pub, pri);
	free(pub.data);
	free(pri.data);
	return (jlong) (intptr_t) pkey;
}

/* Devices open only between SCF_Initialize and SCF_Finalize. */
static int initialized;

FN(jboolean, SCF_1Initialize)(JNIEnv *env, jobject self) {
	initialized = 1;
	return JNI_TRUE;
}

FN(jboolean, SCF_1Finalize)(JNIEnv *env, jobject self) {
	initialized = 0;
	return JNI_TRUE;
}

FN(jlong, openDevice)(JNIEnv *env, jobject self, jint type) {
	return initialized && type >= 1 && type <= 3 ? type : 0;
}

FN(jbyteArray, generateRandom)(JNIEnv *env, jobject self, jlong hDevice, jint length) {
	if (length <= 0) return NULL;
	unsigned char *buf = malloc(length);
	jbyteArray result = RAND_bytes(buf, length) == 1 ? new_bytes(env, buf, length) : NULL;
	free(buf);
	return result;
}

FN(jlong, createAsymObjectFromPubKey)(JNIEnv *env, jobject self, jlong hDevice, jbyteArray publicKey) {
	return asym_object(env, publicKey, NULL);
}

FN(jlong, createAsymObjectFromPriKey)(JNIEnv *env, jobject self, jlong hDevice, jbyteArray privateKey) {
	return asym_object(env, NULL, privateKey);
}

FN(jboolean, importKeyPairToDevice)(JNIEnv *env, jobject self, jlong hDevice, jint index, jint algorithm,
		jbyteArray publicKey, jbyteArray privateKey) {
	if (index < 0 || index >= ASYM_KEYS || publicKey == NULL || privateKey == NULL) return JNI_FALSE;
	free(asym_keys[index].pub.data);
	free(asym_keys[index].pri.data);
	asym_keys[index].algorithm = algorithm;
	asym_keys[index].pub = get_bytes(env, publicKey);
	asym_keys[index].pri = get_bytes(env, privateKey);
	return JNI_TRUE;
}

FN(jlong, createAsymObjectFromKeyIndex)(JNIEnv *env, jobject self, jlong hDevice, jint index, jint algorithm) {
	if (index < 0 || index >= ASYM_KEYS || asym_keys[index].pri.data == NULL
			|| asym_keys[index].algorithm != algorithm) return 0;
	return (jlong) (intptr_t) key_of(asym_keys[index].pub, asym_keys[index].pri);
}

FN(jboolean, destroyAsymObject)(JNIEnv *env, jobject self, jlong hAsym) {
	EVP_PKEY_free((EVP_PKEY *) (intptr_t) hAsym);
	return JNI_TRUE;
}

/* RSA keys sign and verify PKCS#1 v1.5 over the DigestInfo of the hash; SM2 keys sign e as given. */
static EVP_PKEY_CTX *sign_ctx(jlong hAsym, jint hashAlgorithm, int sign) {
	EVP_PKEY *pkey = (EVP_PKEY *) (intptr_t) hAsym;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pkey, NULL);
	int ok = ctx && (sign ? EVP_PKEY_sign_init(ctx) : EVP_PKEY_verify_init(ctx)) > 0;
	if (ok && EVP_PKEY_is_a(pkey, "RSA"))
		ok = md_of(hashAlgorithm) && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
				&& EVP_PKEY_CTX_set_signature_md(ctx, md_of(hashAlgorithm)) > 0;
	if (!ok) {
		EVP_PKEY_CTX_free(ctx);
		return NULL;
	}
	return ctx;
}

FN(jbyteArray, asymObjectSignHash)(JNIEnv *env, jobject self, jlong hAsym, jint hashAlgorithm, jbyteArray hash) {
	EVP_PKEY_CTX *ctx = sign_ctx(hAsym, hashAlgorithm, 1);
	if (ctx == NULL) return NULL;
	blob in = get_bytes(env, hash);
	size_t len = 0;
	jbyteArray result = NULL;
	if (EVP_PKEY_sign(ctx, NULL, &len, in.data, in.len) > 0) {
		unsigned char *sig = malloc(len);
		if (EVP_PKEY_sign(ctx, sig, &len, in.data, in.len) > 0) result = new_bytes(env, sig, (int) len);
		free(sig);
	}
	free(in.data);
	EVP_PKEY_CTX_free(ctx);
	return result;
}

FN(jboolean, asymObjectVerifySignedHash)(JNIEnv *env, jobject self, jlong hAsym, jint hashAlgorithm,
		jbyteArray hash, jbyteArray signature) {
	EVP_PKEY_CTX *ctx = sign_ctx(hAsym, hashAlgorithm, 0);
	if (ctx == NULL) return JNI_FALSE;
	blob in = get_bytes(env, hash), sig = get_bytes(env, signature);
	int ok = EVP_PKEY_verify(ctx, sig.data, sig.len, in.data, in.len) == 1;
	free(in.data);
	free(sig.data);
	EVP_PKEY_CTX_free(ctx);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static jbyteArray asym_crypt(JNIEnv *env, jlong hAsym, jbyteArray data, int encrypt) {
	EVP_PKEY *pkey = (EVP_PKEY *) (intptr_t) hAsym;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pkey, NULL);
	blob in = get_bytes(env, data);
	size_t len = 0;
	jbyteArray result = NULL;
	int ok = ctx && (encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0;
	if (ok && EVP_PKEY_is_a(pkey, "RSA")) ok = EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0;
	if (ok) ok = (encrypt ? EVP_PKEY_encrypt(ctx, NULL, &len, in.data, in.len)
			: EVP_PKEY_decrypt(ctx, NULL, &len, in.data, in.len)) > 0;
	if (ok) {
		unsigned char *out = malloc(len + 1);
		if ((encrypt ? EVP_PKEY_encrypt(ctx, out, &len, in.data, in.len)
				: EVP_PKEY_decrypt(ctx, out, &len, in.data, in.len)) > 0)
			result = new_bytes(env, out, (int) len);
		free(out);
	}
	free(in.data);
	EVP_PKEY_CTX_free(ctx);
	return result;
}

FN(jbyteArray, publicKeyEncrypt)(JNIEnv *env, jobject self, jlong hAsym, jbyteArray data) {
	return asym_crypt(env, hAsym, data, 1);
}

FN(jbyteArray, privateKeyDecrypt)(JNIEnv *env, jobject self, jlong hAsym, jbyteArray cipher) {
	return asym_crypt(env, hAsym, cipher, 0);
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) for the SM2 public key 04 || xA || yA. */
static int sm2_z(const blob *pub, const blob *id, unsigned char *z) {
	EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *a = BN_new(), *b = BN_new(), *x = BN_new(), *y = BN_new();
	unsigned char buf[2 + 4 * 32], entl[2] = { (unsigned char) (id->len * 8 >> 8), (unsigned char) (id->len * 8) };
	unsigned int len = 0;
	int ok = pub->len == 65 && pub->data[0] == 4 && EC_GROUP_get_curve(group, NULL, a, b, NULL)
			&& EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), x, y, NULL);
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	if (ok) {
		BN_bn2binpad(a, buf, 32);
		BN_bn2binpad(b, buf + 32, 32);
		BN_bn2binpad(x, buf + 64, 32);
		BN_bn2binpad(y, buf + 96, 32);
		ok = EVP_DigestInit_ex(ctx, EVP_sm3(), NULL) && EVP_DigestUpdate(ctx, entl, 2)
				&& EVP_DigestUpdate(ctx, id->data, id->len) && EVP_DigestUpdate(ctx, buf, 128)
				&& EVP_DigestUpdate(ctx, pub->data + 1, 64) && EVP_DigestFinal_ex(ctx, z, &len);
	}
	EVP_MD_CTX_free(ctx);
	BN_free(a);
	BN_free(b);
	BN_free(x);
	BN_free(y);
	EC_GROUP_free(group);
	return ok;
}

/* With a peer public key, an SM3 object starts from Z (the default ID 1234567812345678 unless one is given). */
FN(jlong, createHashObject)(JNIEnv *env, jobject self, jlong hDevice, jint algorithm, jbyteArray peerPublicKey,
		jbyteArray selfIdentity) {
	const EVP_MD *md = md_of(algorithm);
	if (md == NULL || (peerPublicKey != NULL && algorithm != HASH_SM3)) return 0;
	hash_obj *h = calloc(1, sizeof *h);
	h->ctx = EVP_MD_CTX_new();
	int ok = EVP_DigestInit_ex(h->ctx, md, NULL);
	if (ok && peerPublicKey != NULL) {
		blob pub = get_bytes(env, peerPublicKey), id = get_bytes(env, selfIdentity);
		unsigned char z[32];
		if (id.data == NULL) {
			id.data = (unsigned char *) strdup("1234567812345678");
			id.len = 16;
		}
		ok = sm2_z(&pub, &id, z) && EVP_DigestUpdate(h->ctx, z, 32);
		free(pub.data);
		free(id.data);
	}
	if (!ok) {
		EVP_MD_CTX_free(h->ctx);
		free(h);
		return 0;
	}
	return (jlong) (intptr_t) h;
}

FN(jboolean, destroyHashObject)(JNIEnv *env, jobject self, jlong hHash) {
	hash_obj *h = (hash_obj *) (intptr_t) hHash;
	EVP_MD_CTX_free(h->ctx);
	free(h);
	return JNI_TRUE;
}

FN(jbyteArray, hash)(JNIEnv *env, jobject self, jlong hHash, jbyteArray data) {
	hash_obj *h = (hash_obj *) (intptr_t) hHash;
	blob in = get_bytes(env, data);
	unsigned char out[EVP_MAX_MD_SIZE];
	unsigned int len = 0;
	int ok = EVP_DigestUpdate(h->ctx, in.data, in.len) && EVP_DigestFinal_ex(h->ctx, out, &len);
	free(in.data);
	return ok ? new_bytes(env, out, (int) len) : NULL;
}

static jlong sym_object(JNIEnv *env, jint algorithm, jint padding, jint mode, const blob *key, jbyteArray initVector) {
	const EVP_CIPHER *cipher = NULL;
	if (mode != MODE_CBC && mode != MODE_ECB) return 0;
	if (algorithm == SYM_SM4 && key->len == 16)
		cipher = mode == MODE_CBC ? EVP_sm4_cbc() : EVP_sm4_ecb();
	else if (algorithm == SYM_DESEDE && key->len == 16)
		cipher = mode == MODE_CBC ? EVP_des_ede_cbc() : EVP_des_ede_ecb();
	else if (algorithm == SYM_DESEDE && key->len == 24)
		cipher = mode == MODE_CBC ? EVP_des_ede3_cbc() : EVP_des_ede3_ecb();
	if (cipher == NULL) return 0;
	blob iv = get_bytes(env, initVector);
	if (mode == MODE_CBC && iv.len != EVP_CIPHER_get_iv_length(cipher)) {
		free(iv.data);
		return 0;
	}
	sym_obj *s = calloc(1, sizeof *s);
	s->cipher = cipher;
	s->padding = padding == PADDING_PKCS5;
	memcpy(s->key, key->data, key->len);
	if (iv.data) memcpy(s->iv, iv.data, iv.len);
	free(iv.data);
	return (jlong) (intptr_t) s;
}

FN(jlong, createSymObjectFromKey)(JNIEnv *env, jobject self, jlong hDevice, jint algorithm, jint padding, jint mode,
		jbyteArray symKey, jbyteArray initVector) {
	blob key = get_bytes(env, symKey);
	jlong h = key.data ? sym_object(env, algorithm, padding, mode, &key, initVector) : 0;
	free(key.data);
	return h;
}

FN(jboolean, generateSymKeyInDevice)(JNIEnv *env, jobject self, jlong hDevice, jint index, jint bits) {
	if (index < 0 || index >= SYM_KEYS || (bits != 128 && bits != 192)) return JNI_FALSE;
	free(sym_keys[index].data);
	sym_keys[index].len = bits / 8;
	sym_keys[index].data = malloc(sym_keys[index].len);
	return RAND_bytes(sym_keys[index].data, sym_keys[index].len) == 1 ? JNI_TRUE : JNI_FALSE;
}

FN(jlong, createSymObjectFromKeyIndex)(JNIEnv *env, jobject self, jlong hDevice, jint algorithm, jint padding,
		jint mode, jint index, jbyteArray initVector) {
	if (index < 0 || index >= SYM_KEYS || sym_keys[index].data == NULL) return 0;
	return sym_object(env, algorithm, padding, mode, &sym_keys[index], initVector);
}

FN(jboolean, destroySymObject)(JNIEnv *env, jobject self, jlong hSym) {
	sym_obj *s = (sym_obj *) (intptr_t) hSym;
	EVP_CIPHER_CTX_free(s->stream);
	free(s);
	return JNI_TRUE;
}

static EVP_CIPHER_CTX *sym_ctx(sym_obj *s, int encrypt) {
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (EVP_CipherInit_ex(ctx, s->cipher, NULL, s->key, s->iv, encrypt) != 1
			|| EVP_CIPHER_CTX_set_padding(ctx, s->padding) != 1) {
		EVP_CIPHER_CTX_free(ctx);
		return NULL;
	}
	return ctx;
}

/* Runs data through ctx; with finish, also the final block. NULL on failure (for example bad padding). */
static jbyteArray sym_run(JNIEnv *env, EVP_CIPHER_CTX *ctx, jbyteArray data, int finish) {
	blob in = get_bytes(env, data);
	unsigned char *out = malloc(in.len + 2 * EVP_MAX_BLOCK_LENGTH);
	int len = 0, last = 0;
	int ok = (in.len == 0 || EVP_CipherUpdate(ctx, out, &len, in.data, in.len) == 1)
			&& (!finish || EVP_CipherFinal_ex(ctx, out + len, &last) == 1);
	jbyteArray result = ok ? new_bytes(env, out, len + last) : NULL;
	free(in.data);
	free(out);
	return result;
}

static jbyteArray sym_crypt(JNIEnv *env, jlong hSym, jbyteArray data, int encrypt) {
	EVP_CIPHER_CTX *ctx = sym_ctx((sym_obj *) (intptr_t) hSym, encrypt);
	jbyteArray result = ctx ? sym_run(env, ctx, data, 1) : NULL;
	EVP_CIPHER_CTX_free(ctx);
	return result;
}

FN(jbyteArray, symEncrypt)(JNIEnv *env, jobject self, jlong hSym, jbyteArray data) {
	return sym_crypt(env, hSym, data, 1);
}

FN(jbyteArray, symDecrypt)(JNIEnv *env, jobject self, jlong hSym, jbyteArray data) {
	return sym_crypt(env, hSym, data, 0);
}

FN(jbyteArray, symEncryptUpdate)(JNIEnv *env, jobject self, jlong hSym, jbyteArray data) {
	sym_obj *s = (sym_obj *) (intptr_t) hSym;
	if (s->stream == NULL && (s->stream = sym_ctx(s, 1)) == NULL) return NULL;
	return sym_run(env, s->stream, data, 0);
}

FN(jbyteArray, symEncryptFinal)(JNIEnv *env, jobject self, jlong hSym) {
	sym_obj *s = (sym_obj *) (intptr_t) hSym;
	if (s->stream == NULL && (s->stream = sym_ctx(s, 1)) == NULL) return NULL;
	jbyteArray result = sym_run(env, s->stream, NULL, 1);
	EVP_CIPHER_CTX_free(s->stream);
	s->stream = NULL;
	return result;
}

/*
 * Stand-in for the product's native library BelrerixJCrypto, which is not here. It holds only
 * the natives that the program net.belrerix.pki.Hash reaches (newHash, getHashLen, update,
 * digest, freeHash, and dupHash for clone) and hands the digests on to OpenSSL's libcrypto.
 * A handle is an EVP_MD_CTX pointer. Build and run: see the README ("Run Hash").
 */
#include <jni.h>
#include <stdint.h>
#include <openssl/evp.h>

/* The algorithm constants of net.belrerix.pki.Hash (n << 12) and OpenSSL's names for them. */
static const char *digestName(jint algo)
{
	switch (algo >> 12) {
	case 1: return "MD5";
	case 2: return "SHA1";
	case 3: return "SHA224";
	case 4: return "SHA256";
	case 5: return "SHA384";
	case 6: return "SHA512";
	case 7: return "SM3";
	case 8: return "SHA512-224";
	case 9: return "SHA512-256";
	case 10: return "SHA3-224";
	case 11: return "SHA3-256";
	case 12: return "SHA3-384";
	case 13: return "SHA3-512";
	}
	return NULL;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Hash_newHash(JNIEnv *env, jclass cls, jint algo)
{
	const char *name = (algo & 0xfff) == 0 ? digestName(algo) : NULL;
	const EVP_MD *md = name == NULL ? NULL : EVP_get_digestbyname(name);
	EVP_MD_CTX *ctx;
	if (md == NULL)
		return 0;
	ctx = EVP_MD_CTX_new();
	if (ctx != NULL && !EVP_DigestInit_ex(ctx, md, NULL)) {
		EVP_MD_CTX_free(ctx);
		ctx = NULL;
	}
	return (jlong)(intptr_t)ctx;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Hash_freeHash(JNIEnv *env, jclass cls, jlong hHash)
{
	EVP_MD_CTX_free((EVP_MD_CTX *)(intptr_t)hHash);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Hash_getHashLen(JNIEnv *env, jclass cls, jlong hHash)
{
	return EVP_MD_CTX_size((EVP_MD_CTX *)(intptr_t)hHash);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Hash_update(JNIEnv *env, jclass cls, jlong hHash,
		jbyteArray in, jint inOffset, jint inLen)
{
	jbyte buf[8192];
	while (inLen > 0) {
		jint n = inLen < (jint)sizeof(buf) ? inLen : (jint)sizeof(buf);
		/* Throws ArrayIndexOutOfBoundsException when the range lies outside the array. */
		(*env)->GetByteArrayRegion(env, in, inOffset, n, buf);
		if ((*env)->ExceptionCheck(env))
			return;
		EVP_DigestUpdate((EVP_MD_CTX *)(intptr_t)hHash, buf, n);
		inOffset += n;
		inLen -= n;
	}
}

/* Finishes the digest and starts the handle over with the same algorithm. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Hash_digest(JNIEnv *env, jclass cls, jlong hHash)
{
	EVP_MD_CTX *ctx = (EVP_MD_CTX *)(intptr_t)hHash;
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int len = 0;
	jbyteArray out;
	if (!EVP_DigestFinal_ex(ctx, md, &len) || !EVP_DigestInit_ex(ctx, NULL, NULL))
		return NULL;
	out = (*env)->NewByteArray(env, (jsize)len);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (jbyte *)md);
	return out;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Hash_dupHash(JNIEnv *env, jclass cls, jlong hHash)
{
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	if (ctx != NULL && !EVP_MD_CTX_copy_ex(ctx, (EVP_MD_CTX *)(intptr_t)hHash)) {
		EVP_MD_CTX_free(ctx);
		ctx = NULL;
	}
	return (jlong)(intptr_t)ctx;
}

/*
 * Stand-in for the native library namodecrypt-lib, which can't be had. It implements the two
 * JNI methods that NamoEpubDecryptor declares with OpenSSL's EVP calls: AES-128 (V1L128) or
 * AES-256 (V1L256) in CFB mode with 128-bit feedback and no padding. The key is the first 16 or
 * 32 bytes of the key string, the IV the first 16 bytes of the iv string.
 */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

#define IV_LENGTH 16

static jbyteArray decrypt(JNIEnv *env, const EVP_CIPHER *cipher, jint keyLength,
		jbyteArray source, jstring key, jstring iv)
{
	const char *shortInput = NULL;

	if ((*env)->GetStringUTFLength(env, key) < keyLength)
		shortInput = keyLength == 16 ? "key must be at least 16 bytes" : "key must be at least 32 bytes";
	else if ((*env)->GetStringUTFLength(env, iv) < IV_LENGTH)
		shortInput = "iv must be at least 16 bytes";
	if (shortInput != NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), shortInput);
		return NULL;
	}

	jsize length = (*env)->GetArrayLength(env, source);
	jbyteArray target = (*env)->NewByteArray(env, length);
	unsigned char *buffer = malloc(length + 1);
	const char *keyBytes = (*env)->GetStringUTFChars(env, key, NULL);
	const char *ivBytes = (*env)->GetStringUTFChars(env, iv, NULL);
	int outLength = 0;

	/* CFB is a stream mode: decrypting in place gives exactly length bytes. */
	(*env)->GetByteArrayRegion(env, source, 0, length, (jbyte *) buffer);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	EVP_DecryptInit_ex(ctx, cipher, NULL, (const unsigned char *) keyBytes, (const unsigned char *) ivBytes);
	EVP_CIPHER_CTX_set_padding(ctx, 0);
	EVP_DecryptUpdate(ctx, buffer, &outLength, buffer, length);
	EVP_CIPHER_CTX_free(ctx);
	(*env)->SetByteArrayRegion(env, target, 0, length, (jbyte *) buffer);

	(*env)->ReleaseStringUTFChars(env, key, keyBytes);
	(*env)->ReleaseStringUTFChars(env, iv, ivBytes);
	free(buffer);
	return target;
}

JNIEXPORT jbyteArray JNICALL Java_com_prirolia_drm_NamoEpubDecryptor_nativeDecryptV1L128(
		JNIEnv *env, jclass cls, jbyteArray source, jstring key, jstring iv)
{
	return decrypt(env, EVP_aes_128_cfb128(), 16, source, key, iv);
}

JNIEXPORT jbyteArray JNICALL Java_com_prirolia_drm_NamoEpubDecryptor_nativeDecryptV1L256(
		JNIEnv *env, jclass cls, jbyteArray source, jstring key, jstring iv)
{
	return decrypt(env, EVP_aes_256_cfb128(), 32, source, key, iv);
}

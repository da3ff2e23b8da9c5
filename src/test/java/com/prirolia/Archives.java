package com.prirolia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the tests' encrypted archives with javax.crypto, in the cipher of the native stand-in.
 */
final class Archives {
	static final String KEY = "0123456789abcdefghijklmnopqrstuv";
	static final String IV = "fedcba9876543210";

	static byte[] plain(int length) {
		byte[] plain = new byte[length];
		new Random(length).nextBytes(plain);
		return plain;
	}

	// Each block of blockSize bytes is encrypted on its own, starting from the IV.
	static byte[] encrypt(byte[] plain, String key, int blockSize) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		for (int start = 0; start < plain.length; start += blockSize) {
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("US-ASCII"), "AES"), new IvParameterSpec(IV.getBytes("US-ASCII")));
			encrypted.write(cipher.doFinal(plain, start, Math.min(blockSize, plain.length - start)));
		}
		return encrypted.toByteArray();
	}

	static File zip(File file, String comment, Map<String, byte[]> entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.setComment(comment);
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		return file;
	}
}

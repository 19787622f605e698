package com.cyveno.notebooks;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the text of a backup copy: AES-CBC with a key derived from the pass phrase and a random
 * IV stored before the cipher text, all in Base64. A null or empty value stays as it is.
 */
public class Crypter {

	private final SecretKeySpec mKey;

	public Crypter(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			mKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text) throws InvalidKeyException {
		if (TextUtils.isEmpty(text))
			return text;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException("Encryption failed", e);
		}
	}

	/**
	 * Throws InvalidKeyException when the text was not encrypted with this key.
	 */
	public String decrypt(String text) throws InvalidKeyException {
		if (TextUtils.isEmpty(text))
			return text;
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			if (in.length <= 16)
				throw new InvalidKeyException("Not an encrypted value");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new InvalidKeyException("Decryption failed", e);
		}
	}
}

package com.welvimex.mpos.tools;

import android.content.Context;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Raw RSA (RSA/ECB/NoPadding) with public keys: a block the size of the modulus in and out.
 */
public class RSAUtils {

	public static RSAPublicKey generateRSAPublicKey(byte[] modulus, byte[] publicExponent) {
		try {
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reads an X.509 (SubjectPublicKeyInfo, DER) public key from the asset of that name; null when it is missing.
	 */
	public static RSAPublicKey getRSAPublicKey(Context context, String name) {
		byte[] encoded = IOUtils.getFromAssets(context, name);
		if (encoded == null) {
			return null;
		}
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] encrypt(RSAPublicKey key, byte[] block) {
		return run(Cipher.ENCRYPT_MODE, key, block);
	}

	public static byte[] decrypt(RSAPublicKey key, byte[] block) {
		return run(Cipher.DECRYPT_MODE, key, block);
	}

	private static byte[] run(int mode, RSAPublicKey key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(mode, key);
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

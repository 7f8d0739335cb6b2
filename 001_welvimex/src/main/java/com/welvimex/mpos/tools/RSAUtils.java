/*
 * Builds RSA public keys from raw modulus and exponent bytes or from a DER-encoded asset, and
 * applies them as raw modular exponentiation. encrypt and decrypt share run, because both raise
 * the block to the public exponent, and both return exactly as many bytes as the modulus.
 */
package com.welvimex.mpos.tools;

import android.content.Context;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Raw RSA (RSA/ECB/NoPadding) with public keys: a block the size of the modulus in and out.
 */
public class RSAUtils {

	public static RSAPublicKey generateRSAPublicKey(byte[] modulus, byte[] publicExponent) {
		try {
			// Signum 1 reads both arrays as unsigned big-endian numbers, so a first byte of 0x80
			// or more doesn't make the value negative.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (GeneralSecurityException e) {
			// Key-creation failures are rethrown unchecked, so callers handle no checked
			// exception.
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
		return run(key, block);
	}

	public static byte[] decrypt(RSAPublicKey key, byte[] block) {
		return run(key, block);
	}

	/**
	 * block ^ e mod n, as long as the modulus. A block past the modulus (no key of ours made it) still
	 * gives a result, which no check will take.
	 */
	private static byte[] run(RSAPublicKey key, byte[] block) {
		// Output length in bytes, rounded up from the modulus bits: a 2048-bit modulus gives 256.
		int size = (key.getModulus().bitLength() + 7) / 8;
		byte[] value = new BigInteger(1, block).modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
		byte[] out = new byte[size];
		// toByteArray can carry an extra leading zero sign byte or come out shorter than the
		// modulus. Copying the rightmost bytes right-aligned drops the sign byte and left-pads
		// with zeros: with a 256-byte modulus, a 257-byte value loses its first byte and a
		// 250-byte one gets 6 leading zeros.
		int copy = Math.min(size, value.length);
		System.arraycopy(value, value.length - copy, out, size - copy, copy);
		return out;
	}
}

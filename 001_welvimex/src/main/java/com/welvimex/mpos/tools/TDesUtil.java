/*
 * Runs 3DES over whole 8-byte blocks in ECB or CBC mode with a zero IV, and computes a 4-byte
 * CBC-MAC from the CBC encryption. Every public method goes through run, which widens the 16-byte
 * key and turns crypto failures into IllegalArgumentException.
 */
package com.welvimex.mpos.tools;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES with 16-byte double-length keys (K1 K2 K1). No padding of its own: data is a multiple of 8 bytes.
 */
public class TDesUtil {

	private static final byte[] ZERO_IV = new byte[8];

	public static byte[] descryptECB(byte[] key, byte[] data) {
		return run("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, key, data);
	}

	public static byte[] encryptCBC(byte[] key, byte[] data) {
		return run("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] descryptCBC(byte[] key, byte[] data) {
		return run("DESede/CBC/NoPadding", Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * 3DES CBC-MAC with a zero IV over data zero-padded to 8 bytes: the first 4 bytes of the last block.
	 */
	public static byte[] mCalcMAC(byte[] key, byte[] data) {
		// Example: 14 bytes are padded to 16 and give two cipher blocks, so the MAC is bytes 8 to
		// 11, the start of the second block.
		byte[] cipher = encryptCBC(key, BaseUtils.arrayPadding(data, (byte) 0x00));
		byte[] mac = new byte[4];
		System.arraycopy(cipher, cipher.length - 8, mac, 0, 4);
		return mac;
	}

	private static byte[] run(String transformation, int mode, byte[] key, byte[] data) {
		// DESede takes 24 bytes, so the first 8 key bytes are repeated as the third key; a key
		// shorter than 16 bytes throws an IndexOutOfBoundsException here.
		byte[] fullKey = new byte[24];
		System.arraycopy(key, 0, fullKey, 0, 16);
		System.arraycopy(key, 0, fullKey, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec keySpec = new SecretKeySpec(fullKey, "DESede");
			// Every CBC call starts again from the zero IV, so blocks are never chained across
			// calls; ECB takes no IV.
			if (transformation.contains("CBC")) {
				cipher.init(mode, keySpec, new IvParameterSpec(ZERO_IV));
			} else {
				cipher.init(mode, keySpec);
			}
			// Data that isn't a multiple of 8 bytes fails here with IllegalBlockSizeException,
			// which the catch rethrows as IllegalArgumentException.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

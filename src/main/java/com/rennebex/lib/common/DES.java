/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using a key and IV fixed
 * in the class. The ciphertext is carried as Base64 text, so it travels as a String.
 */
package com.rennebex.lib.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class DES {
	private static final String DES_KEY="KEY_PLACEHOLDER";
	private static final String IV="12345678";
	private static final String CHARSET="UTF-8";
	
	/**
	 * The UTF-8 input is padded to a multiple of 8 bytes before encryption, and trim drops the
	 * trailing line break that Base64.DEFAULT adds. Any failure is printed and yields null.
	 */
	public static String encrypt(String input)
	{
		String result=null;
		try {
			Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec dks=new DESKeySpec(DES_KEY.getBytes(CHARSET));
			SecretKeyFactory skf=SecretKeyFactory.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, skf.generateSecret(dks), new IvParameterSpec(IV.getBytes(CHARSET)));
			result=Base64.encodeToString(cipher.doFinal(input.getBytes(CHARSET)), Base64.DEFAULT).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reverses encrypt by Base64 decoding and then decrypting with the same key and IV. Bad
	 * Base64, a wrong key or broken padding all end in a printed stack trace and a null result.
	 */
	public static String decrypt(String input)
	{
		String result=null;
		try {
			Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec dks=new DESKeySpec(DES_KEY.getBytes(CHARSET));
			SecretKeyFactory skf=SecretKeyFactory.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(dks), new IvParameterSpec(IV.getBytes(CHARSET)));
			byte[] data=cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
			result=new String(data).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

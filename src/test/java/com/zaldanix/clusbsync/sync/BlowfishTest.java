package com.zaldanix.clusbsync.sync;

import static org.junit.Assert.assertArrayEquals;

import blowfishj.BlowfishECB;

import org.junit.Test;

/** The Blowfish the relay packets are encrypted with (issue 8), against published vectors. */
public class BlowfishTest
{
	/**
	 * Eric Young's Blowfish ECB vectors (key, plain, cipher), and a key of 64 bytes, over the 56
	 * the JDK takes, as the relay key (password + login + the program's key) can be.
	 */
	@Test
	public void publishedVectorsAndLongKey()
	{
		check("0000000000000000", "0000000000000000", "4EF997456198DD78");
		check("FFFFFFFFFFFFFFFF", "FFFFFFFFFFFFFFFF", "51866FD5B85ECB8A");
		check("0123456789ABCDEF", "1111111111111111", "61F9C3802281B096");
		check("FEDCBA9876543210", "0123456789ABCDEF", "0ACEAB0FC6A0A28D");

		byte[] key = new byte[64];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)('a' + i % 26);
		BlowfishECB engine = new BlowfishECB(key, 0, key.length);
		byte[] plain = "sixteen bytes!!!".getBytes();
		byte[] cipher = new byte[16];
		engine.encrypt(plain, 0, cipher, 0, 16);
		byte[] back = new byte[16];
		engine.decrypt(cipher, 0, back, 0, 16);
		assertArrayEquals(plain, back);
	}

	private static void check(String sKey, String sPlain, String sCipher)
	{
		byte[] key = hex(sKey);
		byte[] out = new byte[8];
		new BlowfishECB(key, 0, key.length).encrypt(hex(sPlain), 0, out, 0, 8);
		assertArrayEquals(sKey, hex(sCipher), out);
		byte[] back = new byte[8];
		new BlowfishECB(key, 0, key.length).decrypt(out, 0, back, 0, 8);
		assertArrayEquals(hex(sPlain), back);
	}

	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}

/*
 * Calls the native SM3 hash and the SM4-CBC encryption through GmEncryptDll and compares their hex
 * output with fixed expected values.
 */
package com.velvano.protocol.jni;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GmEncryptDllTest {

    /**
     * Prints the bytes as hex, padded with leading zeros to two digits per byte.
     */
    private static String hex(byte[] b) {
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    /**
     * cuts lists end offsets, and each update covers the bytes from the previous cut to this one.
     * The native context is freed in finally even when an assertion fails.
     */
    private static String sm3(byte[] data, int... cuts) {
        long ctx = GmEncryptDll.sm3CtxNew();
        byte[] out = new byte[32];
        try {
            assertEquals(0, GmEncryptDll.sm3Init(ctx));
            int from = 0;
            for (int to : cuts) {
                assertEquals(0, GmEncryptDll.sm3Update(ctx, data, from, to - from));
                from = to;
            }
            assertEquals(0, GmEncryptDll.sm3Finish(ctx, out));
        } finally {
            GmEncryptDll.sm3CtxFree(ctx);
        }
        return hex(out);
    }

    @Test
    void sm3AndSm4MatchTheStandard() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        String vector = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(vector, sm3(abc, 3));
        // Cuts 1 and 3 feed "a" and then "bc", and the digest must match the one-shot hash.
        assertEquals(vector, sm3(abc, 1, 3));

        // openssl enc -sm4-cbc -K 000102..0f -iv 0f0e..00 of the 16 bytes below: one block of
        // text and one of padding
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
            iv[i] = (byte) (15 - i);
        }
        byte[] text = "velvano sm4 text".getBytes(StandardCharsets.US_ASCII);
        // 16 bytes of text plus one block of padding give 32 bytes, which is 64 hex digits.
        assertEquals("35c48541f4c5251c26eac744f2c78d69b89183a7a618bd6d810c753409a21c8c",
                hex(GmEncryptDll.sm4CbcEncryptPadding(key, iv, text)));
    }
}

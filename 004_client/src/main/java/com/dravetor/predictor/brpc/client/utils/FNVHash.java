/*
 * Computes the 64-bit FNV-1a hash of a string's UTF-8 bytes: each unsigned byte is XORed into the
 * running hash, which is then multiplied by the prime, wrapping modulo 2^64.
 */
package com.dravetor.predictor.brpc.client.utils;

import java.nio.charset.StandardCharsets;

/**
 * 64-bit FNV-1a hash.
 */
public class FNVHash {
    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    /**
     * Hashes the UTF-8 bytes of s.
     */
    public static long hash64(String s) {
        long hash = OFFSET_BASIS;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= PRIME;
        }
        return hash;
    }
}

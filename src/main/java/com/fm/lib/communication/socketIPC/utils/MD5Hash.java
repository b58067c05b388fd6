/*
 * Static helper that digests a byte array with the platform's MD5 and returns the result as hex
 * text.
 */
package com.fm.lib.communication.socketIPC.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {

    private MD5Hash() {}

    /**
     * The MD5 digest of the bytes as 32 lower-case hex digits.
     */
    public static String getHashStr(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Formatter treats a negative byte as unsigned, so -1 becomes "ff", and each of
                // the 16 digest bytes gives exactly two digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

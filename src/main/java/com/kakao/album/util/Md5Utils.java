/*
 * Hashes the UTF-8 bytes of the text with MessageDigest MD5 and returns the 16-byte digest as 32
 * hex characters.
 */
package com.kakao.album.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash;
        try {
            hash = digest.digest(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Each byte takes two characters: 16 bytes give 32.
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // b & 0xff gives an int from 0 to 255, so each byte prints as exactly two digits; byte
            // -1 becomes 255, printed as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

/*
 * Each call creates a new AES/ECB/PKCS5Padding Cipher with the stored key. encrypt turns the text
 * into UTF-8 bytes, encrypts them and encodes the result as Base64, and decrypt runs these steps
 * in reverse. Checked exceptions are wrapped in IllegalStateException, so a bad key, wrong padding
 * or a failed charset lookup ends the call unchecked.
 */
package com.kakao.album.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored values (tokens, coordinates) with AES under the key its caller passes. The
 * result is Base64 text, and decrypt gives back the exact text that was encrypted.
 */
public final class CoordinateCipher {

    private final SecretKeySpec key;

    public CoordinateCipher(byte[] key) {
        // The key length is checked only when a cipher is initialized. AES takes 16, 24 or 32
        // bytes, and any other length makes init throw, which is reported as
        // IllegalStateException.
        this.key = new SecretKeySpec(key, "AES");
    }

    public String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NO_WRAP leaves out line breaks, so the result is one line of text.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException,
            // which is not caught here.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

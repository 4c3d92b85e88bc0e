package com.norrevan.android.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts preference keys and values with AES under a key derived from the package name. The same
 * text always encrypts to the same output, so encrypted keys can be looked up again.
 */
public class EncryptUtil {
    /**
     * Holds the first caller's context's key; contexts passed later are ignored.
     */
    private static EncryptUtil instance;
    private final SecretKeySpec key;

    private EncryptUtil(Context context) {
        try {
            // The package name is the only key material, so the same app always gets the same key
            // and can read back what it stored earlier.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
            // Takes the first 16 of the digest's 32 bytes, giving a 128-bit AES key.
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized EncryptUtil getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptUtil(context);
        }
        return instance;
    }

    public String encrypt(String text) {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes()), Base64.NO_WRAP);
    }

    public String decrypt(String text) {
        // Base64.decode runs outside run(), so bad Base64 fails here and is not wrapped.
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)));
    }

    private byte[] run(int mode, byte[] input) {
        try {
            // No IV, so equal plaintexts give equal ciphertexts, which lookups by encrypted key
            // rely on.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Wrong-key or corrupted input fails at padding and also comes out as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}

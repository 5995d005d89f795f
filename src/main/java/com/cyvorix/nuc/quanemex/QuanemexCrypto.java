/*
 * Encrypts and decrypts text messages with AES-GCM under one fixed key derived when the class
 * loads. Each ciphertext is prefixed with a fresh random IV and the whole is Base64-encoded;
 * anything that fails to decrypt comes back null.
 */
package com.cyvorix.nuc.quanemex;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文字消息加密：AES-GCM（密钥由应用密钥的 MD5 得出），线上为 base64(12 字节 IV + 密文)。
 * 解不开的（明文、别的编码）返回 null，调用方按明文处理。
 */
public final class QuanemexCrypto {
    private QuanemexCrypto() {}

    /**
     * A 12-byte IV and a 128-bit tag, so every valid message is at least 28 bytes before encoding.
     */
    private static final int IV_BYTES = 12, TAG_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(
            QuanemexProto.md5Bytes(QuanemexClient.APP_KEY.getBytes(QuanemexProto.UTF8)), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 加密后的文本，不会是 null；加密失败时原样返回。 */
    public static String encrypt(String text) {
        String s = text == null ? "" : text;
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new random IV is drawn on each call, because GCM must not reuse an IV under the
            // same key.
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = c.doFinal(s.getBytes(QuanemexProto.UTF8));
            // The output is the IV followed by the ciphertext with its tag. For two bytes of text
            // that is 12 + 2 + 16 = 30 bytes, or 40 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + body.length).put(iv).put(body).array());
        } catch (GeneralSecurityException e) {
            return s;
        }
    }

    /** encrypt 的结果还原成原文；明文或 null 返回 null。 */
    public static String decrypt(String text) {
        if (text == null) return null;
        try {
            byte[] raw = Base64.getDecoder().decode(text.trim());
            // Shorter input cannot hold an IV and a tag. Bad Base64 throws
            // IllegalArgumentException, and a wrong key or altered bytes fail the tag check; both
            // are caught below.
            if (raw.length < IV_BYTES + TAG_BITS / 8) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, raw, 0, IV_BYTES));
            return new String(c.doFinal(raw, IV_BYTES, raw.length - IV_BYTES), QuanemexProto.UTF8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}

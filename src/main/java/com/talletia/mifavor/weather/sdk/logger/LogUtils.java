package com.talletia.mifavor.weather.sdk.logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps personal data out of the log.
 */
public class LogUtils {

    /**
     * A SHA-256 digest of the location text: equal locations log equal bytes, the place itself is
     * not readable. Empty when the digest is unavailable.
     */
    public static byte[] encryptLocationMessage(String message) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(message).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }
}

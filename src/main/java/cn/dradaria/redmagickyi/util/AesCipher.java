/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, using a key built by
 * buildKeySpec from the static key string and an IV taken from the static IV string's bytes, so
 * both directions must see the same pair. encrypt turns UTF-8 text into cipher bytes and then into
 * single-line Base64, and decrypt walks the same path backwards. Null input comes back as null,
 * and on any exception each method prints the stack trace and returns its input unchanged.
 */
package cn.dradaria.redmagickyi.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static String secretKey = "AES_KEY_PLACEHOLDER";
    private static String iv = "IV_PLACEHOLDER16";

    public static String encrypt(String in) {

        String out = null;

        try {
            if (in == null) {
                return in;
            }
            SecretKeySpec skeySpec = buildKeySpec(secretKey);
            byte[] clearText = in.getBytes("UTF8");
            // CBC needs a 16-byte IV; getBytes uses the default charset, and a string of any other
            // byte length makes init throw, which lands in the catch.
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] cipherByte = cipher.doFinal(clearText);
            // Base64.DEFAULT wraps its output with line breaks; trimming and removing CR/LF gives
            // one line, which Base64.decode in decrypt still accepts.
            out = Base64.encodeToString(cipherByte, Base64.DEFAULT).trim().replaceAll("\n|\r", "");
        } catch (Exception e) {
            e.printStackTrace();
            out = in;
        }

        return out;
    }

    public static String decrypt(String in) {

        String out = null;

        try {
            if (in == null) {
                return in;
            }

            SecretKeySpec skeySpec = buildKeySpec(secretKey);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            byte[] decode = Base64.decode(in, Base64.DEFAULT);
            byte[] raw = cipher.doFinal(decode);
            // The plaintext is trimmed and stripped of CR/LF too, so text that began or ended with
            // whitespace, or held line breaks, comes back changed.
            out = new String(raw, "UTF8").trim().replaceAll("\n|\r", "");
        } catch (Exception e) {
            e.printStackTrace();
            out = in;
        }
        return out;
    }

    // Zero-pads or truncates the key bytes to 32 bytes for AES-256
    private static SecretKeySpec buildKeySpec(String secretKey) throws UnsupportedEncodingException {
        byte[] realKey = new byte[32];
        Arrays.fill(realKey, (byte)0x0);

        byte[] binary = secretKey.getBytes("UTF-8");
        // Truncation counts UTF-8 bytes, not characters: a 40-byte key keeps its first 32 bytes,
        // and a 10-byte key is followed by 22 zero bytes.
        System.arraycopy(binary, 0, realKey, 0, binary.length < 32 ? binary.length : 32);

        return new SecretKeySpec(realKey, "AES");
    }
}

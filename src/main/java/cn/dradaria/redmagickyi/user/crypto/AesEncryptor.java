/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * single-line Base64. The caller supplies the key and IV as strings, and getInstance lazily
 * creates one shared instance that keeps no state between calls.
 */
package cn.dradaria.redmagickyi.user.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    private static AesEncryptor instance;

    private AesEncryptor(){

    }
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AesEncryptor getInstance(){
        if(instance == null){
            instance = new AesEncryptor();
        }
        return instance;
    }

    /**
     * Key bytes must be 16, 24 or 32 long and IV bytes exactly 16, or init throws
     * InvalidKeyException or InvalidAlgorithmParameterException. Key and IV bytes come from
     * getBytes() with the platform default charset, while the plaintext is encoded as UTF-8. A new
     * Cipher per call keeps calls independent. For example, a 5-byte plaintext pads to one 16-byte
     * block, which encodes to 24 Base64 characters with no line break.
     */
    public String encrypt(String para,String iv,String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyb = key.getBytes();
        SecretKeySpec keyspec = new SecretKeySpec(keyb,"AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE,keyspec,ivSpec);
        byte[] clear = cipher.doFinal(para.getBytes("utf-8"));
        return Base64.encodeToString(clear, Base64.NO_WRAP);
    }
}

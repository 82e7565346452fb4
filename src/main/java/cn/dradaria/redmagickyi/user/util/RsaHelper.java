/*
 * Encrypts and decrypts short strings with RSA, using one app-wide key pair held by a singleton.
 * On first use the pair is read back from the private preference file "pws_file". If it is missing
 * or unreadable, a new pair is generated and saved there, so ciphertext from an earlier run stays
 * decryptable. encryptString and decryptString wrap the private encrypt and decrypt with Base64,
 * and they return their input unchanged when anything fails.
 */
package cn.dradaria.redmagickyi.user.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaHelper {
    private KeyPairGenerator keyPairGenerator;
    private KeyPair keyPair;
    /**
     * Both directions share this cipher; encrypt and decrypt re-initialise it on every call, so
     * the mode left by the previous call never matters.
     */
    private Cipher cipher;
    /**
     * Created when the class loads, so the constructor's preference access happens on first use of
     * RsaHelper; the pair is only stored if the application context is usable at that moment.
     */
    private static final RsaHelper instance = new RsaHelper();

    private RsaHelper() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(1024);
            // Reuse the stored key pair, or create and store a new one
            keyPair = loadKeyPair();
            // Null covers both a missing entry and a failed read, so an unreadable entry gets
            // overwritten by a fresh pair.
            if (keyPair == null) {
                keyPair = keyPairGenerator.generateKeyPair();
                saveKeyPair(keyPair);
            }
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            // If a lookup fails, the remaining fields stay null, and later calls fail inside their
            // try blocks and hand back their input.
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static RsaHelper getInstance() {
        return instance;
    }

    private String decrypt(byte[] bytes, KeyPair keyPair, Cipher cipher) throws UnsupportedEncodingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] decBytes = cipher.doFinal(bytes);
        return new String(decBytes, "UTF8");
    }

    private void saveKeyPair(KeyPair keyPair) {
        // 3000 is only the starting capacity; the buffer grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(3000);
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(keyPair);
            String s = new String(Base64.encode(bos.toByteArray(), Base64.NO_WRAP));
            SharedPreferences sp = RedmagickyiApplication.getAppContext().
                    getSharedPreferences("pws_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("keypair", s);
            // commit writes synchronously, so the pair is persisted before the constructor goes
            // on.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] encrypt(String encrpytionKey, KeyPair keyPair, Cipher cipher)
            throws UnsupportedEncodingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] textBytes = encrpytionKey.getBytes("UTF8");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        return cipher.doFinal(textBytes);
    }

    private KeyPair loadKeyPair() {
        KeyPair keyPair = null;
        try {
            SharedPreferences sp = RedmagickyiApplication.getAppContext()
                    .getSharedPreferences("pws_file", Context.MODE_PRIVATE);
            String string = sp.getString("keypair", null);
            if (string == null)
                return null;
            byte[] data = android.util.Base64.decode(string.getBytes("UTF-8"), Base64.NO_WRAP);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bis);
            Object obj = ois.readObject();
            if (obj != null)
                keyPair = (KeyPair) obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * With the 1024-bit key generated here and PKCS#1 padding, input is limited to 117 UTF-8 bytes
     * (128 minus 11); longer text makes doFinal throw, and the plain value is returned. A
     * successful call yields 128 bytes, which is 172 Base64 characters plus the line breaks
     * DEFAULT adds.
     */
    public String encryptString(String value) {
        String encryptString = value;
        try {
            byte[] encrypted = encrypt(value, keyPair, cipher);
            encryptString = android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptString;
    }

    public String decryptString(String value) {
        String decryptString = value;
        try {
            // Text that is not valid Base64, or that was not produced by encryptString with this
            // pair, throws here or in decrypt, and the input comes back unchanged.
            byte[] data = android.util.Base64.decode(value, android.util.Base64.DEFAULT);
            decryptString = decrypt(data, keyPair, cipher);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptString;
    }

}

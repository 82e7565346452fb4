/*
 * Encrypts data with the IV and key stored under "safe_iv" and "safe_key" through
 * SharedPrefsHelper, returning Base64 ciphertext, or null on any failure.
 */
package cn.dradaria.redmagickyi.user.crypto;

import android.content.Context;

import cn.dradaria.redmagickyi.user.util.SharedPrefsHelper;

public class SafeEncryptor {

    public static String encryptWithStoredKey(Context ctx, String rawData) {
        String iv = (String)SharedPrefsHelper.get(ctx,"safe_iv","");
        String key =(String) SharedPrefsHelper.get(ctx,"safe_key","");
        try {
            return AesEncryptor.getInstance().encrypt(rawData,iv,key);
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
}

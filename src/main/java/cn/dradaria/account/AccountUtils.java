/*
 * Reports whether AccountManager holds any account of one fixed account type. It logs the first
 * such account, and returns false when there is none or when the lookup throws; the exception's
 * stack trace is printed.
 */
package cn.dradaria.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import cn.dradaria.log.Logger;

public class AccountUtils {

    public static boolean hasSystemAccount(Context context){
        boolean tag = false;
        AccountManager mAccountManager = AccountManager.get(context);
        try {
            Account[] accounts = mAccountManager.getAccountsByType("com.ztemt");
            // A null or empty array returns false here, before accounts[0] is read.
            if(null == accounts || accounts.length <= 0) {
                Logger.debug("PackageUtils", "com.ztemt account is null");
                return tag;
            }
            Account count = accounts[0];
            Logger.debug("PackageUtils", count.toString());
            if (count != null) {
                tag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag;
    }
}

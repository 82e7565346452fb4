/*
 * Enum singleton that holds the current AccountInfo in memory and answers login and display
 * questions from it. loadFromStore or setAccountInfo must fill it first. Until then the account
 * getters return an empty string or null, the field setters do nothing, and getAccessToken throws
 * NullPointerException. isLogin is true only while an account with a non-empty open_id is held.
 */
package cn.dradaria.redmagickyi.user.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

public enum AccountManager2 {
    INSTANCE;

    private static final String TAG = AccountManager2.class.getSimpleName();
    /**
     * Null until loadFromStore or setAccountInfo runs; setAccountInfo replaces a null argument, so
     * it never stores null.
     */
    private AccountInfo accountInfo;

    /**
     * Picks the first non-empty value among nickname, mobile and email, else an empty string; for
     * example, nickname "" and mobile "123" gives "123".
     */
    public String getDisplayName(){
        if(this.accountInfo == null){
            return "";
        }
        if(!TextUtils.isEmpty(this.accountInfo.getNickname())){
            return this.accountInfo.getNickname();
        }
        if(!TextUtils.isEmpty(this.accountInfo.getMobile())){
            return this.accountInfo.getMobile();
        }
        if(!TextUtils.isEmpty(this.accountInfo.getEmail())){
            return this.accountInfo.getEmail();
        }
        return "";
    }

    public void loadFromStore(Context context) {
        this.accountInfo = AccountInfo.reconstructionFromStore(context);
    }

    /**
     * A null argument is replaced by an all-empty AccountInfo, so the held field stays non-null
     * and isLogin then reports false.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        if(accountInfo == null){
            Log.i(TAG," updateAccountInfo is null ,set null");
            accountInfo = AccountInfo.reconstructionFromStore();
        }
        this.accountInfo = accountInfo;
    }

    public void setGender(String gender) {
        if (this.accountInfo != null) {
            this.accountInfo.setGender(gender);
        }
    }

    /**
     * Reads the login token from PreferenceHelper through the application context, not from the
     * held AccountInfo.
     */
    public String getDeviceId() {
        return PreferenceHelper.getUserLoginToken(RedmagickyiApplication.getAppContext());
    }

    /**
     * Clears only the stored account file and WebView data; the AccountInfo held in memory is left
     * as it is.
     */
    public void clear(Context context) {
        AccountInfo.clearAccountInfo(context);
    }

    public AccountInfo getAccountInfo() {
        if (this.accountInfo != null) {

            return this.accountInfo;
        }
        return null;
    }

    public void setNickname(String nickname) {
        if (this.accountInfo != null) {
            this.accountInfo.setNickname(nickname);
        }
    }

    public void setMobile(String mobile) {
        if (this.accountInfo != null) {
            this.accountInfo.setMobile(mobile);
        }
    }

    /**
     * Requires both a held account and a non-empty open_id; an all-empty account from
     * setAccountInfo(null) counts as logged out.
     */
    public boolean isLogin() {
        if(getAccountInfo()!=null&&!TextUtils.isEmpty(getOpenId())){
            Log.i(TAG,"iS Login:"+ getOpenId());
            return true;
        }
        Log.i(TAG,"NOT LOGIN");
        return false;
    }

    public String getOpenId() {
        if (this.accountInfo != null) {
            return this.accountInfo.getOpen_id();
        }

        return null;
    }

    /**
     * Unlike the other getters, this has no null check, so an account must be loaded or set first.
     */
    public String getAccessToken() {
        return this.accountInfo.getAccess_token();
    }

    public void setBirthday(String birthday) {
        if (this.accountInfo != null) {
            this.accountInfo.setBirthday(birthday);
        }
    }
}

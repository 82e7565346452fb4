/*
 * Maps the negative remote-service error codes -6 to -9 to English text.
 */
package cn.dradaria.accountsdk.service;

import android.util.SparseArray;

public final class RemoteErrorMessages {

    private final static SparseArray<String> messages = new SparseArray<String>();

    static {
        messages.put(-6, "account not exist");
        messages.put(-7, "account apk not install");
        messages.put(-8, "remote service is die");
        messages.put(-9, "api is not surport");
    }

    /**
     * 获取与错误相关的提示文本
     *
     * @param error 错误编码
     * @return 错误编码所对应的文本
     */
    public static String getMessage(int error) {
        // Any code that is not put in the static block, such as 0 or -5, yields "unknown error".
        return messages.get(error, "unknown error");
    }

}

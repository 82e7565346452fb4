package cn.dradaria.sdk.net;

/**
 * Called once per request, either from the task or synchronously when the request could not be
 * started.
 */
public interface Callback<T> {

    /**
     * callback result
     *
     * @param data 需要解析的数据/错误码
     */
    void onResult(T data);
}

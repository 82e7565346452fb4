/*
 * Message carrying the path of a resource bundle for an update request.
 */
package cn.dradaria.redmagickyi.unity.messages;

/**
 * 请求资源文件更新
 */
public class UAMessageBundleUpdate extends UAMessageBase {
    String bundlePath;//路径

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }
}

/*
 * Message carrying the file path where a screen capture image is saved, with a getter and a
 * setter.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageCapture extends UAMessageBase {
    String path;//截屏保存的图片路径

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

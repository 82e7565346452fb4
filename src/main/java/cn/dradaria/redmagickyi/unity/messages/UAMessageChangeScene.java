/*
 * Message carrying a scene's name plus the full text of its configuration file, set independently.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageChangeScene extends UAMessageBase {
    String config;//场景配置文件内容
    String sceneName; //场景名字

    public void setConfig(String config) {
        this.config = config;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }
}

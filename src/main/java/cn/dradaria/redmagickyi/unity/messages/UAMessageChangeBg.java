/*
 * Message naming a background by numeric id together with the scene it belongs to.
 */
package cn.dradaria.redmagickyi.unity.messages;

public class UAMessageChangeBg extends UAMessageBase {
    int bgId;
    String sceneName;//场景名字

    public void setBgID(int id) {
        bgId = id;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }
}

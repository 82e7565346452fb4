package cn.dradaria.redmagickyi.unity.messages;

/**
 * Tells the wallpaper scene whether it runs in the preview screen (true) or as the live wallpaper.
 */
public class UAMessageIsPreviewMessage extends UAMessageBase {
    boolean isPreview;

    public void setPreview(boolean preview) {
        isPreview = preview;
    }
}

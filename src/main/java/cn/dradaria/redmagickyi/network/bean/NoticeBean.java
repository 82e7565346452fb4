/*
 * Holds one announcement: id, a type code, title, content, a publish time string, a begin/end pair
 * of long values and two image paths. It has plain getters and setters only; nothing checks the
 * type code or the order of begin and end.
 */
package cn.dradaria.redmagickyi.network.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NoticeBean {

    /**
     * Source-only marker with no members; it tags the constructor's type parameter to point at the
     * TYPE_ constants, but it is dropped at compile time and enforces nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {
    }

    ;

    /**
     * The two type codes the constructor's type parameter is tagged with; any other int is still
     * accepted and stored.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_NOTICE = 2;


    private int id;
    private int type;
    private String title;
    private String content;
    private String publishTime;

    private long begin;
    private long end;
    private String thumbPath;
    private String imagePath;

    /**
     * Every argument is stored as given with no checking; begin and end are longs while
     * publishTime is a string.
     */
    public NoticeBean(int id, @Type int type, String title, String content, String publishTime, long begin, long end, String thumbPath, String imagePath) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.content = content;
        this.publishTime = publishTime;
        this.begin = begin;
        this.end = end;
        this.thumbPath = thumbPath;
        this.imagePath = imagePath;
    }

    public long getBegin() {
        return begin;
    }

    public String getContent() {
        return content;
    }

    public long getEnd() {
        return end;
    }

    public int getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike the constructor parameter, this one carries no Type marker, so any int can be set.
     */
    public void setType(int type) {
        this.type = type;
    }
}

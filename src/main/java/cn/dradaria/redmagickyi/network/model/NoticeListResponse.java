/*
 * Holds a paged list of notices: a status code, a message, a total count and a list of entries.
 * Each entry carries a title, author, content, image links and three timestamps. The outer class
 * has getters and setters, while the entries have getters only.
 */
package cn.dradaria.redmagickyi.network.model;

import java.util.List;

public class NoticeListResponse {

    private int code;
    private String message;
    private int total;
    /**
     * Null until setData runs. The total field is kept apart, and nothing here ties it to the size
     * of this list.
     */
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getTotal() {
        return total;
    }

    public List<Data> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * This is a non-static inner class, so creating one with new needs an enclosing
     * NoticeListResponse. It has no setters, so code here never changes an entry after its fields
     * are set.
     */
    public class Data {
        private int id;
        private String title;
        private String author;
        private String thumbnail_url;
        private int content_type;
        private String content;
        private long publish_time;
        private long begin_time;
        private long end_time;
        private String image_url;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getThumbnail_url() {
            return thumbnail_url;
        }

        public int getContent_type() {
            return content_type;
        }

        public String getContent() {
            return content;
        }

        public long getPublish_time() {
            return publish_time;
        }

        public long getBegin_time() {
            return begin_time;
        }

        public long getEnd_time() {
            return end_time;
        }

        public String getImage_url() {
            return image_url;
        }
    }
}

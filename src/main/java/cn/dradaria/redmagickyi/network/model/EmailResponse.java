package cn.dradaria.redmagickyi.network.model;

import java.util.List;

/** Gson bean of the reply {"code", "message", "data"} of /email/list_all; user_email_status is -1 (hidden) or 1 (read). */
public class EmailResponse {

    private int code;
    private String message;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private int id;
        private String title;
        private String author;
        private String content;
        private long publish_time;
        private String attachment_file_md5;
        private String attachment_url;
        private long attachment_file_size;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getContent() {
            return content;
        }

        public long getPublish_time() {
            return publish_time;
        }

        public String getAttachment_file_md5() {
            return attachment_file_md5;
        }

        public String getAttachment_url() {
            return attachment_url;
        }

        public long getAttachment_file_size() {
            return attachment_file_size;
        }

        private int user_email_status;

        public int getUser_email_status() {
            return user_email_status;
        }
    }
}

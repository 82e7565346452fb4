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

    /** A mail of the list: the detail's fields and the user's status of it. */
    public static class Data extends EmailFetchResponse.Data {
        private int user_email_status;

        public int getUser_email_status() {
            return user_email_status;
        }
    }
}

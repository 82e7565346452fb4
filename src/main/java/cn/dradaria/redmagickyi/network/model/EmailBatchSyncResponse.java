package cn.dradaria.redmagickyi.network.model;

/** Gson bean of the reply {"code", "message"} of /email/batch_report_user_operate. */
public class EmailBatchSyncResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

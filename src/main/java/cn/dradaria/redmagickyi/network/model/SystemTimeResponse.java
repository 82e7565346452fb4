package cn.dradaria.redmagickyi.network.model;

/** Gson bean of the reply {"code", "message", "data"} of /system/get_time; server_time is in epoch ms. */
public class SystemTimeResponse {

    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private long server_time;

        public long getServer_time() {
            return server_time;
        }
    }
}

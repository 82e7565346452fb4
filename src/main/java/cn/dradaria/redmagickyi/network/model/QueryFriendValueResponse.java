package cn.dradaria.redmagickyi.network.model;

/** Gson bean of the reply {"code", "message", "data"} of /user/query_friendliness; data is {"friendliness_value", "level"}. */
public class QueryFriendValueResponse {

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
        private int friendliness_value;
        private int level;

        public int getFriendValue() {
            return friendliness_value;
        }

        public int getLevel() {
            return level;
        }
    }
}

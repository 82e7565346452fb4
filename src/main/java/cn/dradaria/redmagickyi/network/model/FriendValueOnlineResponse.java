/*
 * Holds the friendliness total and level that the server returns after a report or a first sync,
 * read by Gson into the nested Data.
 */
package cn.dradaria.redmagickyi.network.model;

/** Gson bean of the reply {"code", "message", "data"} of /user/report_friendliness and /user/friendliness_first_sync. */
public class FriendValueOnlineResponse {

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
        /**
         * Named friendliness_sum to match this reply's key, unlike friendliness_value in the query
         * reply.
         */
        private int friendliness_sum;
        private int level;

        public int getFriendliness_sum() {
            return friendliness_sum;
        }

        public int getLevel() {
            return level;
        }
    }
}

package cn.dradaria.redmagickyi.network.model;

/** Gson bean of the reply {"code", "message", "data"} of /user/login_by_token and /user/login_by_access_token. */
public class LoginResponse {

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
        private String token_id;

        public String getToken_id() {
            return token_id;
        }
    }
}

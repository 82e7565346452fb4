/*
 * An unchecked exception whose message is the table text for its code, followed by a colon and the
 * detail when the detail is non-empty.
 */
package cn.dradaria.errors;

public class ApiException extends RuntimeException {
    /**
     * The code indexes this array directly, so only codes 0 to 6 are valid; any other code throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private final static String[] MESSAGES = new String[] {
            "success",
            "用户参数中包含了不允许带有的参数",
            "返回的加密结果是非法的",
            "过期的返回结果",
            "获取的返回结果有误",
            "错误的文件参数",
            "IO异常"
    };

    private int code = 0;
    private String detail = "";

    public ApiException(int code) {
        this(code, "");
    }

    /**
     * @param code code
     * @param detail detail
     */
    public ApiException(int code, String detail) {
        // For example, code 6 with detail "read" gives "IO异常:read", and a null or empty detail
        // adds nothing.
        super(MESSAGES[code] + (isBlank(detail) ? "" : ":" + detail));
        this.code = code;
        this.detail = detail;
    }

    private static boolean isBlank(Object obj) {
        return (obj == null || "".equals(obj));
    }

    /**
     * @return the exception message
     */
    public String toString() {
        return "code: " + code +
                ", msg:" + getMessage();
    }
}

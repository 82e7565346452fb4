/*
 * Builds string identifiers from random UUIDs and the current time.
 */
package cn.dradaria.errors;

import java.util.UUID;

public class IdGenerator {
    /**
     * 生成一个长度为36的UUID
     *
     * @return uuid
     */
    public static String randomUuid() {
        String uuid = "";
        try {
            uuid = UUID.randomUUID().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }

    /**
     * @return 生成一个唯一ID
     */
    public static String uniqueId() {
        // The two parts are joined with no separator, for example a 13-digit millisecond count
        // followed by the 36-character UUID.
        return System.currentTimeMillis() + randomUuid();
    }
}

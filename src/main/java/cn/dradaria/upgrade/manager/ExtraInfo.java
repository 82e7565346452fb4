/*
 * Base type for the download and install options of UpgradeConfig; Option exposes a code and a
 * label, and EmptyInfo fills any option left unset.
 */
package cn.dradaria.upgrade.manager;

public abstract class ExtraInfo {
    private static final String separator = String.valueOf((char)2);

    public static class Option extends ExtraInfo {
        private int code;
        private String label;

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class EmptyInfo extends ExtraInfo {

    }

}

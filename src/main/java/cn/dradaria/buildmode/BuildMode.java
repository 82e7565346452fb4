/*
 * Holds the process-wide build mode, RELEASE until setMode replaces it.
 */
package cn.dradaria.buildmode;

public class BuildMode {

    private static Mode mode = Mode.RELEASE;

    public static void setMode(Mode mode) {
        BuildMode.mode = mode;
    }

    public enum Mode {
        RELEASE, TEST, DEBUG
    }
}

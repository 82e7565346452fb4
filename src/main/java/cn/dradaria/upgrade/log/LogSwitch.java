package cn.dradaria.upgrade.log;

/**
 * The SDK's log switch, set through UpgradeManager.setLogEnabled.
 */
public class LogSwitch {

    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}

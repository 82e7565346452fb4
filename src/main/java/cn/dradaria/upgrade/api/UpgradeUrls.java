/*
 * Builds the server URLs for a plain version check, a version check with config and an upgrade
 * report. A static flag picks the test host or the production host. Each URL then goes through
 * withServer, which can point it at another server set by a system property.
 */
package cn.dradaria.upgrade.api;

public class UpgradeUrls {
    /**
     * Read by all three getters, so one setTestMode call switches every URL built afterwards;
     * stays false, meaning the production host, until it is set.
     */
    private static boolean testMode = false;

    public static String getVersionUrl() {

        if (testMode) {
            return withServer("https://upgrade-test.example/service/get_version.do");
        }

        return withServer("https://upgrade.example/service/get_version.do");
    }

    public static void setTestMode(boolean testMode) {
        UpgradeUrls.testMode = testMode;
    }

    public static String getVersionWithConfigUrl() {
        if (testMode) {
            return withServer("https://upgrade-test.example/service/get_version_with_config.do");
        }
        return withServer("https://upgrade.example/service/get_version_with_config.do");
    }

    public static String getUpgradeReportUrl() {
        if (testMode) {
            return withServer("https://upgrade-test.example/service/upgrade_report.do");
        }
        return withServer("https://upgrade.example/service/upgrade_report.do");
    }

    /**
     * The server setting (system property redmagickyi.server, e.g. http://127.0.0.1:8080), when
     * set, replaces the scheme and host of a URL; the path is kept.
     */
    private static String withServer(String url) {
        String server = System.getProperty("redmagickyi.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + url.substring(url.indexOf('/', "https://".length()));
    }
}

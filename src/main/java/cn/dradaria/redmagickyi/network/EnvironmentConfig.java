package cn.dradaria.redmagickyi.network;

/**
 * The server environments the app can be built against; the same three levels as
 * {@code cn.dradaria.log.DebugMode.Mode}.
 */
public class EnvironmentConfig {

    public enum Environment {
        RELEASE, TEST, DEV
    }
}

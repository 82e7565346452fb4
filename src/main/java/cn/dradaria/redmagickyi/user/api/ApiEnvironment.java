package cn.dradaria.redmagickyi.user.api;

import cn.dradaria.redmagickyi.network.EnvironmentConfig;
import cn.dradaria.redmagickyi.network.NetConfig;

public class ApiEnvironment {
    public static EnvironmentConfig.Environment environment = EnvironmentConfig.Environment.RELEASE;

    /**
     * The server setting, when given, wins. Any environment other than RELEASE, including TEST, resolves to the staging host.
     */
    public static String getBaseUrl() {
        String server = System.getProperty(NetConfig.SERVER_PROPERTY);
        if (server != null) {
            return server;
        }
        if(EnvironmentConfig.Environment.RELEASE == environment){
            return "https://prod.service.example";
        } else if(EnvironmentConfig.Environment.TEST == environment){
            return "https://staging.service.example";
        }else {
            return "https://staging.service.example";
        }
    }
}

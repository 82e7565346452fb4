package cn.dradaria.redmagickyi.user.api;

import cn.dradaria.redmagickyi.network.EnvironmentConfig;

public class ApiEnvironment {
    public static EnvironmentConfig.Environment environment = EnvironmentConfig.Environment.RELEASE;

    /**
     * Any environment other than RELEASE, including TEST, resolves to the staging host.
     */
    public static String getBaseUrl() {
        if(EnvironmentConfig.Environment.RELEASE == environment){
            return "https://prod.service.example";
        } else if(EnvironmentConfig.Environment.TEST == environment){
            return "https://staging.service.example";
        }else {
            return "https://staging.service.example";
        }
    }
}

/*
 * Reads the current time from a server's HTTP response: a Task sends a GET to a fixed public HTTPS
 * page, and its interceptor turns the response's server time into a NetTimeResponse.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.model.NetTimeResponse;
import cn.dradaria.redmagickyi.network.okhttp.HttpResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

/**
 * 网络时间加载控制器
 */

public abstract class NetTimeLoadController extends OKHttpController<NetTimeResponse> {
    @Override
    public NetTimeLoadController load() {
        Task task= new Task();
        task.load(NetTimeResponse.class);
        return this;
    }

    private class Task extends OKHttpController<NetTimeResponse>.LoadTask {

        @Override
        protected Url getUrl() {
            return new Url("https://www.baidu.com").get();
        }

        @Override
        protected boolean onInterceptor(HttpResponse httpResponse) {
            if (httpResponse != null && httpResponse.isSuccessful()) {
                NetTimeResponse response = new NetTimeResponse(httpResponse.getServerTimeAtMillis());
                sendMessage(response, 1);
                return true;
            }

            return super.onInterceptor(httpResponse);
        }
    }
}

/*
 * Builds and sends a signed POST request for the notice list of one content type, and passes the
 * parsed NoticeListResponse to the OKHttpController base. load() creates an inner Task whose
 * getUrl() assembles the parameters. The class is abstract, so a subclass supplies the result
 * callbacks.
 */
package cn.dradaria.redmagickyi.network.controller;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.model.NoticeListResponse;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.controller.OKHttpController;

public abstract class NoticeListLoadController extends OKHttpController<NoticeListResponse> {

    /**
     * Sent as content_type and fixed at construction.
     */
    private int type;

    public NoticeListLoadController(int type) {
        this.type = type;
    }

    @Override
    public NoticeListLoadController load() {

        Task task = new Task();
        task.load(NoticeListResponse.class);
        return this;
    }

    private class Task extends LoadTask {

        @Override
        protected Url getUrl() {
            // Whole seconds since the epoch as text; integer division drops the milliseconds, so
            // 5999 ms gives "5".
            String time = System.currentTimeMillis() / 1000 + "";
            // Always asks for the first page of 20 entries. The sign is added last so that it
            // covers every parameter before it.
            Url url = new Url(NetConfig.getUrlDomain() + "/notice/list_all").addPostParams("time", time)
                    .addPostParams("page_no", "1").addPostParams("page_size", "20")
                    .addPostParams("content_type",String.valueOf(type));
            // sign is computed over the sorted post params collected so far
            return url.addPostParams("sign", NetworkUtils.getSign(NetworkUtils.sortParam(url.getMethodPostParams()).toString())).post();
        }
    }
}

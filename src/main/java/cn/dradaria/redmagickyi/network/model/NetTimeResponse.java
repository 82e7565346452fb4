package cn.dradaria.redmagickyi.network.model;

/** The time read from a reply's Date header, in epoch ms. */
public class NetTimeResponse {

    private final long timeMillis;

    public NetTimeResponse(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}

/*
 * Callbacks that let an idle checker query pending work and disconnect.
 */
package cn.dradaria.accountsdk.service;

interface ConnectionListener {
    /**
     * 是否为空闲（即没有等待执行的请求）
     *
     * @return true为空闲，否则false
     */
    boolean isIdle();

    /**
     * 断开服务
     */
    void onDisconnect();
}

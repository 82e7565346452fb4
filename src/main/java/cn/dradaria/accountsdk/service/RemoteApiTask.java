/*
 * A background task that hands its stored listener to the remote service's getAccountInfo call and
 * prints and swallows any RemoteException.
 */
package cn.dradaria.accountsdk.service;

import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IAccountService;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;

public class RemoteApiTask extends BaseRemoteTask {

    /**
     * The listener that is passed as the argument of getAccountInfo.
     */
    private final IGetAccountInfoListener params;

    /**
     * 类的构造方法
     *
     * @param params 请求处理所需的参数
     */
    public RemoteApiTask(IGetAccountInfoListener params) {
        super();
        this.params = params;
    }

    @Override
    protected void process(IAccountService service) {
        try {
            service.getAccountInfo(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Stand-in for the vendor account app's account service (cn.dradaria.accounts/
 * .nbaccountservice.NBAccountService), which ServiceConnector binds. It answers getAccountInfo with
 * the system account it was given (setAccount), or error -6 (account not exist) without one.
 */
package cn.dradaria.accounts.nbaccountservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.accountsdk.aidl.IAccountService;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.service.RemoteErrorMessages;

public class NBAccountService extends Service {

    private static volatile AccountInfo2 account;

    /** The account the device is signed in with; null for none. */
    public static void setAccount(AccountInfo2 info) {
        account = info;
    }

    private final IAccountService.Stub binder = new IAccountService.Stub() {
        @Override
        public void getAccountInfo(IGetAccountInfoListener listener) throws RemoteException {
            AccountInfo2 info = account;
            if (info == null) {
                listener.onError(-6, RemoteErrorMessages.getMessage(-6));
            } else {
                listener.onAccountInfo(info);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

/*
 * Gives apps one shared entry point to an account service on the device. getInstance builds a
 * single instance from the application context, and the constructor checks device capabilities
 * once and creates the ServiceConnector that later requests go through. reportResult either hands
 * the listener to that connector or reports an error code to it. openAccountCenter starts a screen
 * in the first matching installed package.
 */
package cn.dradaria.account.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.account.util.CapabilityChecker;
import cn.dradaria.sdk.util.DeviceUtils;
import cn.dradaria.accountsdk.service.RemoteApiTask;
import cn.dradaria.accountsdk.service.RemoteErrorMessages;
import cn.dradaria.accountsdk.service.ServiceConnector;
import cn.dradaria.log.Logger;

/**
 * NubiaAccountSdk
 * 
 * 采用单例方式
 *
 */
public class AccountSdk {

	// application context
	private final Context context;
	private final ServiceConnector limiter;
	private final boolean userCenterSupported;
	private final boolean cloudSupported;
	private final boolean accountsSupported;

	private static volatile AccountSdk instance;
	private static final Object lock = new Object();

	/**
	 * Capability flags are read once here, so later changes on the device are not seen by this
	 * instance.
	 */
	private AccountSdk(Context context) {
		this.context = context;
		this.limiter = new ServiceConnector(this.context);
		this.userCenterSupported = CapabilityChecker.isUserCenterSupported(this.context);
		this.cloudSupported = CapabilityChecker.isCloudSupported(this.context);
		this.accountsSupported = CapabilityChecker.isAccountsSupported(this.context);
	}

	public static AccountSdk getInstance(Context context) {
		if (context == null) throw new NullPointerException("Error:Context can not be null!");

        // Double-checked locking on a volatile field means only the first caller creates the
        // instance; after that, the context argument is only null-checked.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AccountSdk(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

     private void rejectInvalidParams(){
		throw new IllegalArgumentException("Params error,please check it!");
	 }


	/**
	 * 使用接口IGetAccountInfoListener，获取账户信息
	 * IGetAccountInfoListener
	 *
	 */
    public void reportResult(IGetAccountInfoListener listener) throws RemoteException {
    	// rejectInvalidParams always throws, so a null listener never reaches the code below.
    	if(null==listener) rejectInvalidParams();
    	//尝试绑定usercenter，如果服务存在
		if (userCenterSupported) {
			RemoteApiTask task = new RemoteApiTask(listener);
			if (limiter.submit(task)) {
				return;
			}
		}else{
			listener.onError(-9,RemoteErrorMessages.getMessage(-9));
			return;
		}
		listener.onError(-8,RemoteErrorMessages.getMessage(-8));
	}

	public boolean isSupported(){
		return CapabilityChecker.isSupported(context);
	}

	/**
	 * 打开账户中心
	 *
	 * @param context  申请的activity的上下文
	 */
	public void openAccountCenter(Context context) {
		try {
			Intent pfIntent = new Intent();
			String action = null;
			// Packages are checked in this order and the first installed one wins; the third
			// branch runs when neither is installed.
			if (DeviceUtils.isPackageInstalled(context, "cn.dradaria.usercenter")) {
				action = "nubia.usercenter.action.main";
				pfIntent.setAction(action);
				pfIntent.putExtra("package", context.getPackageName());
			} else if (DeviceUtils.isPackageInstalled(context, "cn.dradaria.cloud")) {
				action = "nubia.cloud.action.UserCenter";
				pfIntent.setPackage("cn.dradaria.cloud");
				pfIntent.setAction(action);
			} else {
				action = "cn.dradaria.account.SETTING_ENTER_ACCOUNT_DETAILS_ACTION";
				pfIntent.setClassName("cn.dradaria.accounts", "cn.dradaria.accounts.details.AccountDetailActivity");
				pfIntent.setAction(action);
			}

			context.startActivity(pfIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			if (Logger.enabled) {
				Logger.error(RemoteErrorMessages.getMessage(-7));
			}
		}
	}

}

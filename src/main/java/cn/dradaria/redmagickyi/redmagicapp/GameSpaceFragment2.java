/*
 * A game-space page fragment that inflates the gamespace layout and wraps it in a
 * GameSpaceFragment controller, kept in contextHolder. Lifecycle events and page events are
 * forwarded to that controller. Page events that arrive before a controller exists are remembered
 * in pending flags and replayed when the view is created. On resume the fragment works out which
 * account name to show and passes it to the controller through setAccount.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.sdk.api.ApiClient;
import cn.dradaria.log.Logger;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

public class GameSpaceFragment2 extends BaseFragment
{

    private final String tag = this.getClass().getSimpleName();

    /**
     * pendingPageReady starts true, so the first view creation calls onPageReady even if that
     * event was never delivered.
     */
    private boolean pendingPageShown = false;
    private boolean pendingPageLoad = false;
    private boolean pendingPageReady = true;

    /**
     * Logged in: the account info arrives later through the registered callback. Not logged in:
     * the name is built at once from the model-name template and the stored account id.
     */
    private void loadAccount(Context context)
    {
        if (PreferenceHelper.isLoggedIn(context))
        {
            final ApiClient client = ApiClient.getInstance(context.getApplicationContext(),
                    NetConfig.getAppId(), NetConfig.getAppKey(), null, 2, true, "nubia");
            try
            {
                client.register(new IGetAccountInfoListener.Stub()
                {
                    @Override
                    public void onAccountInfo(AccountInfo2 info)
                    {
                        String systemUserName = info.getUserName();
                        String nickName = info.getNickName();
                        Log.i(tag, "onComplete: userName " + systemUserName + ", nickName " + nickName);
                        // A callback without a user name changes nothing.
                        if (systemUserName != null)
                        {
                            // An empty stored name means no account was seen before, so the name
                            // is just recorded. For example, if "a" is stored and "b" arrives, "b"
                            // is stored and the login token is emptied.
                            String preSysUserName = PreferenceHelper.getNubiaAcctUserName(activity);
                            if (preSysUserName.equals(""))
                            {
                                PreferenceHelper.setNubiaAcctUserName(activity, systemUserName);
                            } else
                            {
                                if (!systemUserName.equals(preSysUserName))
                                {   // another account signed in: drop the stored login token
                                    Log.i(tag, "onComplete: \u5207\u6362\u8d26\u6237");
                                    PreferenceHelper.setNubiaAcctUserName(activity, systemUserName);
                                    PreferenceHelper.setUserLoginToken(activity, "");
                                }
                            }

                            // show the nick name, falling back to the user name
                            if (nickName == null || nickName.equals(""))
                            {
                                nickName = systemUserName;
                            }

                            // Kept in a static field of NetworkUtils for other network code.
                            NetworkUtils.mSystemAcctInfo = info;

                            setAccount(client, nickName);

                            // commit writes the nickname synchronously before the callback
                            // returns.
                            SharedPreferences.Editor editor = context.getSharedPreferences("pref_acct_info",Context.MODE_PRIVATE).edit();
                            editor.putString("pref_nubia_acct", nickName);
                            editor.commit();
                        }
                    }

                    @Override
                    public void onError(int code, String message)
                    {
                        Logger.info("errorCode:" + code + " | errorMsg:" + message);
                    }

                    @Override
                    public IBinder asBinder()
                    {
                        return super.asBinder();
                    }
                });

            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        } else
        {
            setAccount(null, String.format(activity.getString(R.string.model_name_prefix), PreferenceHelper.getAccountId(activity)));
        }
    }

    /**
     * When the SDK client is connected, the name comes asynchronously through loadAccount.
     * Otherwise it is set right away from AccountManager2, or from the model-name fallback with a
     * null client.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (AccountSdk.getClient(activity).isConnected())
        {
            loadAccount(activity);
        } else
        {
            String userName;
            ApiClient client = null;
            if (AccountManager2.INSTANCE.isLogin())
            {
                client = ApiClient.getInstance(activity.getApplicationContext(),
                        NetConfig.getAppId(), NetConfig.getAppKey(), null, 2, true, "nubia");
                userName = AccountManager2.INSTANCE.getDisplayName();
            } else
            {
                userName = String.format(activity.getString(R.string.model_name_prefix), PreferenceHelper.getAccountId(activity));
            }
            setAccount(client, userName);
        }
        // The controller is resumed after the account update has been issued.
        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).resumeFromPause();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).pauseForDialog();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).releaseHandlers();
        }
    }


    /**
     * Handlers of any previous controller are released before it is replaced, so the old one stops
     * working on the discarded view. The pending flags are then replayed against the new
     * controller. pendingPageShown is cleared here, pendingPageLoad is not, and onPageReady clears
     * its own flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gamespace, container, false);
        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).releaseHandlers();
        }
        // The controller receives the host activity's launch intent along with the new view.
        contextHolder = new GameSpaceFragment(activity, view, requireActivity().getIntent());

        if (pendingPageShown)
        {
            pendingPageShown = false;
            onPageShown();
        }

        if (pendingPageLoad)
        {
            onPageLoad();
        }

        if (pendingPageReady)
        {
            onPageReady();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

       if(contextHolder!=null)
       {
           ((GameSpaceFragment)contextHolder).onActivityResult(requestCode, resultCode,data);
       }
    }

    /**
     * Does nothing when no controller exists yet.
     */
    public void setAccount(ApiClient client,String userName) {
        if(contextHolder!=null&&contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).onAccountChanged(client,userName);
        }
    }

    @Override
    public boolean isBackIntercepted()
    {
        return ((GameSpaceFragment)contextHolder).handleLoginTap();
    }

    /**
     * Page pause is forwarded to fetchWeatherMood on the controller.
     */
    @Override
    public void onPagePause()
    {
        super.onPagePause();

        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).fetchWeatherMood();
        }
    }

    @Override
    public void onPageShown()
    {
        super.onPageShown();

        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).scheduleVolumeSync();
        } else
        {
            // The flag is cleared when the next view creation replays onPageShown.
            pendingPageShown = true;
        }
    }

    /**
     * The page position is forwarded unchanged to onMotionReady.
     */
    @Override
    public void onPageChanged(int pos)
    {
        if (contextHolder != null)
        {
            ((GameSpaceFragment)contextHolder).onMotionReady(pos);
        }
    }

    @Override
    public void onPageLoad()
    {
        super.onPageLoad();

        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            ((GameSpaceFragment)contextHolder).refreshMoodOnResume();
        } else
        {
            // This stays set once raised.
            pendingPageLoad = true;
        }
    }

    /**
     * The flag is cleared only when the controller exists. Otherwise it stays true and the next
     * onCreateView calls this again.
     */
    @Override
    public void onPageReady()
    {
        super.onPageReady();

        if (contextHolder != null && contextHolder instanceof GameSpaceFragment)
        {
            pendingPageReady = false;
            ((GameSpaceFragment)contextHolder).scheduleRefreshPreview();
        }

    }

}

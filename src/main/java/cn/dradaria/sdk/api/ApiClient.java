/*
 * Exposes an account and data service to an app through one shared client. getInstance configures
 * LogSettings, the unique id and debug logging once. Each request method then checks its
 * arguments, wraps the matching LogSettings call in a CallbackTask and hands it to TaskExecutor.
 * Results reach the caller's Callback asynchronously, on the calling thread's looper when it has
 * one. When no network is connected the task never starts, and the callback gets a code -1 failure
 * before the method returns. Account-center calls and login checks go to AccountSdk and
 * AccountUtils instead.
 */
package cn.dradaria.sdk.api;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.account.AccountUtils;
import cn.dradaria.account.sdk.AccountSdk;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.CallbackTask;
import cn.dradaria.sdk.net.TaskExecutor;
import cn.dradaria.sdk.net.UniqueIdHolder;
import cn.dradaria.sdk.net.http.Environment;
import cn.dradaria.errors.ErrorMessages;
import cn.dradaria.errors.LogSettings;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.sdk.net.response.StringResponse;
import cn.dradaria.sdk.util.DebugLog;
import cn.dradaria.sdk.util.DeviceIdentity;
import cn.dradaria.sdk.util.DeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApiClient {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully configured client: a
     * thread that reads it as non-null also sees every setup step done before the assignment.
     */
    private static volatile ApiClient instance;

    private final Context context;
    private final TaskExecutor taskExecutor;
    private final AccountSdk delegate;
    /**
     * One shared object, code -1 with its mapped message, is given to every JsonObjectResponse
     * callback when the network is unavailable, so callers may receive the identical instance each
     * time.
     */
    private static final JsonObjectResponse failedResult = new JsonObjectResponse(
            -1, ErrorMessages.getMessage(-1));

    /**
     * Receives the application context from getInstance, so the singleton does not keep an
     * activity alive.
     */
    private ApiClient(Context context) {
        this.context = context;
        taskExecutor = new TaskExecutor(context);
        delegate = AccountSdk.getInstance(context);
    }


    public static ApiClient getInstance(Context context, String appid, String appSecret, Environment environment,
                                        int gameId, boolean isLog, String productId) {
        // Checked on every call, even after the client exists. Later callers must still pass a
        // context and non-empty credentials, although only the first successful call's values are
        // used.
        if (context == null || TextUtils.isEmpty(appid) || TextUtils.isEmpty(appSecret)) {
            throw new NullPointerException("Params can not be null!");
        }
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    // Setup runs before the volatile assignment, so no other thread can obtain the
                    // client until LogSettings, the unique id and logging are configured. If a
                    // step throws, instance stays null and the next call repeats the setup.
                    ApiClient created = new ApiClient(context.getApplicationContext());
                    LogSettings.init(appid, appSecret, environment, buildParams(context), gameId, productId);
                    // An empty id is ignored by setUniqueId, which leaves the holder empty and
                    // makes its getter return an empty string.
                    UniqueIdHolder.setUniqueId(DeviceIdentity.getHeaderUniqueId(context));
                    DebugLog.setEnabled(isLog);
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Builds the device parameters for LogSettings.init: the device unique id, the host app's
     * version name and a language_country tag. For example, an English US locale gives en_US, and
     * a locale with no country gives en_.
     */
    private static Map<String, String> buildParams(Context context){
        Map<String,String> result = new HashMap();
        result.put("unique_id", DeviceIdentity.getUniqueId(context));
        result.put("apk_version", DeviceUtils.getVersionName(context, context.getPackageName()));

        Locale locale = Locale.getDefault();
        result.put("lang", locale.getLanguage() + "_" + locale.getCountry());
        return result;
    }

    /**
     * Always throws, so a request with bad arguments never reaches TaskExecutor and its callback
     * is never called.
     */
    private void throwParamsError() {
        throw new IllegalArgumentException("Params error,please check it!");
    }

    /**
     * Uses the context passed in here rather than the stored application context.
     */
    public void init(Context context) {
        delegate.openAccountCenter(context);
    }

    /**
     * A RemoteException from AccountSdk.reportResult propagates to the caller.
     */
    public void register(IGetAccountInfoListener listener) throws RemoteException {
        delegate.reportResult(listener);
    }

    /**
     * @param callback 回调事件
     * @throws IllegalArgumentException 非法参数异常
     */
    public void fetchUrl(final String url, Callback<JsonObjectResponse> callback) {
        // Bad arguments throw IllegalArgumentException on the calling thread rather than being
        // reported through the callback.
        if (callback == null || TextUtils.isEmpty(url)) {
            throwParamsError();
        } else {
            // execute returns false only when no network is connected; in that case the task never
            // ran, so the failure has to be reported here.
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    // Runs on the AsyncTask worker thread, not the caller's thread; url is
                    // captured by the anonymous task.
                    return LogSettings.fetchUrl(url);
                }
            });
            // Called on the calling thread before fetchUrl returns, whereas a successful result
            // arrives later through CallbackTask.
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void upload(final String folder, final File file, Callback<JsonObjectResponse> callback) {
        // The folder must be non-empty and the file non-null; whether the file exists is not
        // checked here.
        if (callback == null || TextUtils.isEmpty(folder) || file == null) {
            throwParamsError();
        } else {
            // The file reference is captured by the task and only read when load runs on the
            // worker thread.
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.upload(folder, file);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void fetchPage(final String identity, final String required, final int count, Callback<JsonObjectResponse> callback) {
        // count is forwarded unchecked, so zero or negative values reach LogSettings.fetchPage as
        // given.
        if (callback == null || TextUtils.isEmpty(identity) || TextUtils.isEmpty(required)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.fetchPage(identity, required, count);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void fetchPair(final String schema, final String condition, Callback<JsonObjectResponse> callback) {
        if (callback == null || TextUtils.isEmpty(schema) || TextUtils.isEmpty(condition)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.fetchPair(schema, condition);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    public void modify(final String schema, final String condition, final String data, Callback<JsonObjectResponse> callback) {
        // Only the callback is checked; schema, condition and data go to LogSettings.modify
        // unchanged, even when null or empty.
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.modify(schema, condition, data);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void replaceRecord(final String schema, final String identity, final String required, final String condition, Callback<JsonObjectResponse> callback) {
        // condition is the one argument not checked here, so it may be null or empty.
        if (callback == null || TextUtils.isEmpty(schema) || TextUtils.isEmpty(identity) || TextUtils.isEmpty(required)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.replaceRecord(schema, identity, required, condition);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    public boolean isConnected() {
        return delegate.isSupported();
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void remove(final String oid, Callback<JsonObjectResponse> callback) {
        // Only the callback is required; any oid, including null, is forwarded to
        // LogSettings.remove.
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.remove(oid);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void update(final String oid, final String field, final String writeable, Callback<JsonObjectResponse> callback) {
        // oid, field and writeable may be null or empty and are forwarded as given.
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.update(oid, field, writeable);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void fetchDetail(final String identity,final String required, final String field, final String condition, Callback<StringResponse> callback) {
        // Only identity is required; required, field and condition may be null or empty.
        if (callback == null || TextUtils.isEmpty(identity)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<StringResponse>(callback) {
                @Override
                public StringResponse load() {
                    return LogSettings.fetchDetail(identity, required, field, condition);
                }
            });
            if (!success) {
                // A StringResponse callback cannot take the shared JSON failure result, so each
                // failure here builds a new code -1 StringResponse.
                callback.onResult(new StringResponse(-1, ErrorMessages.getMessage(-1)));
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void cancel(final String identity, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.cancel(identity);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void save(final String schema, final String required, final String condition, Callback<JsonObjectResponse> callback) {
        // save requires schema, required and condition, whereas replaceRecord leaves condition
        // optional.
        if (callback == null || TextUtils.isEmpty(schema) || TextUtils.isEmpty(required) || TextUtils.isEmpty(condition)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.save(schema, required, condition);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void fetchFirst(final String identity, Callback<JsonObjectResponse> callback) {
        if (callback == null || TextUtils.isEmpty(identity)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    // The count is fixed at 1, so LogSettings.fetchList is asked for a single
                    // entry.
                    return LogSettings.fetchList(identity, 1);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void append(final String oid, final String required, final String condition, Callback<JsonObjectResponse> callback) {
        // oid, required and condition must all be non-empty here, unlike remove and purge, which
        // accept any oid.
        if (callback == null || TextUtils.isEmpty(oid) || TextUtils.isEmpty(required) || TextUtils.isEmpty(condition)) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.append(oid, required, condition);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void purge(final String oid, Callback<JsonObjectResponse> callback) {
        // Like remove, this accepts any oid, including null.
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.purge(oid);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void changePassword(final String accessToken, final String oldPassword, final String newPassword, Callback<JsonObjectResponse> callback) {
        // The token and both passwords are not checked for emptiness; any value goes to
        // LogSettings.changePassword.
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.changePassword(accessToken, oldPassword, newPassword);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void checkUserNameExists(final String userName, Callback<JsonObjectResponse> callback) {
        // From here through checkVerifyCode, the account methods require only a callback. User
        // names, mobiles, codes and passwords are passed to LogSettings exactly as given.
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.checkUserNameExists(userName);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void sendEmsCode(final String mobile, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.sendEmsCode(mobile);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void verifyRegisterCode(final String mobile, final String password, final String code, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.verifyRegisterCode(mobile, password, code);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void sendVerifyCode(final String account, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.sendVerifyCode(account);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void resetPassword(final String account, final String newPassword, final String code, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.resetPassword(account, newPassword, code);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void sendModifyMobileCode(final String accessToken, final String mobile, final String verifyCode, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.sendModifyMobileCode(accessToken, mobile, verifyCode);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void modifyMobile(final String accessToken, final String mobile, final String verifyCode, final String code, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.modifyMobile(accessToken, mobile, verifyCode, code);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * @throws IllegalArgumentException 非法参数异常
     */
    public void checkVerifyCode(final String accessToken, final String code, Callback<JsonObjectResponse> callback) {
        if (callback == null) {
            throwParamsError();
        } else {
            boolean success = taskExecutor.execute(new CallbackTask<JsonObjectResponse>(callback) {
                @Override
                public JsonObjectResponse load() {
                    return LogSettings.checkVerifyCode(accessToken, code);
                }
            });
            if (!success) {
                callback.onResult(failedResult);
            }
        }
    }

    /**
     * True when a vendor account app is installed and the device holds its system account.
     */
    public boolean isLogin() {
        // && short-circuits, so the system account is only looked up when isConnected is true.
        return isConnected() && hasSystemAccount();
    }

    public boolean hasSystemAccount() {
        // Uses the stored application context, not a caller's context.
        return AccountUtils.hasSystemAccount(context);
    }

}

/*
 * Runs one HTTP request through the shared OkHttp client and turns a JSON answer into the caller's
 * type with Gson. A subclass supplies an inner LoadTask whose getUrl() gives the method,
 * parameters and headers. LoadTask.load or load2List builds the request and sends it either on the
 * calling thread or through OkHttp's queue, and every outcome ends in sendMessage. There, failures
 * other than a MalformedURLException are retried by calling load again. The final result goes
 * first to onSuccess or onError on the current thread, then to the main-thread hooks through a
 * Handler, and cancel() acts on the call stored in mCall by the latest attempt.
 */
package cn.dradaria.redmagickyi.network.okhttp.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.okhttp.HttpResponse;
import cn.dradaria.redmagickyi.network.okhttp.OKHttpManager;
import cn.dradaria.redmagickyi.network.okhttp.Url;
import cn.dradaria.redmagickyi.network.okhttp.exception.OKHttpError;
import cn.dradaria.redmagickyi.network.okhttp.utils.OkStringUtils;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * [okhttp框架]
 */
public abstract class OKHttpController<Output> {
    /**
     * SUCCESS_CODE and ERROR_CODE are passed to sendMessage and reused as Message.what, so
     * handleMessage can tell which main-thread hook to call.
     */
    public static final int SUCCESS_CODE = 1;
    public static final int ERROR_CODE = 2;
    private static final String TAG = "HttpController";

    /**
     * Replaced on each attempt by syncRequest or asyncRequest, so cancel() stops the attempt in
     * flight, including a retry.
     */
    private Call mCall = null;
    /**
     * Set just before mCall.cancel(). While it is true, every error is reported as
     * OKHttpError(6) instead of the caught exception, and nothing is retried.
     */
    private boolean cancelByUser = false;

    /**
     * [处理请求结果]
     */
    protected abstract void onSuccess(Output data);
    /**
     * Receives an OKHttpError wrapping the last failure, either once retries are used up or when
     * the failure is not retried. It runs on the thread that reported the failure, before
     * onErrorInMainThread.
     */
    protected abstract void onError(OKHttpError error);

    /**
     * [在主线程中处理请求成功的结果]
     */
    protected void onSuccessInMainThread(Output data) {
    }

    /**
     * [处理请求失败后窗口做出的处理]
     */
    protected void onErrorInMainThread(OKHttpError error) {
    }

    public abstract OKHttpController load();

    public void cancel() {
        if (mCall != null) {
            try {
                // The flag is set before cancelling because OkHttp reports a cancelled call
                // through onFailure, and sendMessage must already see it so that it skips the
                // retry.
                cancelByUser = true;
                mCall.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * [底层的http请求实现]
     */
    public abstract class LoadTask implements Callback {
        /**
         * With 3, a request runs at most three times: sendMessage raises mRetryTime to 1 and 2 and
         * retries, and at 3 it delivers the error.
         */
        private static final int MAX_RETRY_TIME = 3;

        /**
         * Bound to the main looper, so onSuccessInMainThread and onErrorInMainThread run on the UI
         * thread whatever thread finished the request.
         */
        private Handler handler;
        /**
         * Counts failed attempts of the current request; sendMessage sets it back to 0 whenever it
         * delivers a result.
         */
        private int mRetryTime;
        private OkHttpClient mClient;
        private Gson mGson;

        /**
         * When true, load() runs the call with execute() on the calling thread, so onSuccess or
         * onError and any retries also run there before load() returns.
         */
        private boolean mSyncRequest = false;

        protected Class<Output> mDataClazz; //对应的实体类
        /**
         * Decides how convertData parses: load2List sets this and passes null for mDataClazz,
         * which selects the list branch.
         */
        protected Class<?> mDataItemClass; //集合类中的item类

        protected LoadTask() {
            mClient = OKHttpManager.getOkHttpClient();
            mGson = new Gson();
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == SUCCESS_CODE) {
                        onSuccessInMainThread((Output) msg.obj);
                    } else if (msg.what == ERROR_CODE) {
                        onErrorInMainThread((OKHttpError) msg.obj);
                    }
                    // Returning true marks the message handled; any other what value is ignored.
                    return true;
                }
            });
        }

        /**
         * [转换]
         * [将服务器返回的json字符串转换成自定义的类对象]
         */
        protected void convertData(HttpResponse response) {
            try {
                @SuppressWarnings("unchecked")
                String body = response.getBody();
                // An empty body sends no message at all, so neither onSuccess nor onError runs for
                // it.
                if (!TextUtils.isEmpty(body)) {
                    Object item;
                    if (mDataItemClass != null && mDataClazz == null) {
                        // Gson needs the full generic type to build the item objects;
                        // type(List.class, Foo.class) stands for List<Foo>.
                        item = mGson.fromJson(body, type(List.class, mDataItemClass));
                        if (item == null) {
                            // A body that Gson reads as null, such as the JSON literal null, still
                            // yields an empty list on the success path.
                            item = new ArrayList(0);
                        }
                    } else {
                        item = mGson.fromJson(body, mDataClazz);
                    }
                    sendMessage(item, SUCCESS_CODE);
                }
            } catch (Exception e) {
                // A parse failure goes down the error path like a network error, so it is retried
                // too.
                sendMessage(e, ERROR_CODE);
            }
        }

        protected String getBody() {
            // Builds key=value pairs joined by '&', each value passed through getRequestParamValue
            // with getParamsEncoding(). A null map gives a null query and an empty map gives "".
            Map<String, String> params = getUrl().getMethodGetParams();
            if (params == null) {
                return null;
            }
            StringBuilder encodedParams = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(entry.getKey()).append('=');
                encodedParams.append(OkStringUtils.getRequestParamValue(entry.getValue(), getParamsEncoding())).append('&');
            }
            // 去除最后一个 "&"
            if (encodedParams.length() > 1) {
                // Example: pairs a=1 and b=2 leave "a=1&b=2&", and this drops the final '&'.
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            }
            return encodedParams.toString();
        }

        /**
         * Subclasses may override this to change how many attempts sendMessage allows; a value of
         * 1 or less means no retry, since mRetryTime is already 1 at the first check.
         */
        protected int getMaxRetryTime() {
            return MAX_RETRY_TIME;
        }

        /**
         * Used both for GET query values and for POST form values.
         */
        public String getParamsEncoding() {
            return "UTF-8";
        }

        protected abstract Url getUrl();

        public void load(Class<Output> dataClazz) {
            // Stored so that a retry from sendMessage can call load again with the same class.
            mDataClazz = dataClazz;
            Url url = getUrl();

            int method = url.getMethod();
            Request.Builder requestBuilder = new Request.Builder();
            // Only METHOD_GET and METHOD_POST put a URL on the builder.
            switch (method) {
                case Url.METHOD_GET:
                    // bindBody stores the encoded parameters on url through setQuery before
                    // reading url.getUrl() for the builder.
                    bindBody(url, requestBuilder).get();
                    break;
                case Url.METHOD_POST:
                    // Form fields come from getMethodPostParams; a null map gives an empty form.
                    RequestBody body = postBody();
                    requestBuilder.url(url.getUrl()).post(body);
                    break;
            }
            addHeaders(url, requestBuilder);
            Request okRequest = requestBuilder.tag(getClass().getName()).build();
            if (mSyncRequest == true) {
                syncRequest(okRequest);
            } else {
                asyncRequest(okRequest);
            }
        }

        public void load2List(Class<?> itemClazz) {
            mDataItemClass = itemClazz;
            // Passing null for the entity class sends convertData into the list branch.
            load(null);
        }

        // 同步
        private void syncRequest(Request request) {
            mCall = mClient.newCall(request);
            try {
                Response response = mCall.execute();
                // The sync path feeds the same onResponse and onFailure as the async path, so
                // retries and dispatch behave the same.
                onResponse(mCall, response);
            } catch (IOException e) {
                onFailure(mCall, e);
            }
        }

        // 异步
        private void asyncRequest(Request request) {
            mCall = mClient.newCall(request);
            // OkHttp calls onResponse or onFailure of this task on one of its worker threads.
            mCall.enqueue(this);
        }

        /**
         * [绑定头部]
         */
        private Request.Builder addHeaders(Url url, Request.Builder builder) {
            Map<String, String> headers = url.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // addHeader keeps earlier values for the same name rather than replacing them.
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            return builder;
        }

        /**
         * [get 绑定请求体]
         */
        private Request.Builder bindBody(Url url, Request.Builder builder) {
            String query = getBody();
            url.setQuery(query);
            builder.url(url.getUrl());
            return builder;
        }

        /**
         * [处理请求失败]
         */
        @Override
        public final void onFailure(Call call, IOException e) {
            // Every I/O failure, including one caused by cancel(), goes to sendMessage, which
            // chooses between a retry and onError.
            sendMessage(e, ERROR_CODE);
        }

        /**
         * A subclass returns true to take over a response itself; the response is then closed and
         * neither onSuccess nor onError runs for it.
         */
        protected boolean onInterceptor(HttpResponse response) {
            return false;
        }

        /**
         * [处理服务器响应]
         */
        @Override
        public final void onResponse(Call call, Response response) {
            HttpResponse httpresponse = new HttpResponse(response);
            if (onInterceptor(httpresponse) == true) {
                response.close();
                return;
            }
            if (response != null) {
                if (response.isSuccessful()) {
                    convertData(httpresponse);
                } else {
                    response.close();
                    // A 404 becomes a MalformedURLException, the one kind sendMessage never
                    // retries. Every other non-2xx code becomes a TimeoutException and is retried.
                    if (response.code() == 404) {
                        sendMessage(new MalformedURLException(), ERROR_CODE);
                    } else {
                        sendMessage(new TimeoutException(), ERROR_CODE);
                    }
                }
            } else {
                sendMessage(new TimeoutException(), ERROR_CODE);
            }
        }

        protected RequestBody postBody() {
            Map<String, String> postparams = getUrl().getMethodPostParams();
            FormBody.Builder builder = new FormBody.Builder();
            if (postparams != null) {
                for (Map.Entry<String, String> requestParam : postparams.entrySet()) {
                    builder.add(requestParam.getKey(), OkStringUtils.getRequestParamValue(requestParam.getValue(), getParamsEncoding()));
                }
            }
            return builder.build();
        }

        /**
         * [将数据交给handler处理]
         */
        protected void sendMessage(Object saveObj, int sign) {
            if (sign == ERROR_CODE) {
                // An UnknownHostException while offline stays an UnknownHostException and is
                // retried. With a connection, it becomes a MalformedURLException and is not
                // retried.
                if (saveObj instanceof UnknownHostException) {
                    if (!NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())) {
                        saveObj = new UnknownHostException();
                    } else {
                        saveObj = new MalformedURLException();
                    }
                } else {
                    // Any other failure while offline is reported as an UnknownHostException,
                    // replacing the caught exception.
                    if (!NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())) {
                        saveObj = new UnknownHostException();
                    }
                }
                if (!(saveObj instanceof MalformedURLException) && !cancelByUser) {
                    mRetryTime++;
                    if (mRetryTime < getMaxRetryTime()) {
                        if (mDataItemClass != null) {
                            // The retry goes back through the same entry point and rebuilds the
                            // request from getUrl().
                            load2List(mDataItemClass);
                        } else {
                            load(mDataClazz);
                        }
                        return;
                    }
                }
            }
            // Reached on success, on an error that is not retried, or after the last retry, so the
            // next load counts from zero.
            mRetryTime = 0;
            Message msg = Message.obtain();
            msg.what = sign;
            if (sign == SUCCESS_CODE) {
                Log.i(TAG, "[" + OKHttpController.this + "] request success");
                // onSuccess runs on the thread that finished the request, before the same object
                // is posted to the main thread.
                OKHttpController.this.onSuccess((Output) saveObj);
                msg.obj = saveObj;
            } else if (sign == ERROR_CODE) {

                Log.e(TAG, "[" + OKHttpController.this + "] request failed, reason:"
                        + (cancelByUser == false ? saveObj : "cancelByUser"));

                OKHttpError error;

                if (cancelByUser == true) {
                    error = new OKHttpError(6);
                    saveObj = error;
                } else {
                    error = new OKHttpError((Exception) saveObj);
                    saveObj = error;
                }

                OKHttpController.this.onError(error);
                msg.obj = saveObj;
            }
            // The handler posts to the main looper, where handleMessage calls the matching
            // main-thread hook.
            handler.sendMessage(msg);
        }

        /**
         * True makes later loads use execute() instead of enqueue(), so it must be set before
         * load.
         */
        public void setSyncRequest(boolean queue) {
            mSyncRequest = queue;
        }
    }

    /**
     * Builds a ParameterizedType with no owner from a raw class and its type arguments, which is
     * enough for Gson to read generic collections such as List<Foo>.
     */
    public ParameterizedType type(final Class raw, final Type... args) {
        return new ParameterizedType() {
            public Type getRawType() {
                return raw;
            }

            public Type[] getActualTypeArguments() {
                return args;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }
}

/*
 * Runs one HTTP call from a caller-supplied callback on a background thread and turns its outcome
 * into feedback on the main thread. The setters must be called before execute, so onPreExecute can
 * show the dialog or loading view and record this task in shownBy. onPostExecute calls the
 * callback's start, hides the indicators, picks success or failure handling, shows default toasts
 * or a login dialog by status, and then calls end. A cancelled task gets onCancelled instead,
 * which hides only the indicators it still owns.
 */
package com.dalrivik.goldcoupon.task;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dalrivik.goldcoupon.http.ErrorHandler;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Generic counterpart of DalrivikTask: the execute() arguments of type T are passed unchanged to
 * doHttp. Exceptions are mapped to the BaseAsyncTask pseudo codes, so the result is always a
 * status code and a string.
 */
public class CommonTask<T> extends BaseAsyncTask<T, Double, CommonTask.HttpResult> {
    /**
     * doHttp runs on the background thread; every other hook is called on the main thread.
     */
    private AbstractHttpCallback<T> httpCallback;
    private Context context;
    private Dialog progressDialog;
    private View loadingView;
    /**
     * When true, the callback's doError replaces the generic error toast, but the status-specific
     * messages further down still appear.
     */
    private boolean doErrorSpecial;
    /**
     * If non-empty, this is shown for any failure other than 404 or 401, in place of the toast
     * ErrorHandler builds from the body.
     */
    private String defaultErrorString;

    public CommonTask(Context context, AbstractHttpCallback<T> httpCallback) {
        this.httpCallback = httpCallback;
        this.context = context;
    }

    public CommonTask(Context context, AbstractHttpCallback<T> httpCallback, String defaultError) {
        this(context, httpCallback);
        this.defaultErrorString = defaultError;
    }

    public void setDialog(Dialog dialog) {
        this.progressDialog = dialog;
    }

    public void setLoading(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setErrorHandler(boolean doError) {
        this.doErrorSpecial = doError;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
            // The WeakHashMap entry is overwritten by whichever task shows this dialog next, and
            // it disappears once the dialog itself is collected.
            shownBy.put(progressDialog, this);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            shownBy.put(loadingView, this);
        }
    }

    @Override
    protected HttpResult doInBackground(T... params) {
        HttpResult httpResult = new HttpResult();
        try {
            // A null response throws here and falls into the generic catch with code 0.
            Response httpResponse = httpCallback.doHttp(params);
            int statusCode = httpResponse.getStatusCode();
            String retString = httpResponse.stringBody();
            httpResult.setStatusCode(statusCode);
            httpResult.setReturnString(retString);
        } catch (SocketTimeoutException e) {
            httpResult.setStatusCode(BaseAsyncTask.SocketTimeoutException);
            httpResult.setReturnString(e.toString());
        } catch (SocketException e) {
            httpResult.setStatusCode(BaseAsyncTask.SocketException);
            httpResult.setReturnString(e.toString());
        } catch (ConnectTimeoutException e) {
            httpResult.setStatusCode(BaseAsyncTask.ConnectTimeoutException);
            httpResult.setReturnString(e.toString());
        } catch (Exception e) {
            httpResult.setStatusCode(BaseAsyncTask.Exception);
            httpResult.setReturnString(e.toString());
            AzkHelper.showErrorLog(e);
        }
        return httpResult;
    }

    @Override
    protected void onPostExecute(HttpResult httpResult) {
        // start runs only once the result has arrived, not before the request.
        httpCallback.start();
        if (progressDialog != null) {
            progressDialog.hide();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        int statusCode = httpResult.getStatusCode();
        AzkHelper.showLog("statusCode: " + statusCode);
        String returnString = httpResult.getReturnString();

        // Trace with doErrorSpecial false: a SocketException gives code 8, so doFailed runs, the
        // generic toast shows, and the chain below adds its network toast. A 401 gets no generic
        // toast and opens the login dialog.
        if (statusCode == 200) {
            httpCallback.doSuccess(returnString);
        } else {
            httpCallback.doFailed(returnString);
            if (doErrorSpecial) {
                httpCallback.doError(statusCode, returnString);
            } else if (statusCode != 404 && statusCode != 401) {
                if (!TextUtils.isEmpty(defaultErrorString)) {
                    AzkHelper.showToast(context, defaultErrorString);
                } else {
                    ErrorHandler.showHttpToast(context, returnString);
                }
            }

            // This chain runs whatever doErrorSpecial is, so a 404 still toasts after doError.
            // Code 0 from an unexpected exception matches no branch here.
            if (statusCode >= 500) {
                AzkHelper.showLog("服务器报错了: " + statusCode);
            } else if (statusCode == 404) {
                AzkHelper.showToast(context, "404 NOT FOUND");
            } else if (statusCode == 401 || statusCode == 411) {
                AzkHelper.showLoginDialog(context);
            } else if (statusCode == BaseAsyncTask.SocketException) {
                AzkHelper.showToast(context, "网络连接异常，请稍后再试");
            } else if (statusCode == BaseAsyncTask.SocketTimeoutException
                    || statusCode == BaseAsyncTask.ConnectTimeoutException) {
                AzkHelper.showToast(context, "网络不给力，请稍后再试");
            }
        }

        httpCallback.end();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute never runs for a cancelled task, so what onPreExecute showed is hidden here,
        // unless a newer task has shown it since.
        if (progressDialog != null && shownBy.get(progressDialog) == this) {
            progressDialog.hide();
        }
        if (loadingView != null && shownBy.get(loadingView) == this) {
            loadingView.setVisibility(View.GONE);
        }

        // doCancel is the only hook a cancelled task calls; start, doSuccess, doFailed and end are
        // all skipped.
        httpCallback.doCancel();
    }

    /**
     * Subclasses must write doHttp and doSuccess; the other hooks default to doing nothing.
     */
    public abstract static class AbstractHttpCallback<T> {
        public abstract Response doHttp(T... params) throws IOException;

        public abstract void doSuccess(String return_string);

        public void doFailed(String return_string) {
        }

        public void doError(int status_code, String return_string) {
        }

        public void doCancel() {
        }

        public void start() {
        }

        public void end() {
        }
    }

    /**
     * A fresh result has statusCode 0, the same value as the generic Exception pseudo code.
     */
    public static class HttpResult {
        private int statusCode;
        private String returnString;

        public HttpResult() {
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getReturnString() {
            return returnString;
        }

        public void setReturnString(String returnString) {
            this.returnString = returnString;
        }
    }
}

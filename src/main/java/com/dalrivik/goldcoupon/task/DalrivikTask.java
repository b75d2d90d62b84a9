/*
 * Same task flow as CommonTask but fixed to String arguments, with its own callback and result
 * types, so the two are not interchangeable. The caller sets the dialog, loading view and error
 * mode before execute. onPreExecute shows and claims the indicators, and doInBackground calls
 * doHttp and converts exceptions to pseudo codes. onPostExecute then dispatches by status between
 * start and end, and onCancelled runs in its place after a cancellation.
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

public class DalrivikTask extends BaseAsyncTask<String, Double, DalrivikTask.HttpResult> {
    /**
     * doHttp receives exactly the strings passed to execute, on the background thread.
     */
    private AbstractHttpCallback httpCallback;
    private Context context;
    private Dialog progressDialog;
    private View loadingView;
    /**
     * Chooses between the callback's doError and the default toast for failures.
     */
    private boolean doErrorSpecial;
    /**
     * Checked with TextUtils.isEmpty, so an empty string falls back to ErrorHandler just as null
     * does.
     */
    private String defaultErrorString;

    public DalrivikTask(Context context, AbstractHttpCallback httpCallback) {
        this.httpCallback = httpCallback;
        this.context = context;
    }

    public DalrivikTask(Context context, AbstractHttpCallback httpCallback, String defaultError) {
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
            // A later task that shows the same dialog overwrites this entry, taking over the right
            // to hide it on cancel.
            shownBy.put(progressDialog, this);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            shownBy.put(loadingView, this);
        }
    }

    @Override
    protected HttpResult doInBackground(String... params) {
        HttpResult httpResult = new HttpResult();
        try {
            // Every Exception from doHttp is caught below, so the task always yields a result
            // rather than failing.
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
        // Called before the indicators are hidden and before any outcome hook.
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

        if (statusCode == 200) {
            httpCallback.doSuccess(returnString);
        } else {
            httpCallback.doFailed(returnString);
            // Trace with doErrorSpecial true and status 500: doFailed runs, then doError(500,
            // body), no generic toast is shown, and the server-error log below follows.
            if (doErrorSpecial) {
                httpCallback.doError(statusCode, returnString);
            } else if (statusCode != 404 && statusCode != 401) {
                if (!TextUtils.isEmpty(defaultErrorString)) {
                    AzkHelper.showToast(context, defaultErrorString);
                } else {
                    ErrorHandler.showHttpToast(context, returnString);
                }
            }

            // Any status of 500 or more is only logged here and never reaches the toasts below.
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

        // Lets the caller react to cancellation; start, the outcome hooks and end do not run in
        // this case.
        httpCallback.doCancel();
    }

    public abstract static class AbstractHttpCallback {
        public abstract Response doHttp(String... params) throws IOException;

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
     * Holds either an HTTP status with the response body, or a pseudo code with the exception
     * text.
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

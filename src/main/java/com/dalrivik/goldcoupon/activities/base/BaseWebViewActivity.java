/*
 * Web page screen built on BaseActivity. Subclasses assign the public webView and then call
 * initWebView, which sets JavaScript, zoom, geolocation, the user agent from AzkHelper, and a
 * download handler that opens the file's URL in an external viewer. Back presses walk the WebView
 * history, skipping pages whose URL contains need_push, and fall back to handleBack when no
 * suitable earlier page exists. The WebView is destroyed a short while after the activity.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalrivik.goldcoupon.utils.AzkHelper;

public class BaseWebViewActivity extends BaseActivity {

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        // Does nothing until a subclass has set webView, so webView must be assigned before this
        // is called.
        if (webView == null) {
            return;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUserAgentString(AzkHelper.sAzkUserAgent);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false); // 不显示滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setDownloadListener(downloadListener());
    }

    private DownloadListener downloadListener() {
        DownloadListener dl = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // Downloads are not handled inside the WebView; the URL goes to whichever app
                // handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        };

        return dl;
    }

    @Override
    public void onBackPressed() {
        // 返回键
        if (webView != null) {
            try {
                WebBackForwardList webBackForwardList = webView.copyBackForwardList();

                int count = webBackForwardList.getSize();
                AzkHelper.showLog("step", "历史记录: " + (count - 1));
                int current = webBackForwardList.getCurrentIndex();
                AzkHelper.showLog("step", "当前记录: " + current);
                int step = 1;
                String curURL = webBackForwardList.getCurrentItem().getUrl();
                Uri curUri = Uri.parse(curURL);

                // Counts how far back to go. When the current URL has need_push, each earlier
                // entry that also has need_push or shares the current path adds one, and the count
                // stops at the first entry that matches neither; otherwise step stays 1.
                for (int i = count - 1; i >= 0; i--) {
                    String url = webBackForwardList.getItemAtIndex(i).getUrl();
                    // Entries above current are forward history and are ignored.
                    if (i <= current) {
                        if (curURL.contains("need_push")) {
                            if (i == current) {
                                continue;
                            }

                            Uri uri = Uri.parse(url);
                            if (!url.contains("need_push")
                            		&& !curUri.getPath().equals(uri.getPath())) {
                                AzkHelper.showLog("step",
                                        "记录" + i + "不包含need_push:" + webBackForwardList.getItemAtIndex(i).getUrl());
                                break;
                            } else {
                                AzkHelper.showLog("step", "记录" + i + "包含need_push");
                            }

                            step++;
                        } else {
                            break;
                        }

                    }
                }

                AzkHelper.showLog("step", "返回步数: " + step);

                // With history A, B?need_push, C?need_push and current index 2, step is 2 and the
                // WebView lands on A; if A also matched, step 3 is not below count 3, so
                // handleBack runs.
                if (webView.canGoBack() && step < count
                        && webView.canGoBackOrForward(-step)) {
                    webView.goBackOrForward(-step);
                } else {
                    handleBack();
                }
            } catch (Exception e) {
                // Any failure while reading the history, such as a missing current item, falls
                // back to leaving the page.
                handleBack();
            }

        } else {
            handleBack();
        }

    }

    private void handleBack() {
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Destruction waits for the zoom-controls timeout plus 100 ms; built-in zoom controls
            // are enabled in initWebView.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.destroy();
                }
            }, ViewConfiguration.getZoomControlsTimeout() + 100);
        }
    }
}

/*
 * Signs a user in through Weibo or QQ, then trades the third-party token for an account on the
 * app's own server. doSinaLogin and doQQLogin start the provider's authorization, and each
 * provider listener checks the returned token, stores it and starts the shared login task. The
 * task's callback posts the credentials, saves the returned user, starts ActionService, and then
 * opens the friends guide for new users or the destination intent for returning ones.
 * onActivityResult must forward results to both SDKs, or their listeners never fire.
 */
package com.dalrivik.goldcoupon;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.dalrivik.goldcoupon.activities.AddFriendsGuide;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.BasicHttpClient;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.parser.AMWUserParser;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeper;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeperForQQ;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {
  private Handler handler = new Handler();
  private DalrivikTask loginTask;
  /**
   * Both doLoginTask and doQQLoginTask use this one callback, so startTime is shared between
   * whichever request ran last and its doSuccess.
   */
  private DalrivikTask.AbstractHttpCallback loginCallback = new DalrivikTask.AbstractHttpCallback() {
    // Set in doHttp when the request begins and read in doSuccess to measure how long sign-in
    // took.
    private long startTime;

    @Override
    public void doSuccess(String returnString) {
        AzkHelper.showLog("ret: " + returnString);
        try {
            AMWUserParser userParser = new AMWUserParser();
            AMWUser user = userParser.parse(new JSONObject(returnString));
            AzkHelper.showLog("id:"+ user.getId() + ", nickname: " + user.getNickname());
            AzkApp app = AzkHelper.getApp(getActivity());
            // Compares the stored username with the new id before setUser overwrites it, so this
            // check must stay ahead of setUser. Stored "42" and new id "57" sends the relogin
            // broadcast, and the same id sends nothing.
            if(TextUtils.isEmpty(app.getUsername())
                    || !app.getUsername().equals(user.getId())) {
            	AzkHelper.showLog("上次登陆用户：" + app.getUsername());
            	AzkHelper.showLog("现在用户：" + user.getId());
            	sendBroadcast(new Intent(getString(R.string.action_relogin)));
            }
            app.setUser(user.getId(), user.getAuth_token(), user.getNickname());
            // Runs after setUser so the service intent built in initData carries the new user's
            // id.
            initData();

            boolean new_user = user.isNew_user();
            AzkHelper.showLog("new_user: " + new_user);
            
            long diffTime = System.currentTimeMillis() - startTime;
            AzkHelper.showLog("diffTime: " + diffTime);
            // Keep the login screen visible for at least this many milliseconds
            long atLeastJumpTime = 400L;
            
            if(user.getAvatar_url() != null) {
            	AzkHelper.setStringPref(getApplicationContext(), "avatar", user.getAvatar_url());
            }
            
            // With 150 ms elapsed, the jump is posted with a 250 ms delay (400 − 150). With 600 ms
            // elapsed, it runs at once.
            if(new_user) {
            	if(diffTime < atLeastJumpTime) {
            		handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goGuide();
                        }
                    }, atLeastJumpTime - diffTime);
            	} else {
            		goGuide();
            	}
            } else {
                if(diffTime < atLeastJumpTime) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jump();
                        }
                    }, atLeastJumpTime - diffTime);
                } else {
                    jump();
                }
            }
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    @Override
    public Response doHttp(String... params) throws IOException {
        // params holds token, uid, expires_in and an optional marker. Only the marker's presence
        // matters, not its value. Fewer than three params would throw on params[2].
        HttpClient httpClient = BasicHttpClient.newInstance();
        HttpParams httpParams = httpClient.getParams();
        httpParams.setParameter("http.useragent", AzkHelper.sAzkUserAgent);
        httpParams.setParameter("http.protocol.element-charset", "UTF-8");
        startTime = System.currentTimeMillis();
        // A fourth parameter marks a QQ login
        return Http.post(params.length > 3 ? Api.SIGNIN_QQ : Api.SIGNIN)
                .with("token", params[0]).with("uid", params[1]).with("expires_in", params[2])
                .go(httpClient);
    }
  };

  /**
   * Extra key for an Intent that jump launches after a successful login of an existing user.
   */
  public static final String DESTINATION_INTENT = "destinationIntent";

  private Weibo mWeibo;
  private SsoHandler mSsoHandler;
  private Tencent mTencent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleIntent(getIntent());
    setContentView(R.layout.login_detail);
    mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://api.coupon-app.example/octopus/v1/oauth_callbacks/weibo");
    mTencent = Tencent.createInstance(Constants.QQ_APPID, this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  /**
   * Called both on creation and when the activity is reused, so a "fromGuide" intent closes this
   * screen in either case.
   */
  private void handleIntent(Intent intent) {
    if(intent != null) {
      if(intent.getBooleanExtra("fromGuide", false)) {
        finish();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The QQ SDK only calls the IUiListener passed to login once it receives this result.
    mTencent.onActivityResult(requestCode, resultCode, data);
    // A cancelled result hides the dialog so it does not stay up after the user backs out.
    if(resultCode == RESULT_CANCELED && progressDialog != null) {
      progressDialog.hide();
    }
    // mSsoHandler is set only when the SSO branch of doSinaLogin ran. The web dialog needs no
    // forwarding.
    if (mSsoHandler != null) { 
      mSsoHandler.authorizeCallBack(requestCode, resultCode, data); 
    } 
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops a pending login, and the navigation a finished one posted, so neither navigates from a
    // destroyed activity.
    BaseAsyncTask.cancelTask(loginTask);
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Uses single sign-on through the installed Weibo client when present, and the web authorization
   * dialog otherwise. Both report to AuthDialogListener.
   */
  public void doSinaLogin(View v) {
    if(AzkHelper.isSinaInstalled(this)) {
      AzkHelper.showLog("doSinaLogin::SSO");
      mSsoHandler = new SsoHandler(getActivity(), mWeibo);
      mSsoHandler.authorize(new AuthDialogListener());
    } else {
      AzkHelper.showLog("doSinaLogin::WEB");
      mWeibo.authorize(getActivity(), new AuthDialogListener());
    }
  }

  public void doQQLogin(View v) {
    // If a key is missing, getString throws and the login is abandoned with a printed trace. If
    // the token is not session-valid, nothing further happens and no error is shown.
    IUiListener listener = new BaseUiListener() {
      @Override
      protected void doComplete(JSONObject values) {
        try {
          String openid = values.getString("openid");
          String access_token = values.getString("access_token");
          String expires_in = values.getString("expires_in");
          // The SDK instance is given the openid and token so later Tencent calls use this
          // session.
          mTencent.setOpenId(openid);
          mTencent.setAccessToken(access_token, expires_in);
          Oauth2AccessToken accessToken = new Oauth2AccessToken(access_token,expires_in);
          AzkHelper.showLog("accessToken.isSessionValid(): " + accessToken.isSessionValid());
          if (accessToken.isSessionValid()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            String date = format.format(new Date(accessToken.getExpiresTime()));
            AzkHelper.showLog("认证成功: \r\nexpires_in: " + expires_in + "\r\n有效期："
                    + date);
            AzkHelper.showLog("openid: " + openid);
            AccessTokenKeeperForQQ.keepAccessToken(getActivity(), accessToken);
            doQQLoginTask(access_token, openid, expires_in);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(UiError e) {
        super.onError(e);
      }
    };
    // Requests every permission scope, "all", and the result arrives in the listener above.
    mTencent.login(getActivity(), "all", listener);
  }

  /**
   * Cancels any earlier task so only one sign-in request is in flight. The dialog is made
   * non-cancelable so a back press cannot dismiss it mid-request.
   */
  private void doLoginTask(String token, String uid, String expires_in) {
    BaseAsyncTask.cancelTask(loginTask);
    loginTask = new DalrivikTask(this, loginCallback);
    setDialogMessage("正在登录...");
    progressDialog.setCancelable(false);
    loginTask.setDialog(progressDialog);
    loginTask.execute(token, uid, expires_in);
  }
  
  /**
   * Identical to doLoginTask except for the fourth "qq" argument, which makes doHttp post to the
   * QQ sign-in endpoint.
   */
  private void doQQLoginTask(String token, String uid, String expires_in) {
      BaseAsyncTask.cancelTask(loginTask);
      loginTask = new DalrivikTask(this, loginCallback);
      setDialogMessage("正在登录...");
      progressDialog.setCancelable(false);
      loginTask.setDialog(progressDialog);
      loginTask.execute(token, uid, expires_in, "qq");
    }

  /**
   * The "user_id" extra is added only when a username is stored, so the service also runs for no
   * user.
   */
  private void initData() {
    Intent serviceIntent = new Intent(Login.this, ActionService.class);
    serviceIntent.putExtra("init", "init");
    AzkApp azkApp = AzkHelper.getApp(this);
    if(azkApp.getUsername() != null) {
      serviceIntent.putExtra("user_id", azkApp.getUsername());
    }
    startService(serviceIntent);
  }

  private void goGuide() {
    AzkHelper.goIntent(getActivity(), AddFriendsGuide.class);
  }

  /**
   * The destination starts only if it resolves to an activity in this package. Its component is
   * then pinned to that target and the URI read/write grant flags are cleared, so the forwarded
   * intent carries no URI permission grants. The activity finishes whether or not anything was
   * started.
   */
  private void jump() {
    Intent dest = getIntent().getParcelableExtra(DESTINATION_INTENT);
    if (dest != null) {
      ComponentName target = dest.resolveActivity(getPackageManager());
      if (target != null && getPackageName().equals(target.getPackageName())) {
        dest.setComponent(target);
        dest.setFlags(dest.getFlags()
            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        startActivity(dest);
      }
    }
    finish();
  }

  /**
   * Receives the Weibo authorization result from either the SSO or the web flow.
   */
  class AuthDialogListener implements WeiboAuthListener {
    @Override
    public void onComplete(Bundle values) {
        progressDialog.hide();
        AzkHelper.showLog("AuthDialogListener onComplete");
        // The uid from the bundle is sent to the server as the account identifier alongside the
        // token.
        String token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        String uid = values.getString("uid");
        Oauth2AccessToken accessToken = new Oauth2AccessToken(token,expires_in);
        AzkHelper.showLog("accessToken.isSessionValid(): " + accessToken.isSessionValid());
        // An expired or empty token stops here silently, after the dialog is already hidden.
        if (accessToken.isSessionValid()) { 
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            String date = format.format(new Date(accessToken.getExpiresTime()));
            AzkHelper.showLog("认证成功: \r\nexpires_in: " + expires_in + "\r\n有效期："
                    + date);
            AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
            doLoginTask(token, uid, expires_in);
        }
    }

    @Override
    public void onError(WeiboDialogError e) {
        AzkHelper.showLog("AuthDialogListener WeiboDialogError");
        AzkHelper.showToast(getActivity(), "微博认证出错: " + e.getMessage());
        if(progressDialog != null)
        progressDialog.hide();
    }

    @Override
    public void onCancel() {
        AzkHelper.showLog("微博认证取消");
        if(progressDialog != null)
        progressDialog.hide();
    }

    @Override
    public void onWeiboException(WeiboException e) {
        AzkHelper.showLog("AuthDialogListener onWeiboException");
        AzkHelper.showToast(getActivity(), "微博认证出错 : " + e.getMessage());
        if(progressDialog != null)
        progressDialog.hide();
    }
  }

  /**
   * Logs the QQ result and forwards successful responses to doComplete, which does nothing unless
   * a subclass overrides it, as doQQLogin does.
   */
  private class BaseUiListener implements IUiListener {
    @Override
    public void onComplete(JSONObject response) {
      AzkHelper.showLog("qq onComplete");
      doComplete(response);
    }
    
    protected void doComplete(JSONObject values) {
    }

    @Override
    public void onError(UiError e) {
      AzkHelper.showErrorLog("error, code:" + e.errorCode
          + ", msg:" + e.errorMessage + ", detail:"
          + e.errorDetail);
    }

    @Override
    public void onCancel() {
      AzkHelper.showLog("onCancel");
    }
  }
}

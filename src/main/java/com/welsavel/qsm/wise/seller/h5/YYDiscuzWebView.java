/*
 * Hosts one shared web view that loads the activity's forum URL with a timestamp query. On the
 * first finished load of a page whose scheme, host and port match that URL, it writes the user id
 * and access token into the page's localStorage and then reloads. getInstance builds the view once
 * and keeps the id and token in static fields that onPageFinished reads later. clear drops the
 * cached view so the next getInstance builds a new one. A JavaScript bridge named SysClientJs
 * shares a CommonBus with this view, and the view exposes that bus's function and back-listener
 * names through two getters.
 */
package com.welsavel.qsm.wise.seller.h5;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.welsavel.qsm.wise.seller.activity.h5.DiscuzH5WebActivity;

public class YYDiscuzWebView extends WebView {
    /**
     * Set to true at the end of every onPageFinished call; nothing in this class sets it back to
     * false.
     */
    public boolean pageIsLoadFinish = false;
    /**
     * Static, so each new instance overwrites it; it serves both as the address loaded and as the
     * base for the origin check.
     */
    private static String URL;
    private static String userId;
    private static String accessToken;
    private static YYDiscuzWebView yyWebView = null;
    /**
     * Non-null only when the view was built with the activity as its context; closeH5Activity does
     * nothing otherwise.
     */
    private DiscuzH5WebActivity h5activity = null;
    private final CommonBus mCommonBus = new CommonBus();
    public YYDiscuzWebView(Context context)
    {
        super(context);
        if (context instanceof DiscuzH5WebActivity) {
            h5activity = (DiscuzH5WebActivity) context;
        }
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        //support javascript
        final WebSettings setting = this.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(false);
        setting.setSupportZoom(true);
        setting.setLoadsImagesAutomatically (true);
        setting.setDomStorageEnabled(true);
        setting.setAllowFileAccess(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (getX5WebViewExtension() != null) {
            this.getX5WebViewExtension().setVerticalScrollBarEnabled(false);
            this.getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
        }
        // The millisecond timestamp gives each constructed instance a distinct query string, so a
        // cached copy of the page is not reused.
        URL = DiscuzH5WebActivity.syqUrl + "?version=" + System.currentTimeMillis();
        setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,String s) {
                // Network images stay blocked while the next page loads, and onPageFinished
                // unblocks them; returning false lets the web view load the URL itself.
                webView.getSettings().setBlockNetworkImage(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String nowPageUrl) {
                super.onPageFinished(webView, nowPageUrl);
                DiscuzH5WebActivity.nowPageUrl = nowPageUrl;
                webView.getSettings().setBlockNetworkImage(false);
                LogUtil.d(BusiUtil.Log_Tag,"当前访问的URL："+nowPageUrl+"user_id="+userId);
                // isFirstVisit is a static flag on the activity, cleared before injecting so the
                // reload below does not inject a second time.
                if (DiscuzH5WebActivity.isFirstVisit && isSameOrigin(nowPageUrl, URL)){
                    DiscuzH5WebActivity.isFirstVisit = false;
                    // Two forms of the same script: a plain one for evaluateJavascript on API 19
                    // and above, and a javascript: URL wrapper for older versions.
                    String setUserId_AccessToken = "window.localStorage.setItem('user_id','"+userId+"');window.localStorage.setItem('access_token','"+accessToken+"');";
                    String oldJsUserId_AccessToken = "javascript:(function(){" +
                            "var localStorage = window.localStorage;" +
                            "localStorage.setItem('user_id','"+userId+"');" +
                            "localStorage.setItem('access_token','"+accessToken+"')" +
                            "})()";
                    //Android版本变量
                    final int version = Build.VERSION.SDK_INT;
                    //因为该方法在 Android 4.4 版本才可使用，所以使用时需进行版本判断
                    if (version >= 19) {
                        webView.evaluateJavascript(setUserId_AccessToken, null);
                    } else {
                        webView.loadUrl(oldJsUserId_AccessToken);
                    }
                    // Reloads so the page's scripts start again and can read the values just
                    // stored.
                    webView.reload();
                }
                pageIsLoadFinish = true;
            }
        });
        initJsImpl();
        LogUtil.d("H5Url",URL);
        this.loadUrl(URL);
    }
    private static boolean isSameOrigin(String url, String base) {
        if (url == null || base == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri home = Uri.parse(base);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(home.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(home.getHost())
                && target.getPort() == home.getPort();
    }
    private void initJsImpl() {
        JsImplSysClient sysClientJs = new JsImplSysClient(mCommonBus);
        this.addJavascriptInterface(sysClientJs, "SysClientJs");
    }
    public static void clear() {
        YYDiscuzWebView.yyWebView = null;
    }
    /**
     * Double-checked creation: uid and token are stored only when the view is first built, and
     * later calls ignore all three arguments and return the cached view.
     */
    public static YYDiscuzWebView getInstance(Context context, String uid, String token) {
        if (YYDiscuzWebView.yyWebView == null) {
            synchronized (YYDiscuzWebView.class) {
                if (YYDiscuzWebView.yyWebView == null) {
                    YYDiscuzWebView.yyWebView = new YYDiscuzWebView(context);
                    userId = uid;
                    accessToken = token;
                }
            }
        }
        return YYDiscuzWebView.yyWebView;
    }
    public void closeH5Activity(){
        if (h5activity != null) {
            h5activity.finish();
        }
    }
    public String getJsFunctionName() {
        String echo = mCommonBus.getJsFunctionName();
        return echo;
    }
    public String getBackListenerName() {
        String jsListenerName = mCommonBus.getBackListenerName();
        return jsListenerName;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 判断按的是否为返回键（keycode==4）
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back key is returned unconsumed for both down and up actions, so this view never
            // handles it.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }
}

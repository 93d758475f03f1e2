/*
 * Shows a web forum in a WebView and picks the forum for this app by fetching a product list, then
 * loading the entry whose name equals the app_name string. onCreate gathers a device id, the app
 * version and the OS release as query parameters, builds mainUrl as the forum home, wires the
 * on-screen back button and calls initView. initView configures the WebView, routes page-load
 * progress through BbsHandler to the progress bar, and starts the product request whose callback
 * issues the first loadUrl. doBackEvent is shared by the on-screen back button and the hardware
 * back key.
 */
package obmevo.kidsstopmotion;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.List;

import obmevo.kidsstopmotion.entity.ProductInfo;
import obmevo.kidsstopmotion.entity.ProductResponse;
import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.utils.GsonUtil;
import obmevo.kidsstopmotion.utils.HttpConnector;
import obmevo.kidsstopmotion.utils.IGetListener;
import obmevo.kidsstopmotion.views.TextProgressBar;

public class WebViewBbsActivity extends Activity {
    private final static String TAG = WebViewBbsActivity.class.getSimpleName();
    /**
     * Message code for progress updates sent from the chrome client to BbsHandler.
     */
    private static final int HANDLER_PROGRESS = 0x0000;
    private WebView mWebView = null;
    private BbsHandler mHandler;
    private TextProgressBar progressBar;
    private WebViewBbsActivity mContext;
    /**
     * True until progress first reaches 100. After that, progress updates are dropped, so later
     * navigations inside the forum never bring the bar back.
     */
    private boolean loadOnce = true;
    private String deviceId = null;
    private String mainUrl = null;
    private String appversion = null;
    private String osversion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs);
        mContext = this;
        mHandler = new BbsHandler(this);
        mWebView = (WebView) findViewById(R.id.webview);
        progressBar = (TextProgressBar) findViewById(R.id.progress_loading);
        deviceId = GlobalUtil.getDeviceDRMId(mContext);
        try {
            // If the package lookup fails, appversion stays null and Java string concatenation
            // puts the text null into both URLs.
            appversion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        osversion = Build.VERSION.RELEASE;
        // Forum home used when backing out of a sub page; unlike the product-specific URL built in
        // initView, it carries no tab or productid parameter.
        mainUrl = "http://www.kidsapp.example/webcbrick/weixin/view?page=cbrickbbs&device=android&os=android&deviceid="+deviceId+"&osversion="+osversion+"&appversion="+appversion;
        View view = findViewById(R.id.navbar_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBackEvent();
            }
        });
        initView();
    }

    private void doBackEvent(){
        // No page is loaded until the product list arrives, so the URL may still be null
        if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().indexOf("page=cbrickbbs") == -1) {
            // Reached only on a page whose current URL lacks page=cbrickbbs. If the page was
            // originally requested with that marker, the forum home is reloaded instead of
            // stepping back; otherwise history steps back one entry. On the forum page itself, or
            // before any page has loaded, the activity closes.
            final String url = mWebView.getOriginalUrl();
            Log.d("devlog", "setOnKeyListener getOriginalUrl=" + url);
            if (url.indexOf("page=cbrickbbs") != -1){
                mWebView.loadUrl(mainUrl);
            }else {
                mWebView.goBack();
            }
        } else {

            finish();
        }
    }

    private void initView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        String appCachePath = mContext.getApplication().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setDomStorageEnabled(true);
        // Renders the WebView with a software layer on API 19 and later.
        if (Build.VERSION.SDK_INT > 18){
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webview, int progress) {
                super.onProgressChanged(webview, progress);
                // Once the first load has completed, progress is discarded here before any message
                // is built.
                if (!loadOnce){
                    return;
                }
                // Progress travels as a message to BbsHandler, created on the main thread in
                // onCreate, which updates the bar when it handles the message.
                Message message = mHandler.obtainMessage(HANDLER_PROGRESS);
                message.arg1 = progress;
                mHandler.sendMessage(message);
            }

        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("devlog", "shouldOverrideUrlLoading url=" + url);
                // Returning false lets the WebView load every link itself, so navigation stays
                // inside this screen.
                return false;
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is acted on only for key down, so one press triggers one doBackEvent; the
                // key-up event falls through with false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        doBackEvent();
                        return true;
                    }
                }
                return false;
            }
        });

        // The forum URL comes from the product list: the first product whose name equals app_name
        // supplies productid. If parsing fails, success is false or no name matches, nothing is
        // loaded and the WebView stays blank.
        HttpConnector.getInstance().httpGet("http://www.kidsapp.example/webcbrick/api/product/enable/all.json", new IGetListener() {
            @Override
            public void httpReqResult(String result) {
                ProductResponse response = GsonUtil.parse(result, ProductResponse.class);
                if(response != null && response.isSucess()){
                    List<ProductInfo> data = response.getData();
                    int count = data.size();
                    for (int i = 0; i < count; i++) {
                        ProductInfo productInfo = data.get(i);
                        String productName = productInfo.getName();
                        if(productName.equals(getResources().getString(R.string.app_name))){
                            String loadUrl = "http://www.kidsapp.example/webcbrick/weixin/view?page=cbrickbbs" +
                                    "&tab=video&os=android&osversion="+osversion+"&appversion="+appversion+"&productid="+productInfo.getId()+
                                    "&device=android&deviceid="+deviceId;
                            Log.i("devlog", "++++++++++loadUrl="+loadUrl);
                            mWebView.loadUrl(loadUrl);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the activity only weakly so a pending message does not keep a closed activity alive;
     * messages that arrive after it is collected are ignored.
     */
    private static class BbsHandler extends Handler {
        private final WeakReference<WebViewBbsActivity> mTarget;

        BbsHandler(WebViewBbsActivity activity) {
            mTarget = new WeakReference<WebViewBbsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final WebViewBbsActivity activity = mTarget.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_PROGRESS:
                    int progress = msg.arg1;
                    // At 100 the bar is hidden and loadOnce is cleared, ending progress display
                    // for the activity's lifetime. Example: 30 shows the bar at 30, 100 hides it,
                    // and a 50 from a later navigation is filtered out in onProgressChanged before
                    // it reaches here.
                    if (progress == 100) {
                        activity.progressBar.setVisibility(View.GONE);
                        activity.loadOnce = false;
                        return;
                    }
                    if (activity.progressBar.getVisibility() != View.VISIBLE) {
                        activity.progressBar.setVisibility(View.VISIBLE);
                    }
                    activity.progressBar.setProgress(progress);
                    break;
            }
        }
    }
}

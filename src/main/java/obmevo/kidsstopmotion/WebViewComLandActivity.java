/*
 * Displays one page, given by the loadUrl intent extra, in a WebView with JavaScript enabled; the
 * home screen uses it for the bundled agreement and privacy pages. onCreate reads the extra, calls
 * configureWebView, and loads only when the URL is non-empty. configureWebView sets file and
 * cookie access, keeps links inside the view, confirms alerts without showing them, and grants web
 * permission requests only to the origin of the opened URL. Back steps through WebView history
 * before closing.
 */
package obmevo.kidsstopmotion;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import obmevo.kidsstopmotion.utils.GlobalUtil;

public class WebViewComLandActivity extends AppCompatActivity{
	private static final String TAG = "WebViewComLandActivity";
	private WebView _webView;

	private String loadUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.activity_webview_landscape);
		loadUrl = getIntent().getStringExtra("loadUrl");
		_webView = (WebView) findViewById(R.id.webview);
		configureWebView();
		if (!GlobalUtil.isEmpty(loadUrl)) {
			_webView.loadUrl(loadUrl);
		}
	}

	@SuppressLint({"SetJavaScriptEnabled"})
	private void configureWebView() {
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setUseWideViewPort(false);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		// Pages may load local files, but scripts in file: pages may not read other file URLs or
		// content from other origins.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		// Cookies are accepted for file: URLs; on API 21 and later third-party cookies are also
		// accepted for this view, while older levels only turn general cookie acceptance on.
		CookieManager.setAcceptFileSchemeCookies(true);
		CookieManager cookieManager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMediaPlaybackRequiresUserGesture(false);
			cookieManager.setAcceptThirdPartyCookies(_webView, true);
		} else {
			cookieManager.setAcceptCookie(true);
		}

		// Returning true for every long press suppresses the WebView's own long-press handling,
		// such as text selection.
		_webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("devlog", description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});

		_webView.setWebChromeClient(new WebChromeClient() {
			//alert监听
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Confirming at once lets a script that calls alert continue without any dialog
				// being shown.
				result.confirm();
				return true;
			}

			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Only the origin of the page this screen was opened with is granted.
					Uri page = Uri.parse(loadUrl);
					// Scheme and authority must both match those of loadUrl. For example, a
					// request from the same host over the same scheme is granted every resource it
					// asked for, while the same host over another scheme is denied.
					if (TextUtils.equals(request.getOrigin().getScheme(), page.getScheme())
							&& TextUtils.equals(request.getOrigin().getAuthority(), page.getAuthority())) {
						request.grant(request.getResources());
					} else {
						request.deny();
					}
				}

			}

			@Override
			public void onProgressChanged(final WebView view, final int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			//console信息
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Plain console log output is skipped; warnings, errors and other levels go to the
				// Android log with source and line.
				if (!cm.messageLevel().name().equals("LOG")) {
					Log.i(TAG, "[" + cm.messageLevel() + "] " + cm.message() + "(" + cm.sourceId() + ":" + cm.lineNumber() + ")");
				}
				return super.onConsoleMessage(cm);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Only when the WebView has no history left does back close the screen.
		if (!_webView.canGoBack()) {
			finish();
			return;
		}
		_webView.goBack();
	}
}

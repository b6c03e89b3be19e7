/*
 * Shows a full-screen WebView dialog that loads an OAuth login URL and watches navigation for the
 * platform's callback URL. When the callback appears, its URI goes to
 * SnsManager.requestAccessToken and the result is forwarded to the listener given at construction;
 * the back key and the close button instead report a failure. Each of these paths ends in init,
 * which drops the listener, detaches the WebView clients and dismisses the dialog.
 */
package com.drateno.sns.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.share.android.res.ResourceIds;
import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.ui.DismissAwareDialog;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.SnsManager;

@SuppressLint("NewApi")
public class WebAuthDialog extends DismissAwareDialog implements View.OnClickListener {

	/**
	 * Caller's listener; init sets it to null, which is why every use checks for null first.
	 */
	private Yodo1RequestListener listener;
	private String snsType;

	private String callbackUrl;
	private WebView webView;

	public WebAuthDialog(final Activity activity, String url, String type, Yodo1RequestListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.listener = listener;

		// Only the first back press is handled (repeat count 0); it is consumed so the dialog's
		// default back handling does not run, and a failure is reported before teardown.
		OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
					final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
					res.setSuccess(false);
					YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
						@Override
						public void onMessage(Message msg) {
							if (null != WebAuthDialog.this.listener) {
								WebAuthDialog.this.listener.onYodo1RequestComplete(res);
							}
							init();
						}
					});
					return true;
				}
				return false;
			}
		};

		setOnKeyListener(keylistener);

		getWindow().setBackgroundDrawableResource(UIUtils.getDrawableId(this.activity, "drateno_bg_null"));
		setContentView(UIUtils.getLayoutId(this.activity, "kt_sns_native_auth"));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		this.snsType = type;
		// The key for this platform type supplies the callback URL that both WebViewClient hooks
		// compare navigation against.
		final ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey(type);
		ImageView back = (ImageView) findViewById(UIUtils.getViewId(this.activity, "kt_sns_button_close"));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);

		// The field starts null in a new dialog, so the WebView is looked up and configured once
		// per construction.
		if (null == webView) {

			WebChromeClient chromWebClient = new WebChromeClient() {

				public void onCloseWindow(WebView window) {
					super.onCloseWindow(window);
				}

			};

			webView = (WebView) findViewById(ResourceIds.getIdId(this.activity, "drateno_webview"));
			webView.setWebChromeClient(chromWebClient);

			WebViewClient webClient = new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				}

				@SuppressLint("NewApi")
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Any SSL certificate error cancels the load instead of proceeding.
					handler.cancel();
				}

				@SuppressLint("NewApi")
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// On API levels below 11 the callback URL is caught here when the page starts.
					// On newer levels shouldOverrideUrlLoading handles it instead. As there, init()
					// waits inside the token callback, so the caller's listener gets the result.
					if (Integer.parseInt(Build.VERSION.SDK) < 11) {
						if (url.startsWith(appKey.getCallbackUrl())) {
							Uri uri = Uri.parse(url);
							SnsManager.requestAccessToken(uri, snsType, new Yodo1RequestListener() {
								public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
									if (null != WebAuthDialog.this.listener) {
										WebAuthDialog.this.listener.onYodo1RequestComplete(responseObject);
									}
									init();
								}
							});
							view.stopLoading();
						}
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
					super.shouldOverrideUrlLoading(view, urlNewString);
					
					// A URL starting with the callback URL is not loaded; it is parsed and handed
					// to SnsManager.requestAccessToken with snsType, and returning true tells the
					// WebView the navigation was handled.
					if (urlNewString.startsWith(appKey.getCallbackUrl())) {
						Uri uri = Uri.parse(urlNewString);
						SnsManager.requestAccessToken(uri, snsType, new Yodo1RequestListener() {
							public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
								if (null != WebAuthDialog.this.listener) {
									WebAuthDialog.this.listener.onYodo1RequestComplete(responseObject);
								}
								init();
							}
						});
						view.stopLoading();
						return true;
					}
					return false;
				}
			};

			webView.setWebViewClient(webClient);
			webView.requestFocus();
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);

			WebSettings settings = webView.getSettings();
			// JavaScript and script-opened windows are enabled for the login page, while caching
			// and saved passwords are turned off.
			settings.setSaveFormData(true);
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(false);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSavePassword(false);

		}
		// All WebView cookies are cleared before loading, so the login page does not reuse an
		// earlier session.
		CookieManager.getInstance().removeAllCookie();
		webView.loadUrl(url);

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = webView.getLayoutParams();
		// The WebView is made taller than the screen: a layout height of 0 on a 1920-pixel-high
		// display becomes 0 + 1920 + 300 = 2220 pixels.
		lp.height = lp.height + dm.heightPixels + 300;
		webView.setLayoutParams(lp);
	}

	/**
	 * Tears the dialog down after any result by clearing listener, activity and the other fields,
	 * detaching both clients from the WebView and dismissing. Because listener is null afterwards,
	 * a late token callback or a second button press reports nothing.
	 */
	private void init() {
		listener = null;
		activity = null;
		snsType = null;
		callbackUrl = null;
		if (null != webView) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView = null;
		}
		dismiss();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {

		int id = view.getId();
		// Compares against the close button's resource id, looked up by name through activity.
		if (id == UIUtils.getViewId(activity, "kt_sns_button_close")) {

			// Closing counts as a failed login; the result is posted to the main thread and the
			// dialog is then torn down.
			final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
			res.setSuccess(false);
			YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
				@Override
				public void onMessage(Message msg) {
					if (null != WebAuthDialog.this.listener) {
						WebAuthDialog.this.listener.onYodo1RequestComplete(res);
					}
					init();
				}
			});
		}
	}
}

/*
 * Shows the site at Util.getBaseUrl() in a full-screen WebView under a logo scaled to the screen
 * width. onCreate copies cookies from the launching intent into the WebView's store, sets up
 * JavaScript, scaling, caching and the user agent, then loads the base URL behind a progress
 * dialog that the WebViewClient reopens on each in-site link and dismisses when a page finishes.
 * The back key walks the web history.
 */
package com.dortator.apps.android.myragold;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity  {

	private ImageView imageView;
	WebView webView = null;
	ProgressDialog mProgress;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		
		imageView = (ImageView)findViewById(R.id.myraMainLogo);
		
		Drawable d = getResources().getDrawable(R.drawable.logo2x);
		
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        // Must run after imageView is assigned, since the factor reads its layout margins.
        float scalingFactor = getBitmapScalingFactor(bitmap);
        Bitmap result = Util.ScaleBitmap(bitmap, scalingFactor);
		
		imageView.setImageBitmap(result);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		
		
		// Cookies handed over by the launching activity are set for the base URL before the first
		// load, so that load already carries them; sync then writes them out.
		ArrayList<String> cookieValue = getIntent().getStringArrayListExtra("cookies");
		
		if (cookieValue != null) {
			for(String cookie: cookieValue)
			{
				cookieManager.setCookie(Util.getBaseUrl(), cookie);
			}
		}
		
		cookieSyncManager.sync();
		
		webView.setInitialScale(1);
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		JavaScriptInterface jsInterface = new JavaScriptInterface();
		
		WebChromeClient wcc = new WebChromeClient();
		
		webView.setWebChromeClient(wcc);
		
		webView.addJavascriptInterface(jsInterface, "JSInterface");
		
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.getSettings().setUserAgentString(Util.getUserAgent(webView.getSettings().getUserAgentString()));
		webView.getSettings().setDomStorageEnabled(true);
		
		// The dialog is shown before the first load and dismissed by onPageFinished below.
		mProgress = ProgressDialog.show(this, "Loading",
				"Please wait for a moment...");
		
	
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		
		webView.setWebViewClient(new WebViewClient() {
			// A link on the shop's site stays in this WebView and shows the progress dialog again;
			// onPageFinished dismisses it. Any other opens outside the app, away from the page bridge.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only hosts are compared, so a mailto: link, which has no host, never matches and
				// is handed to the system.
				if (!Uri.parse(Util.getBaseUrl()).getHost().equals(Uri.parse(url).getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				mProgress.show();
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				if (mProgress.isShowing()) {
					mProgress.dismiss();
				}
			}
			
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				mProgress.show();
				super.onFormResubmission(view, dontResend, resend);
			}
			
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
			{
				Toast.makeText(getApplicationContext(), "Connection lost." , Toast.LENGTH_LONG).show();
				// The failed page is replaced by inline HTML, so the user sees this message
				// instead of the WebView's own error page.
				view.loadData("<h2 style='text-align:center;'>"+"Connection lost." +"</h2>", "text/html", "utf-8");
			}
		});

		webView.loadUrl(Util.getBaseUrl());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Util.logger(""+event.getRepeatCount() );
		// A held back key (repeat count 1) gets the default handling; a fresh press (count 0) is
		// consumed below even when there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 1) {
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// a single back press navigates the web history instead of leaving
			if ( webView != null && webView.canGoBack() ){
				webView.goBack();
			}
			return true;
		}
		

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Exposed to page scripts as JSInterface; windowLoaded is annotated so the page may call it,
	 * and the call has no effect.
	 */
	final class JavaScriptInterface 
	{

	    public JavaScriptInterface() {
	    }

	    @JavascriptInterface
	    public void windowLoaded() {
	    }
	}
	
	/**
	 * Divides the width the logo must fill by its own width: on a 720-pixel screen with 20-pixel
	 * margins on each side and a 340-pixel bitmap, (720 - 40) / 340 = 2.0. The cast needs the
	 * ImageView's parent to be a RelativeLayout.
	 */
	private float getBitmapScalingFactor(Bitmap bm) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int marginLeft = lp.leftMargin;
        int marginRight = lp.rightMargin;

        int targetWidth = width - (marginLeft + marginRight);
        float scalingFactor = ((float) targetWidth) / bm.getWidth();
        return scalingFactor;
    }	
	
	/**
	 * Takes a View, matching a layout click handler; it runs jQuery Mobile's changePage inside the
	 * loaded page, so it only works once that page has loaded its scripts.
	 */
	public void loadCategories(View v)
	{
		
		webView.loadUrl("javascript:$.mobile.changePage('ProductsCat.jsp')");
		
	}
	
}

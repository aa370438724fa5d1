/*
 * Shows the store's web pages in a full-screen WebView and keeps the app's sign-in state in step
 * with the site. Cookies passed in the "cookies" intent extra are written into the WebView cookie
 * jar at start, and again before every in-app navigation and form resubmission. Each resource load
 * scans the jar for uid and pass cookies and copies them into shared preferences while either
 * saved value is empty. Those saved values decide which options-menu entries show. Signing out,
 * from the menu or from page script through the AndroidFunction bridge, clears both preferences
 * and cookies, and every spinner change goes through showProgress.
 */
package com.dortator.apps.android.myragold;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.Toast;

import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class URLActivity extends Activity {

	CookieManager cookieManager = null;
	CookieSyncManager syncManager = null;
	/**
	 * Cookie strings from the launching intent. This is null when the extra is absent, and it is
	 * set back to null on sign-out so later navigations stop re-adding them.
	 */
	ArrayList<String> cookiesList = null;
	WebView webView = null;
	SharedPreferences settings = null;
	/**
	 * Kept for the whole activity so onLoadResource can stage uid and password values and commit
	 * them together.
	 */
	SharedPreferences.Editor editor = null;
	/**
	 * Created while the activity is built on the main thread, so Runnables the JavaScript bridge
	 * posts here run on the UI thread.
	 */
	final Handler myHandler = new Handler();
	ProgressWheel pw = null;

	/**
	 * Shows a page-supplied text in a dialog that has only a dismiss button. The text is read from
	 * the "message" key that showAlert puts into the Message bundle.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = msg.getData().getString("message");
			new AlertDialog.Builder(URLActivity.this)
					.setTitle("")
					.setMessage(message)

					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so these steps cannot be
		// reordered.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webView);

		pw = (ProgressWheel) findViewById(R.id.pw_spinner);

		// This one sync manager is shared by the sync() below and by the WebView callbacks, so it
		// must exist before any of them run.
		syncManager = CookieSyncManager.createInstance(webView.getContext());
		cookieManager = CookieManager.getInstance();

		cookiesList = this.getIntent().getStringArrayListExtra("cookies");

		settings = getSharedPreferences(Util.PREFS_NAME, MODE_PRIVATE);
		editor = settings.edit();

		// Every string is set against the base URL, so the cookies apply to the site root whatever
		// path they came from.
		if (cookiesList != null) {
			for (String cookieString : cookiesList) {
				cookieManager.setCookie(Util.getBaseUrl(), cookieString);

				Util.logger("send cok\t" + cookieString);
			}
		}

		// Pushes the cookies just set to the WebView's store before the first page load at the end
		// of this method.
		syncManager.sync();

		webView.setInitialScale(1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setUserAgentString(
				Util.getUserAgent(webView.getSettings().getUserAgentString()));

		webView.getSettings().setUseWideViewPort(false);
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(
				this);
		webView.getSettings().setLightTouchEnabled(true);
		// Page script reaches the inner JavaScriptInterface methods as AndroidFunction.name(), for
		// example AndroidFunction.hideProgress().
		webView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

		// The spinner is shown before any load. It is hidden on the progress-100 report, on
		// onPageFinished, on a load error, or when page script calls hideProgress.
		showProgress(true);

		webView.setScrollBarStyle(8);

		webView.setScrollbarFadingEnabled(false);

		final Activity activity = this;

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Only the final progress report hides the spinner; intermediate values leave it
				// as it is.
				if (progress >= 100) {
					Log.d(Util.TAG, progress + "");
					showProgress(false);
				}
				activity.setProgress(progress * 1000);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

				// Any resource whose URL contains .jsp brings the spinner back; onPageFinished or
				// the progress callback hides it again.
				if (url.contains(".jsp")) {
					showProgress(true);
				}

				String cookies = CookieManager.getInstance().getCookie(
						Util.getBaseUrl());
				String uid = settings.getString("uid", "");
				String password = settings.getString("password", "");

				// Cookie scanning runs only while either saved value is empty. Once both are
				// stored, this callback no longer touches preferences.
				if ((uid == null || uid.equals("")) || 
						(password == null || password.equals(""))) {
					
					if (cookies != null) {
						// The jar returns cookies as "a=1; b=2", so after the split every piece
						// but the first starts with a space. The name is trimmed before it is
						// compared, but the value after "=" is kept exactly as it is.
						String[] splitCookies = cookies.split(";");

						if (splitCookies != null) {
							for (String singleCookie : splitCookies) {
								Util.logger(singleCookie);

								String cookieName = "";
								String cookieValue = "";

								if (singleCookie.contains("="))
									cookieName = singleCookie.substring(0,
											singleCookie.indexOf("="));

								if (singleCookie.contains("="))
									cookieValue = singleCookie.substring(singleCookie
											.indexOf("=") + 1);

								if (cookieName != null && cookieName.trim().equals("uid")) {
									uid = cookieValue;
									editor.putString("uid", cookieValue);
								} else if (cookieName != null && cookieName.trim().equals("pass")) {
									// strip the surrounding quotes of the cookie value
									try {
										// Drops the first and last characters, so a quoted abc (5
										// chars) becomes abc. An empty value makes substring throw
										// and stays empty; a single character also throws and is
										// stored unchanged.
										cookieValue = cookieValue.substring(1,
												cookieValue.length() - 1);
									} catch (Exception ex) {

									}

									editor.putString("password", cookieValue);
									
									password = cookieValue;
								}
							}
						}

						Util.logger("Login via cookies:\t" + uid
								+ "\t" + password);

						// Reached only when the jar had cookies. It commits whatever uid or pass
						// values were found, even if only one of them was present.
						editor.commit();
					}
				}
			}

			// Always returns true, so the WebView never follows a link by itself. Listed outside
			// hosts go to an ACTION_VIEW handler, tel: links open the dialer, and http or https
			// links are loaded here after the intent cookies are re-applied. Any other scheme is
			// dropped.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// external sites are opened outside the app
				if (url.contains("facebook.com") || url.contains("twitter.com")
						|| url.contains("yurticikargo.com")
						|| url.contains("dhl.com") || url.contains("google.com")
						|| url.contains("instagram.com")
						|| url.contains("youtube.com")
						|| url.contains("pinterest.com")) {
					

					// The host checks use contains, so a site URL whose path or query mentions one
					// of those hosts also leaves the app.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);

				} else {
					// Re-applies the launch cookies before each in-app load, so they are restored
					// even if the page changed or expired them.
					if (cookiesList != null) {
						for (String cookieString : cookiesList) {
							cookieManager
									.setCookie(Util.getBaseUrl(), cookieString);
						}
					}

					syncManager.sync();

					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse(url));
						startActivity(intent);
					} else if (url.startsWith("http:") || url.startsWith("https:")) {
						showProgress(true);
						view.loadUrl(url);
					}
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				showProgress(false);
			}

			// Re-applies the intent cookies, then leaves the resend decision to the base
			// WebViewClient, which answers with dontResend.
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {

				showProgress(true);

				if (cookiesList != null) {
					for (String cookieString : cookiesList) {
						cookieManager
								.setCookie(Util.getBaseUrl(), cookieString);
					}
				}

				syncManager.sync();

				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				Util.logger(failingUrl + "\t" + description + "\t" + errorCode);

				Toast.makeText(getApplicationContext(), "Kayıp bağlantısı.",
						Toast.LENGTH_LONG).show();

				// Replaces the failed page with a short centred notice carrying the same text as
				// the toast.
				view.loadData("<h2 style='text-align:center;'>Kayıp bağlantısı.</h2>",
						"text/html", "utf-8");

				showProgress(false);
			}
		});

		webView.loadUrl(Util.getBaseUrl());
	}

	/**
	 * Acts only when the shown state differs from the request, so repeated calls don't restart
	 * spin(). Any exception thrown while toggling is swallowed.
	 */
	private void showProgress(boolean show) {
		try {
			if (show) {
				if (!pw.isShown()) {
					pw.setVisibility(View.VISIBLE);
					pw.spin();
				}
			} else {
				if (pw.isShown()) {
					pw.stopSpinning();
					pw.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Walks back through WebView history first. At the root, each press calls the page's
	 * hideBlocks script, shows a hint toast and arms a flag for 2000 ms. A second press within
	 * that window opens a confirm dialog whose positive button finishes the activity.
	 */
	@Override
	public void onBackPressed() {

		showProgress(false);

		if (webView != null && webView.canGoBack()) {
			webView.goBack();

		} else if (webView != null && !webView.canGoBack()) {

			webView.loadUrl("javascript:hideBlocks()");

			if (doubleBackToExitPressedOnce) {

				new AlertDialog.Builder(this)
						.setTitle("Çıkış")
						.setMessage("Uygulamadan çıkmak istediğinize emin misiniz?")

						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								})

						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this,
					"Lütfen çıkış yapmak için çift tıklayınız",
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	/**
	 * Set by a root-level back press and cleared by the delayed Runnable 2000 ms later; a press
	 * while it is true opens the exit dialog.
	 */
	boolean doubleBackToExitPressedOnce = false;

	/** Opens the store in place of a sign-in or registration form, with the cookies the server answered. */
	static void openSignedIn(Activity form, ResponseEntity res) {
		Intent store = new Intent(form.getApplicationContext(), URLActivity.class);
		store.putStringArrayListExtra("cookies", res.getCookieStrings());
		form.startActivity(store);
		// Finishing the form removes it from the back stack, so pressing back in the store does
		// not return to it.
		form.finish();
	}

	/**
	 * Recomputed each time the menu is shown, by position in the inflated main_menu. Item 0 shows
	 * only when both saved values are present; items 1 and 2 show only when either one is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences settings = getSharedPreferences(Util.PREFS_NAME, MODE_PRIVATE);
		String uid = settings.getString("uid", "");
		String password = settings.getString("password", "");
		
		if (uid == null || uid.equals("") || 
				password == null || password.equals("")) {
			menu.getItem(0).setVisible(false);

			menu.getItem(1).setVisible(true);
			menu.getItem(2).setVisible(true);
		} else {
			menu.getItem(0).setVisible(true);

			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The register and sign-in screens replace this one. Getting back to the store then takes
		// a fresh URLActivity, such as the one openSignedIn starts.
		case R.id.menuRegister:
			Intent registerIntent = new Intent(getApplicationContext(),
					RegisterActivity.class);
			startActivity(registerIntent);
			finish();
			return true;

		case R.id.menuSignIn:
			Intent loginIntent = new Intent(getApplicationContext(),
					SignInActivity.class);
			startActivity(loginIntent);
			finish();
			return true;

		// Clears saved credentials and every WebView cookie. It nulls cookiesList so navigations
		// stop restoring the intent cookies, then reloads the root signed out.
		case R.id.menuSignOut:
			SharedPreferences settings = getSharedPreferences(Util.PREFS_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.remove("uid");
			editor.remove("password");

			cookiesList = null;
			cookieManager.removeAllCookie();
			syncManager.sync();

			editor.commit();

			webView.loadUrl(Util.getBaseUrl());

			return true;

		case R.id.menuExit:
			finish();
			return true;
		}

		return false;
	}

	/**
	 * WebView calls these methods off the UI thread, so each one posts its work to myHandler
	 * instead of touching views or fields directly.
	 */
	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void hideProgress() {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(Util.TAG, "AndroidFunction.hideProgress();");
					showProgress(false);
				}
			});
		}

		@JavascriptInterface
		public void doLogout() {
			// Does the same clearing as the sign-out menu entry but does not reload, so the
			// calling page decides what to show next.
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					SharedPreferences settings = getSharedPreferences(Util.PREFS_NAME,
							MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					editor.remove("uid");
					editor.remove("password");

					cookiesList = null;
					cookieManager.removeAllCookie();
					syncManager.sync();

					editor.commit();
					
				}
			});
		}

		@JavascriptInterface
		public void showAlert(final String message) {
			// Hops to the UI thread, which then queues a second Message to mHandler; the dialog
			// text travels in the bundle under "message".
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					Message m = new Message();
					Bundle b = new Bundle();
					b.putString("message", message);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			});
		}
 
		@JavascriptInterface
		public void register() {

			myHandler.post(new Runnable() {
				@Override
				public void run() {
					// Unlike the register menu entry, this activity is not finished, so back
					// returns to the store page.
					Intent register = new Intent(getApplicationContext(),
							RegisterActivity.class);

					startActivity(register);
				}
			});
		}
	}
}

/*
 * Exercises URLActivity, the store screen, by opening it with a chosen cookies extra and then
 * calling its WebView client callbacks, menu, back handling and page bridge by hand. open replaces
 * the activity, WebView and client fields, so wheel, settings, preparedMenu and nextStarted always
 * act on the latest opening. The tests cover the loading wheel, keeping the sign-in found in
 * cookies and which links stay in the WebView. They also cover the error page, the steps before
 * exit, the menu items and what a page's script may call.
 */
package com.dortator.apps.android.myragold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class URLActivityTest {

	private URLActivity activity;
	private WebView webView;
	private WebViewClient client;

	/**
	 * With no arguments the cookies extra is an empty list, the signed-out case.
	 */
	private void open(String... cookies) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), URLActivity.class)
				.putStringArrayListExtra("cookies", new ArrayList<>(Arrays.asList(cookies)));
		activity = Robolectric.buildActivity(URLActivity.class, intent).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
		client = shadowOf(webView).getWebViewClient();
	}

	private View wheel() {
		return activity.findViewById(R.id.pw_spinner);
	}

	private SharedPreferences settings() {
		return activity.getSharedPreferences(Util.PREFS_NAME, 0);
	}

	/**
	 * Creates then prepares, as the framework does before showing a menu, since visibility is only
	 * checked after prepare.
	 */
	private Menu preparedMenu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensBasePageWithCookiesSpinningUntilLoaded() {
		open("uid=7");

		assertEquals(Util.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(Util.getBaseUrl()).contains("uid=7"));
		assertEquals(View.VISIBLE, wheel().getVisibility());

		client.onPageFinished(webView, Util.getBaseUrl());
		assertEquals(View.INVISIBLE, wheel().getVisibility());
	}

	@Test
	public void signInFoundInCookiesIsKeptAndMenuOffersSignOut() {
		open();
		Menu menu = preparedMenu();
		assertFalse(menu.findItem(R.id.menuSignOut).isVisible());
		assertTrue(menu.findItem(R.id.menuSignIn).isVisible() && menu.findItem(R.id.menuRegister).isVisible());

		open("uid=7", "pass=\"secret\"");
		// Any resource load, here a stylesheet, is enough for the cookies to be kept: uid=7 and
		// pass="secret" become the preferences 7 and secret, with the quotes dropped.
		client.onLoadResource(webView, Util.getBaseUrl() + "style.css");

		assertEquals("7", settings().getString("uid", ""));
		assertEquals("secret", settings().getString("password", ""));
		menu = preparedMenu();
		assertTrue(menu.findItem(R.id.menuSignOut).isVisible());
		assertFalse(menu.findItem(R.id.menuSignIn).isVisible() || menu.findItem(R.id.menuRegister).isVisible());
		assertTrue(menu.findItem(R.id.menuExit).isVisible());
	}

	@Test
	public void outsideSitesOpenOutsideTelDialsShopLinksLoadInPlace() {
		open();

		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/shop"));
		Intent outside = nextStarted();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://www.facebook.com/shop"), outside.getData());

		// ACTION_DIAL opens the dialer with the number filled in; it places no call.
		client.shouldOverrideUrlLoading(webView, "tel:4441234");
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:4441234"), dial.getData());

		client.shouldOverrideUrlLoading(webView, Util.getBaseUrl() + "ProductsCat.jsp");
		assertEquals(Util.getBaseUrl() + "ProductsCat.jsp", shadowOf(webView).getLastLoadedUrl());
		assertNull(nextStarted());
	}

	@Test
	public void loadErrorShowsConnectionLost() {
		open();
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", Util.getBaseUrl());

		// Unlike MainActivity's English text, this screen's message is in Turkish, both in the
		// toast and in the page loaded in place of the failed one.
		assertEquals("Kayıp bağlantısı.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("Kayıp bağlantısı."));
		// A failed load also stops the wheel, so it does not stay over the error page.
		assertEquals(View.INVISIBLE, wheel().getVisibility());
	}

	@Test
	public void backStepsThroughHistoryThenAsksBeforeExit() {
		open();
		shadowOf(webView).pushEntryToHistory(Util.getBaseUrl());
		shadowOf(webView).pushEntryToHistory(Util.getBaseUrl() + "ProductsCat.jsp");

		// With two entries the first press steps back a page instead of starting the exit steps.
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// With no history left the second press only warns; no dialog is shown yet.
		activity.onBackPressed();
		assertEquals("Lütfen çıkış yapmak için çift tıklayınız", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effect runs on the main looper, so the looper is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuSignsInRegistersSignsOutAndExits() {
		open("uid=7", "pass=\"secret\"");
		// Keeps a sign-in first so that signing out has something to clear.
		client.onLoadResource(webView, Util.getBaseUrl());

		// Signing out is expected to clear the stored uid and every cookie and to reload the base
		// URL, while the activity stays open.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSignOut));
		assertEquals("", settings().getString("uid", ""));
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals(Util.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		client.shouldOverrideUrlLoading(webView, Util.getBaseUrl() + "ProductsCat.jsp");
		assertFalse("the opening cookies came back", CookieManager.getInstance().hasCookies());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSignIn));
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuRegister));
		assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Finishing is checked only after both items, so either one may be the one that finishes.
		assertTrue(activity.isFinishing());

		// A fresh activity, since the previous one is already finishing, shows that exit alone
		// finishes it.
		open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuExit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageBridgeHidesProgressLogsOutAlertsAndRegisters() {
		open("uid=7", "pass=\"secret\"");
		client.onLoadResource(webView, Util.getBaseUrl());
		URLActivity.JavaScriptInterface bridge =
				(URLActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");

		bridge.hideProgress();
		bridge.doLogout();
		bridge.showAlert("Ürün sepete eklendi.");
		bridge.register();
		// Idling lets work the bridge methods posted to the main thread run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.INVISIBLE, wheel().getVisibility());
		assertEquals("", settings().getString("password", ""));
		client.shouldOverrideUrlLoading(webView, Util.getBaseUrl() + "ProductsCat.jsp");
		assertFalse("the opening cookies came back", CookieManager.getInstance().hasCookies());
		assertEquals("Ürün sepete eklendi.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A page's script reaches only the methods that carry the bridge annotation.
		for (Method method : URLActivity.JavaScriptInterface.class.getDeclaredMethods()) {
			assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
		}
	}
}

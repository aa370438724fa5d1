/*
 * Opens MainActivity with two cookie strings in its cookies extra and checks its behaviour through
 * the WebView's shadow and client: what it loads, which cookies it sets and how it sizes the logo.
 * It also checks how the loading dialog, links, error page, back key and categories button behave.
 * open runs before each test, so each starts from a fresh activity already loading the base URL.
 */
package com.dortator.apps.android.myragold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A page under the base URL, so the client is expected to keep it in the WebView.
	 */
	private static final String LINK = Util.getBaseUrl() + "ProductsCat.jsp";

	private MainActivity activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putStringArrayListExtra("cookies", new ArrayList<>(Arrays.asList("uid=5", "pass=\"gold\"")));
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		// Client callbacks are called by hand, since no page really loads under Robolectric.
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void opensBasePageWithCookiesScaledLogoAndLoadingDialog() {
		assertEquals(Util.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie(Util.getBaseUrl());
		assertTrue(cookies, cookies.contains("uid=5") && cookies.contains("pass=\"gold\""));

		ImageView logo = (ImageView) activity.findViewById(R.id.myraMainLogo);
		Bitmap scaled = ((BitmapDrawable) logo.getDrawable()).getBitmap();
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// The bitmap is the display width less 20 on each side, with its height in the 96:360
		// ratio within 1. For example, a 320-pixel display gives 280 wide and round(96 × 280 /
		// 360) = 75 high.
		assertEquals(screenWidth - 2 * 20, scaled.getWidth());
		assertEquals(Math.round(96f * scaled.getWidth() / 360), scaled.getHeight(), 1);

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(webView, Util.getBaseUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void linkStaysInTheWebViewAndShowsTheDialogAgain() {
		// Hides the first dialog, so isShowing below proves the link showed it again.
		client.onPageFinished(webView, Util.getBaseUrl());

		assertTrue(client.shouldOverrideUrlLoading(webView, LINK));
		assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A page off the shop's site opens outside the app, away from the page bridge.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://outside.example/"));
		assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://outside.example/", outside.getDataString());
	}

	@Test
	public void loadErrorShowsConnectionLost() {
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host", Util.getBaseUrl());

		assertEquals("Connection lost.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("Connection lost."));
	}

	@Test
	public void backKeyStepsBackInTheWebHistory() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(webView).pushEntryToHistory(Util.getBaseUrl());
		// The link goes through the client as a tap would before its page is pushed to the
		// history.
		client.shouldOverrideUrlLoading(webView, LINK);
		shadowOf(webView).pushEntryToHistory(LINK);

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// At the root the press is consumed without leaving.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void categoriesButtonRunsThePageScript() {
		activity.findViewById(R.id.imageButton1).performClick();

		// The button asks the page's own script to change page through a javascript: URL rather
		// than loading ProductsCat.jsp.
		assertEquals("javascript:$.mobile.changePage('ProductsCat.jsp')", shadowOf(webView).getLastLoadedUrl());
	}
}

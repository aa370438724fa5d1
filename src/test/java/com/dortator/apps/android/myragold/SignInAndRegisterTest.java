/*
 * Runs the sign-in and register screens end to end against the shop server, which @Before starts
 * for each test. Helpers fill a newly set-up activity by view id and click its button, and
 * awaitStarted waits for the background request to start the next screen. The tests follow a
 * member into URLActivity both ways and compare the cookies handed over. They also check that
 * refusals and empty fields keep the user on the form.
 */
package com.dortator.apps.android.myragold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SignInAndRegisterTest {

	@Before
	public void startShop() throws Exception {
		ShopServer.start();
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static CharSequence error(Activity activity, int field) {
		return ((TextView) activity.findViewById(field)).getError();
	}

	private static Intent awaitStarted(Activity activity) throws InterruptedException {
		// peek leaves the intent queued so the next line can take it.
		Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static SignInActivity signIn(String email, String password) {
		SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
		type(activity, R.id.email, email);
		type(activity, R.id.password1, password);
		activity.findViewById(R.id.singin).performClick();
		return activity;
	}

	private static RegisterActivity register(String name, String email, String password) {
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		type(activity, R.id.txtFName, name);
		type(activity, R.id.txtLName, "Kaya");
		type(activity, R.id.txtEmail, email);
		type(activity, R.id.txtPassword, password);
		type(activity, R.id.txtMobile, "5321234567");
		// With the male button not checked, RegisterActivity sends gender K.
		activity.findViewById(R.id.radioFemale).performClick();
		type(activity, R.id.txtBirthDateDay, "12");
		type(activity, R.id.txtBirthDateMonth, "5");
		type(activity, R.id.txtBirthDateYear, "1990");
		activity.findViewById(R.id.btnRegister).performClick();
		return activity;
	}

	@Test
	public void signInOpensTheStoreWhichKeepsTheSignIn() throws Exception {
		SignInActivity forgot = Robolectric.setupActivity(SignInActivity.class);
		// No server is involved here: forgotPassword starts ResetPasswordActivity at once.
		forgot.findViewById(R.id.resetPass).performClick();
		assertEquals(ResetPasswordActivity.class.getName(),
				shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());

		SignInActivity activity = signIn("ayse@shop.example", "gold123");
		Intent store = awaitStarted(activity);
		assertEquals(URLActivity.class.getName(), store.getComponent().getClassName());
		// Sets make the check independent of cookie order.
		assertEquals(new HashSet<>(Arrays.asList("uid=1", "pass=\"gold123\"")),
				new HashSet<>(store.getStringArrayListExtra("cookies")));
		// The test expects openSignedIn to finish the screen it was called from.
		assertTrue(activity.isFinishing());

		URLActivity opened = Robolectric.buildActivity(URLActivity.class, store).setup().get();
		WebView webView = (WebView) opened.findViewById(R.id.webView);
		// The test expects a resource load on the base URL to make URLActivity keep the password
		// from the cookies.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, Util.getBaseUrl());
		assertEquals("gold123", opened.getSharedPreferences(Util.PREFS_NAME, 0).getString("password", ""));
	}

	@Test
	public void registeredMemberEntersTheStoreAndCanSignIn() throws Exception {
		RegisterActivity activity = register("Zeynep", "zeynep@shop.example", "yeni789");
		Intent store = awaitStarted(activity);
		assertEquals(URLActivity.class.getName(), store.getComponent().getClassName());
		assertTrue(store.getStringArrayListExtra("cookies").contains("pass=\"yeni789\""));
		assertTrue(activity.isFinishing());

		Intent signedIn = awaitStarted(signIn("zeynep@shop.example", "yeni789"));
		// List equality is ordered, so the register reply and the later sign-in must hand over the
		// same cookies in the same order.
		assertEquals(store.getStringArrayListExtra("cookies"), signedIn.getStringArrayListExtra("cookies"));
	}

	@Test
	public void refusalsAreShownOnTheFormAndEmptyFieldsPostNothing() throws Exception {
		SignInActivity wrong = signIn("ayse@shop.example", "yanlis");
		Await.until(() -> error(wrong, R.id.password1) != null);
		assertEquals(wrong.getString(R.string.error_incorrect_password), error(wrong, R.id.password1).toString());
		// The form shows only its local message, so the server's own text is read by posting the
		// same refused login directly, with @ encoded as %40.
		assertEquals("E-posta veya şifre hatalı.",
				Util.executeHttpRequest("Login", "email=ayse%40shop.example&pass=yanlis", null));

		// Empty fields are marked inside the click itself, so nothing needs awaiting.
		SignInActivity noEmail = signIn("", "gold123");
		assertEquals(noEmail.getString(R.string.error_field_required), error(noEmail, R.id.email).toString());
		SignInActivity noPassword = signIn("ayse@shop.example", "");
		assertEquals(noPassword.getString(R.string.error_field_pass_required), error(noPassword, R.id.password1).toString());

		RegisterActivity taken = register("Ayşe", "ayse@shop.example", "baska");
		Await.until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Bu E-posta adresi zaten kullanılıyor.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(taken).getNextStartedActivity());

		RegisterActivity noName = register("", "ali@shop.example", "sifre");
		assertEquals(noName.getString(R.string.error_field_required), error(noName, R.id.txtFName).toString());
		// The pause gives any request that had been started time to answer, so the null checks
		// below mean nothing was posted.
		Thread.sleep(200);
		assertNull(shadowOf(noName).getNextStartedActivity());
		assertNull(shadowOf(noEmail).getNextStartedActivity());
	}
}

/*
 * Runs ResetPasswordActivity against the shop server with an address it knows and one it does not,
 * and checks the toast each answer produces.
 */
package com.dortator.apps.android.myragold;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

	@Test
	public void knownEmailGetsTheReminderUnknownIsToldSo() throws Exception {
		ShopServer.start();
		ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);
		EditText email = (EditText) activity.findViewById(R.id.txtEmailReset);

		email.setText("ayse@shop.example");
		((ViewGroup) email.getParent()).getChildAt(1).performClick();
		Await.until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Şifreniz E-Posta adresinize gönderildi.", ShadowToast.getTextOfLatestToast());

		email.setText("kimse@shop.example");
		((ViewGroup) email.getParent()).getChildAt(1).performClick();
		// The toast count keeps growing, so the second answer is awaited at 2.
		Await.until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Bu E-posta adresini kullanan herhangi bir kullanıcı bulunamadı.", ShadowToast.getTextOfLatestToast());
	}
}

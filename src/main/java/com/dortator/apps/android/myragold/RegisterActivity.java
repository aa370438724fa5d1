/*
 * Collects a sign-up form, requires name, e-mail and password, and posts all fields to the
 * server's Register servlet on a background thread. register is the click handler and relies on
 * the views onCreate looked up. RegisterTask turns alternating name and value arguments into a
 * query string. Its onPostExecute, back on the main thread, opens the store through URLActivity on
 * ok or toasts the server's reply.
 */
package com.dortator.apps.android.myragold;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.net.URLEncoder;

public class RegisterActivity extends Activity {

	private EditText mFNameView, mLNameView, mEmailView, mPasswordView, mMobileView;
	private EditText mDayView, mMonthView, mYearView;
	private RadioButton mMaleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mFNameView = (EditText) findViewById(R.id.txtFName);
		mLNameView = (EditText) findViewById(R.id.txtLName);
		mEmailView = (EditText) findViewById(R.id.txtEmail);
		mPasswordView = (EditText) findViewById(R.id.txtPassword);
		mMobileView = (EditText) findViewById(R.id.txtMobile);
		mMaleView = (RadioButton) findViewById(R.id.radioMale);
		mDayView = (EditText) findViewById(R.id.txtBirthDateDay);
		mMonthView = (EditText) findViewById(R.id.txtBirthDateMonth);
		mYearView = (EditText) findViewById(R.id.txtBirthDateYear);
	}

	/**
	 * Each call that passes the checks starts its own RegisterTask, so two presses post twice.
	 */
	public void register(View v)
	{
		// The name, e-mail and password are required: the first empty one is marked and nothing is posted.
		for (EditText required : new EditText[] { mFNameView, mEmailView, mPasswordView }) {
			if (text(required).equals("")) {
				required.setError(getString(R.string.error_field_required));
				required.requestFocus();
				return;
			}
		}

		// Arguments alternate name and value, which doInBackground steps through two at a time.
		// The gender is E only when the male button is checked, so making no choice at all also
		// sends K.
		new RegisterTask().execute("name", text(mFNameView), "surname", text(mLNameView),
				"email", text(mEmailView), "pass", text(mPasswordView), "mobile", text(mMobileView),
				"gender", mMaleView.isChecked() ? "E" : "K",
				"day", text(mDayView), "month", text(mMonthView), "year", text(mYearView));
	}

	private static String text(EditText field) {
		return field.getText().toString();
	}

	private class RegisterTask extends AsyncTask<String, Void, ResponseEntity> {

		@Override
		protected ResponseEntity doInBackground(String... params) {
			ResponseEntity res = null;

			try {
				// doRegHttpPost posts no body: the fields go in the servlet's query string.
				StringBuilder servlet = new StringBuilder("Register");
				// Values are UTF-8 form-encoded but names are not: name a b with an empty surname
				// gives Register?name=a+b&surname=.
				for (int i = 0; i < params.length; i += 2) {
					servlet.append(i == 0 ? '?' : '&').append(params[i]).append('=')
							.append(URLEncoder.encode(params[i + 1], "UTF-8"));
				}
				res = Util.doRegHttpPost(servlet.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(ResponseEntity res) {
			// A null result means the request threw, so no message is shown.
			if (res == null) {
				return;
			}

			// "ok" opens the store with the new member's cookies; any other answer is the server's reason.
			if (res.getResponseBody().equals("ok")) {
				URLActivity.openSignedIn(RegisterActivity.this, res);
			} else {
				Toast.makeText(getApplicationContext(), res.getResponseBody(), Toast.LENGTH_LONG).show();
			}
		}
	}
}

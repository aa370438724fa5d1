/*
 * Sign-in screen: signIn requires both fields, then LoginTask posts the e-mail and password
 * through Util.doLoginPost off the main thread. Its onPostExecute opens the store with the session
 * cookies on ok, or marks the password field as refused. forgotPassword just opens
 * ResetPasswordActivity.
 */
package com.dortator.apps.android.myragold;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SignInActivity extends Activity {

	private EditText mEmailView;
	private EditText mPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password1);
	}

	/**
	 * The e-mail is checked first, so with both fields empty only the e-mail is marked.
	 */
	public void signIn(View v)
	{
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();

		// An empty field is marked and nothing is posted.
		if (email.equals("")) {
			mEmailView.setError(getString(R.string.error_field_required));
			mEmailView.requestFocus();
		} else if (password.equals("")) {
			mPasswordView.setError(getString(R.string.error_field_pass_required));
			mPasswordView.requestFocus();
		} else {
			new LoginTask().execute(email, password);
		}
	}

	public void forgotPassword(View v)
	{
		startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
	}

	private class LoginTask extends AsyncTask<String, Void, ResponseEntity> {

		@Override
		protected ResponseEntity doInBackground(String... params) {
			// params is exactly the e-mail then the password, in the order signIn passes them.
			return Util.doLoginPost("Login", params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ResponseEntity res) {
			// A null result means the request threw, so no message is shown.
			if (res == null) {
				return;
			}

			// "ok" opens the store with the session's cookies; any other answer is a refused sign-in.
			if (res.getResponseBody().equals("ok")) {
				URLActivity.openSignedIn(SignInActivity.this, res);
			} else {
				// The server's own text is not shown; every refusal gets the same local message.
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
		}
	}
}

/*
 * Sends the e-mail address the user typed to the server's password-reminder address and shows a
 * toast for the answer. resetPassword starts a background task that posts the address, and its
 * result reaches onPostExecute on the UI thread.
 */
package com.dortator.apps.android.myragold;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResetPasswordActivity extends Activity {

	private EditText mEmailView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		mEmailView = (EditText) findViewById(R.id.txtEmailReset);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reset_password, menu);
		return true;
	}
	
	public void resetPassword(View v)
	{
		new ResetPasswordTask().execute();
	}
	
	private class ResetPasswordTask extends
			AsyncTask<String, Void, ResponseEntity> {
		
		protected void onPostExecute(ResponseEntity res) {

			// A null result means the post failed in doInBackground, and no message is shown then;
			// any body other than "ok" or "yok" is also ignored.
			if (res == null) {
				return;
			}

			if (res.getResponseBody().equals("ok")) {
				Toast.makeText(getApplicationContext(),
						"Şifreniz E-Posta adresinize gönderildi." , Toast.LENGTH_LONG)
						.show();
			}else if(res.getResponseBody().equals("yok"))
			{
				Toast.makeText(getApplicationContext(),
						"Bu E-posta adresini kullanan herhangi bir kullanıcı bulunamadı." , Toast.LENGTH_LONG)
						.show();
			}
		}

		protected void onPreExecute() {

		}

		@Override
		protected ResponseEntity doInBackground(String... params) {
			ResponseEntity res = null;

			try {
				Map<String, String> entity = new LinkedHashMap<String, String>();
				// The form carries one field, email, read from the text box when the task runs.
				entity.put("email", mEmailView.getText().toString());

				res = Util.doPost("http://www.shop.example/inc/islemler/islem_sifremihatirlat.asp", entity);
				Util.logger(res.getResponseBody());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return res;
		}

	}
	
}

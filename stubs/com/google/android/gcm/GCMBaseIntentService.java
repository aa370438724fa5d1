/*
 * Stand-in for the push client library's GCMBaseIntentService, which no registry serves. An
 * IntentService that hands each intent it is started with to the members GCMIntentService
 * overrides, as the push service would deliver it; it registers with no push server.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onError(Context context, String errorId);

	/** Returns whether the push service may try again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(this, intent);
			}
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// The return value is ignored here, unlike the push client library, which
				// schedules a retry with backoff when onRecoverableError returns true.
				onRecoverableError(this, error);
			} else if (error != null) {
				onError(this, error);
			}
		}
	}
}

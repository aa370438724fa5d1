/*
 * Turns incoming push messages into status-bar notifications that open URLActivity when tapped.
 * onMessage and onDeletedMessages both pass a title and text to generateNotification, which, when
 * given an image URL, downloads the picture and loads the app icon from assets before building and
 * posting the notification.
 */
package com.dortator.apps.android.myragold;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			String title = intent.getExtras().getString("title");
			String message = intent.getExtras().getString("message");
			String imageUrl = intent.getExtras().getString("image");
			
			// An empty image string counts as no image, so both null and "" take the plain
			// notification path.
			if(imageUrl != null && !imageUrl.equals("")){
				generateNotification(context, title, message , imageUrl);
			}else{
				generateNotification(context, title, message , null);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

		// The title is the app name and the text carries the count, so a total of 3 gives "message
		// deleted", a tab, then 3.
		generateNotification(context,
				context.getString(R.string.app_name), "message deleted"	+ "\t" + total, null);
	}

	@Override
	public void onError(Context context, String errorId) {

	}

	@Override
	protected boolean onRecoverableError(final Context context, final String errorId) {
		// The toast goes to the main thread: this service's own thread stops once the intent is handled.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Error recoverable" + "\t" + errorId,
						Toast.LENGTH_LONG).show();
			}
		});
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Builds a notification and posts it under id 0, so each new one replaces the one before. Any
	 * exception while building is swallowed and nothing is shown.
	 */
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void generateNotification(Context context, String title,
			String message, String imageUrl) {
		try {
			int icon = R.drawable.icon_notify;
			long when = System.currentTimeMillis();
			
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification notification;
			if(imageUrl != null)
			{
				Bitmap picture = null, appIcon = null;
				 // If the download fails, the error is logged and picture stays null; a notification is
				 // still posted.
				 try {
				      URL aURL = new URL(imageUrl);
				      URLConnection conn = aURL.openConnection();
				      conn.connect();
				      InputStream is = conn.getInputStream();
				      BufferedInputStream bis = new BufferedInputStream(is);
				      // This runs on the service's worker thread, so the blocking download does
				      // not hold up the UI; decodeStream returns null for data it cannot decode.
				      picture = BitmapFactory.decodeStream(bis);
				      bis.close();
				      is.close();
				    } catch (Exception e) {
				      e.printStackTrace();
				    }
				 
				 try {
				      AssetManager assetManager = context.getAssets();
				      // The large icon comes from an asset rather than a drawable resource; if it
				      // fails to load, appIcon stays null.
				      InputStream is = assetManager.open("icon_app.png");
				      BufferedInputStream bis = new BufferedInputStream(is);
				      appIcon = BitmapFactory.decodeStream(bis);
				      bis.close();
				      is.close();
				    } catch (Exception e) {
				      e.printStackTrace();
				    }
				 
		
				 // Only API 16 and up get the big-picture style; older devices fall back to the
				 // plain constructor and the picture is dropped.
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					   notification  = new Notification.Builder(context)
						.setContentTitle(title)
						.setContentText(message)
						.setSmallIcon(icon)
						.setLargeIcon(appIcon).setStyle(new Notification.BigPictureStyle()
								   .bigPicture(picture))
         				.build();
				} else{
					notification = new Notification(icon, message, when);
				}
			}else{
				notification = new Notification(icon, message, when);
			}

			// CLEAR_TOP with SINGLE_TOP lets a tap reuse a URLActivity already at the top of the
			// task instead of stacking a new one.
			Intent notificationIntent = new Intent(context, URLActivity.class);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(context, title, message, intent);

			// Auto-cancel clears the notification when tapped; the defaults add the system sound
			// and vibration.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			notificationManager.notify(0, notification);
		} catch (Exception ex) {

		}
	}

}

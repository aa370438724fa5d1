/*
 * Drives GCMIntentService by starting it with intents shaped as the push client delivers them,
 * then waits for the one notification or toast each produces. The base class sends RECEIVE intents
 * to onMessage or onDeletedMessages and REGISTRATION errors to the error handlers.
 * awaitNotification polls through Await because the result appears only after the service's work
 * runs.
 */
package com.dortator.apps.android.myragold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private void push(Intent intent) {
		// startCommand with flags 0 and start id 1 hands the intent to onStartCommand, which for
		// an IntentService queues it for onHandleIntent.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private Notification awaitNotification() throws InterruptedException {
		// Waits for exactly one notification; a second one would keep the loop going until it
		// times out.
		Await.until(() -> notifications.size() == 1);
		return notifications.getAllNotifications().get(0);
	}

	private static String text(Notification notification, String key) {
		return notification.extras.getCharSequence(key).toString();
	}

	@Test
	public void messageIsNotifiedAndOpensTheStore() throws Exception {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Kampanya")
				.putExtra("message", "Bugün %20 indirim"));

		Notification notification = awaitNotification();
		assertEquals("Kampanya", text(notification, Notification.EXTRA_TITLE));
		assertEquals("Bugün %20 indirim", text(notification, Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(URLActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void pushedImageIsDownloadedAndShownBigWithTheAppIcon() throws Exception {
		byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/logo2x.png"));
		// Port 0 on loopback lets the system pick a free port, which getAddress reads back for the
		// image URL.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/promo.png", exchange -> {
			// A positive length sends a fixed Content-Length covering the whole picture.
			exchange.sendResponseHeaders(200, picture.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(picture);
			}
		});
		images.start();
		try {
			push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Yeni sezon")
					.putExtra("message", "Yeni ürünler").putExtra("image",
							"http://localhost:" + images.getAddress().getPort() + "/promo.png"));

			Notification notification = awaitNotification();
			Bitmap big = (Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE);
			assertEquals(360, big.getWidth());
			// The large icon is loaded back as a drawable and checked by the colour of its centre
			// pixel.
			Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
			assertEquals(Color.rgb(139, 26, 26), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
			assertEquals("Yeni sezon", text(notification, Notification.EXTRA_TITLE));
		} finally {
			// stop(0) shuts the server down at once, even when an assertion above failed.
			images.stop(0);
		}
	}

	@Test
	public void deletedMessagesAreCountedUnderTheAppName() throws Exception {
		// A message_type of deleted_messages routes the intent to onDeletedMessages with
		// total_deleted parsed as an int, so it must be a number.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "4"));

		Notification notification = awaitNotification();
		assertEquals(app.getString(R.string.app_name), text(notification, Notification.EXTRA_TITLE));
		assertEquals("message deleted\t4", text(notification, Notification.EXTRA_TEXT));
	}

	@Test
	public void recoverableErrorShowsItsToast() throws Exception {
		// SERVICE_NOT_AVAILABLE is the only error the base class treats as recoverable; any other
		// error goes to onError.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));

		Await.until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Error recoverable\tSERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Starts the shop server, finds the app's launcher activity through the package manager instead of
 * naming a class, and runs it through the Robolectric lifecycle. The activity's content view tree
 * is then printed depth-first, one indented line per view. Last comes the title and message of any
 * alert dialog still showing.
 */
package com.dortator.apps.android.myragold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

/**
 * The start (see README): the stand-in shop server comes up, MainActivity is launched under
 * Robolectric as the launcher would launch it, and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShopServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
		// and the next line would then throw.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, postCreate, resume and visible, so the printed screen is the
		// one a user first sees.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		System.out.println("\n" + activity.getClass().getSimpleName() + " opened by " + launch.getAction());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  over it, a dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}

	private static void print(View view, String indent) {
		// Views without an id report View.NO_ID, which is -1, so only positive ids are looked up
		// as resource names.
		String line = indent + view.getClass().getSimpleName()
				+ (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "");
		if (view instanceof TextView) {
			line += ": \"" + ((TextView) view).getText() + "\"";
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			line += ": image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
					+ ((ImageView) view).getDrawable().getIntrinsicHeight() + " px";
		} else if (view instanceof WebView) {
			line += ": " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		System.out.println(line);
		// A WebView is printed with its last loaded URL, and its children are skipped.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

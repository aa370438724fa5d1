/*
 * Polls a condition every 20 ms for at most 10 seconds and fails with timed out after that; a
 * condition already true returns at once. Each pass idles the main looper so posted callbacks such
 * as onPostExecute can run.
 */
package com.dortator.apps.android.myragold;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on the app's background threads, running the main looper meanwhile. */
final class Await {

	static void until(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

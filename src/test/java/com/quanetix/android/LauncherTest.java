/*
 * Checks under Robolectric that the first launch of the main activity, with nothing set up, goes
 * on to the sync screen.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void freshInstallOpensTheSyncScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the queued main-looper tasks, so a start that was posted is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
	}
}

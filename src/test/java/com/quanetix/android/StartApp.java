package com.quanetix.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the app on the server stand-in, from its launcher as a first-run user: sign in with the
 * sample key, download, then home. Prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void start() throws Exception {
		MainActivity home = app.firstRun();
		System.out.println("=== The home screen shows:\n" + AppDriver.screenText(home));
		File png = new File("target/start.png");
		AppDriver.screenshot(home, png);
		System.out.println("=== Screenshot: " + png.getAbsolutePath());
	}
}

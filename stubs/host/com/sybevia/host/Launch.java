package com.sybevia.host;

import java.io.File;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.sybevia.server.BackendServer;

/*
 * The start: runs the backend replacement, then the app on the Robolectric phone from the manifest's launcher
 * activity; lets it settle, prints the screen it shows and saves a PNG of it as target/screen.png.
 * Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Phone phone = new Phone();
		phone.launch();
		Activity shown = phone.settle(4000);
		File png = phone.screenshot(new File("target/screen.png"));
		System.out.println("SybeVia shows " + shown.getClass().getSimpleName() + ", screen saved as " + png.getPath());
	}
}

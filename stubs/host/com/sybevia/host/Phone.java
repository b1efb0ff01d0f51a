package com.sybevia.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/*
 * Stand-in for the phone that hosts the app: starts the activities the app asks for (explicit, or resolved
 * through the manifest's intent filters), keeps them as a back stack, lets the main looper and the app's
 * background work run, and draws the screen into a PNG. Intents no app component answers (browser, camera,
 * gallery, home) are left for whoever drives the phone.
 */
public class Phone {

	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/* Starts the app as the launcher does, and follows the screens it opens. */
	public Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(launcher);
	}

	public Activity start(Intent intent) {
		open(intent);
		return follow();
	}

	/* The activity in front. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/* Runs the main looper and the app's background work until the condition holds (10 s at most). */
	public boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				follow();
				if (condition.call()) return true;
				if (System.currentTimeMillis() > end) return false;
				pass(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/* Runs the main looper for the given time, following the screens the app opens. */
	public Activity settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			follow();
			pass(20);
		}
		return follow();
	}

	/* Lets the given time pass, for the app's background work and on the phone's clock (delayed posts, animations). */
	private void pass(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignore) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/* Runs the app's services started since the last call, opens every activity started since then and drops the finished ones. */
	public Activity follow() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			run(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			open(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing() || controller.get().isDestroyed()) {
				stack.remove(i);
				if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
				if (i == stack.size() && i > 0) stack.get(i - 1).restart().start().resume().visible();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	public Activity back() {
		top().onBackPressed();
		return follow();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null || !RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName)) return;
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			if (!stack.isEmpty() && !top().isDestroyed()) stack.get(stack.size() - 1).pause().stop();
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = stack.size() - 1; i >= 0; i--) {
					if (stack.get(i).get().getClass() == type) {
						while (stack.size() > i) stack.remove(stack.size() - 1).destroy();
						break;
					}
				}
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			// As on a phone, an activity that finishes in onCreate is destroyed without being started or resumed.
			if (controller.get().isFinishing()) controller.destroy();
			else controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			stack.add(controller);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/* Runs a started IntentService of the app as the phone does: created, handed the intent, destroyed when done. */
	@SuppressWarnings("unchecked")
	private void run(Intent intent) {
		if (intent.getComponent() == null || !RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) return;
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/* Draws the screen in front into a PNG file. */
	public File screenshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}

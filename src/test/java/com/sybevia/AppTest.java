package com.sybevia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.sybevia.host.Phone;
import com.sybevia.host.PhoneRunner;
import com.sybevia.server.BackendServer;

/*
 * Base of the tests: the backend replacement runs on 127.0.0.1 and starts empty; state is made through
 * its endpoints, as other users' phones would make it; the app runs on the Robolectric phone.
 */
@RunWith(PhoneRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {

	protected final Phone phone = new Phone();

	@Before
	public void emptyBackend() {
		BackendServer.start().reset();
		// each test starts the app's process anew: what the app keeps in static fields starts as on a fresh start
		SplashActivity.isGooglePlayServicesAvailable = null;
		SherlockActivityCustom.pgBar = false;
		MainMenuFragments.pgBar = false;
	}

	/* POSTs a form to an endpoint under /APIS/android/ and returns the reply. */
	protected static String post(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://photoshare.example/APIS/android/" + endpoint).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return read(c.getInputStream());
	}

	protected static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	protected static void register(String username, String password) throws Exception {
		post("register/register.php", "username", username, "email", username + "@mail.example", "password", password);
	}

	protected static void follow(String follower, String followed) throws Exception {
		post("profilefollow.php", "fusername", follower, "following", "notfollowing", "username", followed, "funame", followed);
	}

	/* Posts a new photo of the given colour as the user would from the app; returns its id. */
	protected static String upload(String username, String description, String tags, int color) throws Exception {
		String boundary = "----photo" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "username", username }, { "description", description }, { "tags", tags } };
		for (String[] field : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
					+ field[1] + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"p.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://photoshare.example/APIS/android/upload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		body.writeTo(out);
		out.close();
		return new JSONObject(read(c.getInputStream())).getJSONArray("print").getJSONObject(0).getString("imageId");
	}

	protected static String upload(String username, String description, String tags) throws Exception {
		return upload(username, description, tags, Color.rgb(200, 120, 40));
	}

	/* Keeps a login as LoginActivity keeps it after login.php accepted it. */
	protected static void saveLogin(String username, String password) throws Exception {
		JSONObject login = new JSONObject(post("login/login.php", "username", username, "password", password).trim());
		RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit()
				.putString("username", username)
				.putString("userid", login.getString("user_id"))
				.putString("profileimage", "http://photoshare.example/" + login.getString("profile_image"))
				.putString("loggedin", "true").commit();
	}

	/* A registered, signed-in user starts the app from its launcher and reaches the main screen. */
	protected MainActivity startSignedIn(String username) throws Exception {
		register(username, "secret1");
		saveLogin(username, "secret1");
		phone.launch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return phone.top() instanceof MainActivity;
			}
		});
		return (MainActivity) phone.top();
	}

	protected void waitFor(Callable<Boolean> condition) {
		if (!phone.waitFor(condition)) throw new AssertionError("timed out; the phone shows " + phone.top());
	}

	/* Waits until a view of the screen in front shows the text. */
	protected void waitForText(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(phone.top().getWindow().getDecorView(), text) != null;
			}
		});
	}

	/* The shown TextView (or Button) whose text contains the given text, or null. */
	protected static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	protected <T extends Activity> T waitForScreen(final Class<T> type) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(phone.top());
			}
		});
		return type.cast(phone.top());
	}
}

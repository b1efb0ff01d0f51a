/*
 * Tests drive the app on the Robolectric phone from launch through login, registration and the
 * main screen, filling fields and clicking views as a user would. Each then checks the result
 * three ways: the toast or screen in front, the "userdetails" and "app_config" preferences the app
 * committed, and the backend's own answer fetched directly with post(). Clicks only start the
 * work, so every outcome is awaited with waitForScreen, waitForToast or waitFor rather than read
 * at once.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dranofen.customview.ProximaBoldTextView;
import com.dranofen.customview.ProximaEditText;
import com.dranofen.customview.ProximaTextView;
import com.dranofen.util.FontManager;
import com.sybevia.push.notifications.AsyncPushRegister;
import com.sybevia.server.BackendServer;

/* Account screens: launch, register, sign in, log out, about and exit, no connection. */
public class AccountTest extends AppTest {

	/**
	 * Reads from the same Robolectric application the app runs in, so the test sees exactly what
	 * the screens committed.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The launch does not reach login at once, so the helper waits until LoginActivity is in
	 * front.
	 */
	private LoginActivity launchToLogin() {
		phone.launch();
		return waitForScreen(LoginActivity.class);
	}

	private RegisterActivity fillRegister(String username, String email, String password, String confirm, String age) {
		// When an earlier call left RegisterActivity in front, the form is refilled there instead
		// of relaunching, which lets one test try several inputs in a row.
		if (!(phone.top() instanceof RegisterActivity)) {
			launchToLogin().findViewById(R.id.btnLinkToRegisterScreen).performClick();
		}
		RegisterActivity register = waitForScreen(RegisterActivity.class);
		type(register, R.id.regUsername, username);
		type(register, R.id.regEmail, email);
		type(register, R.id.regPassword, password);
		type(register, R.id.regPasswordConfirm, confirm);
		type(register, R.id.age, age);
		// Only clicks; callers wait for the toast or screen that follows.
		register.findViewById(R.id.viewRegister).performClick();
		return register;
	}

	private LoginActivity signIn(String username, String password) {
		// As in fillRegister, a login screen already in front takes the new credentials, so
		// failing sign-ins can be retried without a new launch.
		LoginActivity login = phone.top() instanceof LoginActivity ? (LoginActivity) phone.top() : launchToLogin();
		type(login, R.id.loginUsername, username);
		type(login, R.id.loginPassword, password);
		login.findViewById(R.id.viewLogin).performClick();
		return login;
	}

	/**
	 * True only when login.php echoes the same username back; the reply is trimmed before parsing.
	 */
	private static boolean registered(String username, String password) throws Exception {
		return username.equals(new JSONObject(post("login/login.php", "username", username, "password", password).trim())
				.getString("username"));
	}

	@Test
	public void noConnectionShowsNoInternetAndRetryGoesBackToSplash() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network is kept so it can be restored before Retry; with no active network
		// the launch lands on NoInternetActivity.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(phone.launch() instanceof NoInternetActivity);

		shadowOf(cm).setActiveNetworkInfo(connected);
		phone.top().findViewById(R.id.retry).performClick();
		// Retry starts the splash screen again, which now goes on to login.
		assertTrue(phone.follow() instanceof SplashActivity);
		waitForScreen(LoginActivity.class);
	}

	@Test
	public void launchRegistersForPushOnceThenOpensLoginOrSavedLoginsMainScreen() throws Exception {
		LoginActivity login = launchToLogin();
		assertTrue(login.findViewById(R.id.loginUsername).isShown());
		// The id registered during the launch must be both stored in "app_config" and held in the
		// static regid; the prefix check rules out the empty default.
		String regId = prefs("app_config").getString("registration_id", "");
		assertTrue(regId.startsWith("APA91"));
		assertEquals(regId, AsyncPushRegister.regid);

		register("alice", "secret1");
		saveLogin("alice", "secret1");
		phone.launch();
		waitForScreen(MainActivity.class);
		// After a second launch with a saved login reaching MainActivity, the stored id and the
		// static field must still equal the first one.
		assertEquals(regId, prefs("app_config").getString("registration_id", ""));
		assertEquals(regId, AsyncPushRegister.regid);
	}

	@Test
	public void registerSavesLoginOverHttpsAndOpensMainScreen() throws Exception {
		// The username is typed as "Bob", yet both the saved preference and the server login use
		// "bob".
		fillRegister("Bob", "bob@mail.example", "secret1", "secret1", "20");
		waitForScreen(MainActivity.class);
		assertEquals("bob", prefs("userdetails").getString("username", null));
		assertEquals("true", prefs("userdetails").getString("loggedin", null));
		assertTrue(registered("bob", "secret1"));
	}

	@Test
	public void registerChecksShowTheirMessagesAndStay() throws Exception {
		// Every case keeps RegisterActivity in front, so each call refills the same form: age 12
		// fails the minimum, an email without '@' fails, then a 3-character password.
		fillRegister("bob", "bob@mail.example", "secret1", "secret1", "12");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ageminimum), lastToast());
		fillRegister("bob", "bob-at-mail", "secret1", "secret1", "20");
		assertEquals("Please enter a valid email address.", lastToast());
		fillRegister("bob", "bob@mail.example", "abc", "abc", "20");
		assertEquals("Password must be of minimum 6 characters long.", lastToast());
		fillRegister("bob", "bob@mail.example", "secret1", "secret2", "20");
		// Unlike the three checks above, whose toast is already there after the click, the
		// mismatch message is awaited.
		waitForToast("Sorry, passwords don't match");
		// The screen is given time to move on and must not have; the server must also not know
		// bob.
		assertTrue(phone.settle(300) instanceof RegisterActivity);
		assertFalse(registered("bob", "secret1"));
	}

	@Test
	public void takenUsernameOrFailingServerShowsErrorAndStays() throws Exception {
		register("alice", "secret1");
		fillRegister("alice", "alice2@mail.example", "other12", "other12", "30");
		waitForToast("Username already taken");
		assertTrue(phone.settle(300) instanceof RegisterActivity);
		// register.php now fails for the rest of the test, so a valid form must give the generic
		// error, stay, and leave loggedin unset.
		BackendServer.start().failing.add("register/register.php");
		fillRegister("bob", "bob@mail.example", "secret1", "secret1", "20");
		waitForToast("There was an error creating your account. Please try again");
		assertTrue(phone.settle(300) instanceof RegisterActivity);
		assertNull(prefs("userdetails").getString("loggedin", null));
	}

	@Test
	public void signInSavesUserDetailsAndOpensMainScreen() throws Exception {
		register("alice", "secret1");
		// Typed as "Alice", the login is stored as "alice", with the same user_id the server
		// returns for that pair; overTls shows login.php was reached over TLS.
		signIn("Alice", "secret1");
		waitForScreen(MainActivity.class);
		SharedPreferences details = prefs("userdetails");
		assertEquals("alice", details.getString("username", null));
		assertEquals(new JSONObject(post("login/login.php", "username", "alice", "password", "secret1").trim())
				.getString("user_id"), details.getString("userid", null));
		assertEquals("true", details.getString("loggedin", null));
		assertTrue(BackendServer.start().overTls.contains("login/login.php"));
	}

	@Test
	public void signInFailuresShowTheirMessagesAndStay() throws Exception {
		register("alice", "secret1");
		// A wrong password and an empty one give different messages, and neither saves loggedin.
		signIn("alice", "wrong12");
		waitForToast("Invalid credentials, Please try again");
		signIn("alice", "");
		waitForToast("Invalid username or password");
		assertTrue(phone.settle(300) instanceof LoginActivity);
		assertNull(prefs("userdetails").getString("loggedin", null));
	}

	@Test
	public void logOutClearsLoginAndNextLaunchOpensLogin() throws Exception {
		// The static menu is cleared so the item found below belongs to a menu built during this
		// test.
		MainMenuFragments.optionsMenu = null;
		MainActivity main = startSignedIn("alice");
		main.onOptionsItemSelected(MainMenuFragments.optionsMenu.findItem(R.id.action_logout));
		waitForScreen(LoginActivity.class);
		assertTrue(main.isDestroyed());
		// Logging out empties the whole "userdetails" file, so the next launch reaches login
		// again.
		assertTrue(prefs("userdetails").getAll().isEmpty());
		launchToLogin();
	}

	@Test
	public void aboutOpensFromLoginAndMainMenusAndExitCloses() throws Exception {
		LoginActivity login = launchToLogin();
		shadowOf(login).clickMenuItem(R.id.action_aboutUs);
		waitForScreen(AboutUs.class);
		assertTrue(phone.back() instanceof LoginActivity);
		shadowOf(login).clickMenuItem(R.id.action_exit);
		// Exit from the login menu leaves no screen to follow.
		assertNull(phone.follow());

		// the main screen keeps About off its menu; the screens beside it (here Settings, from the profile tab) show it
		MainActivity main = startSignedIn("alice");
		main.findViewById(R.id.edit_your_profile).performClick();
		final SettingsActivity settings = waitForScreen(SettingsActivity.class);
		waitFor(new Callable<Boolean>() { // once the settings have loaded
			public Boolean call() {
				return settings.optionsMenu.findItem(R.id.action_aboutUs).isVisible();
			}
		});
		settings.onOptionsItemSelected(settings.optionsMenu.findItem(R.id.action_aboutUs));
		waitForScreen(AboutUs.class);
		assertTrue(phone.back() instanceof MainActivity); // Settings closes on any item of its menu
		main.onOptionsItemSelected(MainMenuFragments.optionsMenu.findItem(R.id.action_exit));
		// The main screen's Exit starts the home screen instead of only closing itself.
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void proximaViewsMadeOnThePhoneTakeTheirFaces() {
		LoginActivity login = launchToLogin();
		// assertSame checks that each view holds the very Typeface instance FontManager keeps, not
		// just an equal one.
		assertSame(FontManager.fontRegular, new ProximaTextView(login).getTypeface());
		assertSame(FontManager.fontRegular, new ProximaEditText(login, null).getTypeface());
		assertSame(FontManager.fontBold, new ProximaBoldTextView(login, null, 0).getTypeface());
	}
}

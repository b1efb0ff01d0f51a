package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void firstLaunchReachesLoginScreen() {
		phone.launch();
		Activity shown = phone.settle(3000);
		assertEquals(LoginActivity.class, shown.getClass());
		assertNotNull(shown.findViewById(R.id.loginUsername));
		assertNotNull(shown.findViewById(R.id.loginPassword));
		assertNotNull(shown.findViewById(R.id.viewLogin));
	}

	@Test
	public void savedLoginOpensMainScreen() throws Exception {
		MainActivity main = startSignedIn("alice");
		assertNotNull(main);
	}
}

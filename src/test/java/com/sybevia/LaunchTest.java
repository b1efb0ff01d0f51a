package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sybevia.host.Phone;
import com.sybevia.host.PhoneRunner;

@RunWith(PhoneRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchReachesLoginScreen() {
		Phone phone = new Phone();
		phone.launch();
		Activity shown = phone.settle(3000);
		assertEquals(LoginActivity.class, shown.getClass());
		assertNotNull(shown.findViewById(R.id.loginUsername));
		assertNotNull(shown.findViewById(R.id.loginPassword));
		assertNotNull(shown.findViewById(R.id.viewLogin));
	}
}

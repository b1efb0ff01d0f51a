package com.sybevia.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/*
 * Stand-in for the phone: runs the app under Robolectric. The app brings Apache HttpClient 4.5.14, whose
 * classes android-all also holds in an old form, so org.apache.http is left to the class path; the backend
 * replacement runs once per JVM, outside the sandbox.
 */
public class PhoneRunner extends RobolectricTestRunner {

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("com.sybevia.server.")
				.build();
	}
}

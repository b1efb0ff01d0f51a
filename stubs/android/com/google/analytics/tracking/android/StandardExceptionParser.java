/*
 * Stand-in for Google Analytics v3's StandardExceptionParser
 * (com.google.analytics.tracking.android.StandardExceptionParser).
 * Describes an exception as "SimpleName (@Class:method:line) {thread}" from its first stack frame.
 * The app always passes null for the extra packages, so they are not used.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		StringBuilder description = new StringBuilder(t.getClass().getSimpleName());
		StackTraceElement[] trace = t.getStackTrace();
		if (trace.length > 0) {
			String className = trace[0].getClassName();
			description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
					.append(':').append(trace[0].getMethodName())
					.append(':').append(trace[0].getLineNumber()).append(')');
		}
		description.append(" {").append(threadName).append('}');
		return description.toString();
	}
}

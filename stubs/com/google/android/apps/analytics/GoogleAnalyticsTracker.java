/*
 * Stand-in for Google Analytics' old Android tracker, which no registry serves. It lets the app's
 * code start a tracker and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Both arguments are ignored here, whereas the real tracker starts a session.
	 */
	public void start(String accountId, Context context) {
	}
}

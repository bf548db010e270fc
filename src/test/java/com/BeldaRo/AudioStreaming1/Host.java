/*
 * Shared by the tests and Start to run the app under Robolectric. serve() sets the audiostream.url
 * system property, so it has to run before launch() or open() creates activities. Activities and
 * services are built from the component their intent names, so intents that Robolectric recorded
 * can be replayed. waitFor() polls while driving the main looper.
 */
package com.BeldaRo.AudioStreaming1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.tempuri.AudioStreamService;

/** Runs the app in Robolectric the way Android does, against the stand-in service. */
final class Host {

	/** Starts the stand-in service on the data file and points the app at it. */
	static AudioStreamService serve(File data) throws IOException {
		AudioStreamService service = new AudioStreamService(data, 0);
		System.setProperty("audiostream.url", service.url());
		return service;
	}

	/** Starts the activity that the intent names, as the launcher or another activity would. */
	static Activity open(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component: without one, getComponent() gives null and
		// this line throws. asSubclass throws ClassCastException for a class that is not an
		// Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	static Activity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates and starts the service that the intent names. */
	static Service start(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// create() then one onStartCommand with flags 0 and start id 1. The service is never
		// destroyed here, so it keeps running for the rest of the test.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper until the value is there (not null, not false), for 20 s at most. */
	static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (T v = value.get(); ; v = value.get()) {
			// Any non-null object or Boolean.TRUE ends the wait, while null and Boolean.FALSE keep
			// polling. The value is checked before the deadline, so a value that arrives just in
			// time still wins.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs posted main-thread work and delivers pending broadcasts. The 10 ms sleep
			// gives background threads time to progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

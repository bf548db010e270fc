package com.BeldaRo.AudioStreaming1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test (the test command leaves it out): serves the data file named by
 * -Daudiostream.data (the sample by default) with the stand-in service, launches the app in
 * Robolectric, follows what it starts and prints what results.
 *
 *   mvn -q -ntp test -Dtest=Start [-Daudiostream.data=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The default path is relative to the working directory, which is the project root when
		// run through mvn.
		File data = new File(System.getProperty("audiostream.data", "stubs/org/tempuri/audiostream-sample.txt"));
		System.out.println("Stand-in service at " + Host.serve(data).url() + ", data " + data);
		Application app = RuntimeEnvironment.getApplication();

		Activity loading = Host.launch();
		System.out.println("Launched " + loading.getLocalClassName());
		Intent next = Host.waitFor(() -> shadowOf(app).getNextStartedActivity());
		// Waiting for finishing makes the printed "finished" true when it is printed.
		Host.waitFor(loading::isFinishing);
		System.out.println(loading.getLocalClassName() + " finished and started " + next.getComponent().getShortClassName());

		Activity screen = Host.open(next);
		System.out.println("Open screen: " + screen.getLocalClassName() + " ("
				+ ((TextView) screen.findViewById(R.id.textview_title)).getText() + ")");
		// There is a popup only when the data file has updates. With none, getLatestAlertDialog
		// gives null and this line throws.
		System.out.println("Popup:\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Intent service = shadowOf(app).getNextStartedService();
		System.out.println("Service running: " + Host.start(service).getClass().getSimpleName());
	}
}

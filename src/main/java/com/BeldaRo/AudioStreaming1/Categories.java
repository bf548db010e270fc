/*
 * Builds the categories screen. It starts the StreamingMediaPlayer service each time it is
 * created, then reads the SoapObject that the shared AudioStreaming application holds and turns
 * its properties into the popup's text.
 */
package com.BeldaRo.AudioStreaming1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.ksoap2.serialization.SoapObject;

/**
 * Opened by LoadingView and by the player's notification. Starts the player service and shows the
 * updates that LoadingView stored in the app object in a popup, one line each.
 */
public class Categories extends Activity {

	AudioStreaming as;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories);

		as = (AudioStreaming) getApplication();
		startService(new Intent(this, StreamingMediaPlayer.class));

		SoapObject updates = as.getPopupSO();
		// A null object means no updates were stored, so no dialog appears. An object with zero
		// properties still shows an empty popup.
		if (updates != null) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < updates.getPropertyCount(); i++) {
				// The newline goes only between entries, so updates "A" and "B" give "A\nB" with
				// no break at the end.
				if (i > 0)
					text.append('\n');
				text.append(updates.getProperty(i));
			}
			AlertDialog.Builder popup = new AlertDialog.Builder(this);
			popup.setMessage(text);
			popup.setPositiveButton("OK", null);
			popup.show();
		}
	}
}

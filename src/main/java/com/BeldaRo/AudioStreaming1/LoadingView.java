package com.BeldaRo.AudioStreaming1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Splash screen. It fetches updates once, stores them in the app object, then always moves on to
 * Categories.
 */
public class LoadingView extends Activity{

	private static final String NAMESPACE="http://tempuri.org/";
	AudioStreaming as;
	Context context;
	private volatile SoapObject result;
	private volatile String progress_string_check;
	public volatile boolean stop = false;
	GoogleAnalyticsTracker tracker;

	volatile boolean netResult = false;
	Handler handler = new Handler();
	private int connect = 1;
	private int disconnect = 1;
	boolean displayed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//GA tracker
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);

		as = (AudioStreaming) getApplication();
		context = this;
		// Checks once now. The daemon thread below repeats the check every 10 s on the main thread
		// through handler, until stop is set.
		networkcheck();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (!stop) {
						Thread.sleep(10000);
						handler.post(netrunnable);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		// Daemon, so this loop never keeps the process alive.
		thread.setDaemon(true);
		thread.start();
		setContentView(R.layout.welcome_page);

		Thread welcomeThread = new Thread() {	
			@Override
			public void run() {
				try {
					super.run();
					// Blocks until the service answers, fails while online, or this screen is gone. A
					// value of 0 means no parameter is sent.
					callWithRetries("GetUpdates","http://tempuri.org/GetUpdates","",0);
					as.setPopupSO(result);
					as.setSearchData(result);
					System.out.println("result setted:");
					sleep(1000);
				} catch(Exception e) {
					System.out.println("EXc="+e);
				} 
				finally {
					// Inside finally, so Categories opens and this screen closes even if the fetch
					// throws, unless the screen was closed meanwhile.
					Intent i = new Intent(LoadingView.this, Categories.class);
					if (!stop)
						startActivity(i);
					finish();
				}
			}
		};
		welcomeThread.start();
	}

	/**
	 * Retries soap on a worker thread, once a second, while the device is offline, until a response
	 * with a readable first property arrives; online, a failure or an empty response ends it, and
	 * so does closing this screen. The caller polls every 100 ms until the worker ends.
	 */
	public void callWithRetries (final String method , final String soapAction , final String key, final int value) {
		result = null;		
		Runnable soapThread = new Runnable() {		
			public void run() {
				while (!stop && (result == null || progress_string_check == null)) {
					try{
						result = soap(method, soapAction, key, value);	
						progress_string_check = (result.getProperty(0)).toString();
					} catch(Exception e) {
						e.printStackTrace();
						if (netResult)
							break;
						try {Thread.sleep(1000);}catch(InterruptedException ie){ie.printStackTrace();}
					}	
				}
			}		
		};
		// Cleared before the worker starts, so the wait loop cannot see the previous call's value.
		progress_string_check = null;
		Thread worker = new Thread(soapThread);
		worker.start();
		while(progress_string_check == null && worker.isAlive())
			try {Thread.sleep(100);}catch(Exception e){e.printStackTrace();}
	}

	private String URL = "http://www.audioservice.example/TMWebService/AudioStream.asmx";

	public SoapObject soap(String METHOD_NAME, String SOAP_ACTION, String key,
			int value) throws IOException, XmlPullParserException {

		SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);			
		// Zero is never sent as a value. In that case the request carries no parameters.
		if(value != 0)
			request.addProperty(key,value);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.dotNet=true;
		envelope.encodingStyle="test";

		envelope.setOutputSoapObject(request);
		AndroidHttpTransport httpTransport = new AndroidHttpTransport(System.getProperty("audiostream.url", URL));
		httpTransport.debug = true;
		httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		httpTransport.call(SOAP_ACTION, envelope);
		return (SoapObject)envelope.getResponse();
	}

	Runnable netrunnable = new Runnable() {
		public void run() {
			if (!stop)
				networkcheck();
		}
	};

	public boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no network. The resulting exception
			// lands in the catch and counts as offline, as does a network that isn't connected.
			if (cm.getActiveNetworkInfo().isConnectedOrConnecting())
				return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// displayed keeps repeated checks from stacking dialogs, and both buttons clear it.
		if(!displayed) dialog();
		return false;
	}

	private void networkcheck() {
		netResult = isNetworkAvailable(context);
		if (netResult) {
			// connect and disconnect flip only when the state changes, so they record the latest
			// transition.
			if (connect == 1) {
				connect = 0;
				disconnect = 1;
			}
		}
		else {
			if (disconnect == 1) {
				connect = 1;
				disconnect = 0;
			}
		}
	}

	private static final DialogInterface.OnClickListener DISMISS = null;
	
	public void dialog() {
		displayed = true;
		AlertDialog.Builder connDialog = new AlertDialog.Builder(context);
		String conn_failed = getString(R.string.conn_failed);
		String pls_con_int = getString(R.string.pls_con_int);
		connDialog.setTitle(conn_failed);
		connDialog.setMessage(pls_con_int);
		connDialog.setPositiveButton("Wait", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				displayed = false;
			}
		});

		connDialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				displayed = false;
				finish();
			}
		});
		connDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Ends the poll loop after its current sleep and makes any check already posted do
		// nothing.
		stop = true;
		super.onDestroy();
	}
}

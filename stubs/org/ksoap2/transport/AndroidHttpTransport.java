/*
 * Stand-in for ksoap2's AndroidHttpTransport, which no registry serves: SOAP 1.1 over HTTP. call()
 * POSTs the envelope as text/xml with the SOAPAction header to the URL and reads the answer back
 * into the envelope; an HTTP error status is thrown as an IOException.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AndroidHttpTransport {

	private final String url;
	private String xmlVersionTag = "";

	/**
	 * Never read in this stub, whereas ksoap2 keeps request and response dumps when it is set.
	 */
	public boolean debug;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(xmlVersionTag.getBytes("UTF-8"));
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(request, "UTF-8");
		envelope.write(xml);
		xml.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setFixedLengthStreamingMode(request.size());
		try {
			OutputStream out = connection.getOutputStream();
			request.writeTo(out);
			out.close();
			// An error status throws here without reading the error stream. ksoap2 tries to parse
			// a fault from that stream instead.
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			envelope.parse(parser);
			in.close();
		} finally {
			connection.disconnect();
		}
	}
}

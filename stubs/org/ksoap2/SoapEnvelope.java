/*
 * Stand-in for ksoap2's SoapEnvelope, which no registry serves: only what the app and the other
 * stand-in classes use. SOAP 1.1 is the one version the app asks for.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public String encodingStyle;

	/**
	 * The version is ignored here, whereas ksoap2 keeps it and chooses its namespaces from it.
	 */
	protected SoapEnvelope(int version) {
	}

	/** Writes the whole request envelope. */
	public abstract void write(XmlSerializer xml) throws IOException;

	/** Reads the whole response envelope. */
	public abstract void parse(XmlPullParser xml) throws IOException, XmlPullParserException;
}

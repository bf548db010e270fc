/*
 * Stand-in for ksoap2's SoapSerializationEnvelope, which no registry serves. It writes the request
 * SoapObject as the Body's element and reads the response: getResponse() gives the first child of
 * the Body's response element. Nested elements become SoapObjects, a text element its text, and an
 * empty element a SoapObject named anyType, whose text is "anyType{}".
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET services read parameters in the method's namespace. */
	public boolean dotNet;

	private SoapObject bodyOut;
	private Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	public Object getResponse() {
		return bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0
				? ((SoapObject) bodyIn).getProperty(0) : null;
	}

	@Override
	public void write(XmlSerializer xml) throws IOException {
		xml.setPrefix("soap", ENV);
		xml.startTag(ENV, "Envelope");
		if (encodingStyle != null)
			xml.attribute(ENV, "encodingStyle", encodingStyle);
		xml.startTag(ENV, "Body");
		xml.setPrefix("", bodyOut.namespace);
		xml.startTag(bodyOut.namespace, bodyOut.name);
		// Unlike ksoap2, no xsi:type attribute is written on the parameters.
		String propertyNamespace = dotNet ? bodyOut.namespace : "";
		for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
			xml.startTag(propertyNamespace, bodyOut.propertyNames.get(i));
			xml.text(String.valueOf(bodyOut.getProperty(i)));
			xml.endTag(propertyNamespace, bodyOut.propertyNames.get(i));
		}
		xml.endTag(bodyOut.namespace, bodyOut.name);
		xml.endTag(ENV, "Body");
		xml.endTag(ENV, "Envelope");
	}

	@Override
	public void parse(XmlPullParser xml) throws IOException, XmlPullParserException {
		bodyIn = null;
		while (xml.next() != XmlPullParser.END_DOCUMENT) {
			if (xml.getEventType() == XmlPullParser.START_TAG && ENV.equals(xml.getNamespace())
					&& "Body".equals(xml.getName())) {
				xml.nextTag();
				bodyIn = readElement(xml);
				return;
			}
		}
	}

	/** Reads the element the parser stands on, up to its end tag. */
	private Object readElement(XmlPullParser xml) throws IOException, XmlPullParserException {
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		String namespace = xml.getNamespace();
		String name = xml.getName();
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				if (object == null)
					object = new SoapObject(namespace, name);
				String child = xml.getName();
				object.addProperty(child, readElement(xml));
			} else if (xml.getEventType() == XmlPullParser.TEXT) {
				text.append(xml.getText());
			}
		}
		if (object != null)
			return object;
		// A text element becomes a plain String here, whereas ksoap2 gives a SoapPrimitive. A SOAP
		// Fault is read like any other element and never thrown.
		return text.toString().trim().length() == 0 ? new SoapObject(namespace, "anyType") : text.toString();
	}
}

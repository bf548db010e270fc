/*
 * Stand-in for ksoap2's SoapObject, which no registry serves: a named element with ordered, named
 * properties. A property is a nested SoapObject or a value whose toString() is the element's text.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return propertyValues.get(index);
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyValues.size(); i++)
			text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		return text.append('}').toString();
	}
}

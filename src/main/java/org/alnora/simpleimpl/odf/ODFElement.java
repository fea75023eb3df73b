/*
 * Holds, for one element of a parsed ODF document, its serialized XML, its XPath and the dom4j
 * element itself, all final and set once.
 */
package org.alnora.simpleimpl.odf;

import org.dom4j.Element;

public class ODFElement {
	protected final String xml;
	protected final String xPath;
	protected final Element element;

	public ODFElement(String xml, String xPath, Element element) {
		this.xml = xml;
		this.xPath = xPath;
		this.element = element;
	}

	public String getXML() {
		return xml;
	}

	public String getXPath() {
		return xPath;
	}

	public Element getDomElement() {
		return element;
	}

}

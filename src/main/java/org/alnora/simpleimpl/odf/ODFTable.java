/*
 * Table from an ODF document; it adds nothing to ODFElement's XML, XPath and element.
 */
package org.alnora.simpleimpl.odf;

import org.dom4j.Element;

public class ODFTable extends ODFElement {

	public ODFTable(String xml, String xPath, Element tableElement) {
		super(xml, xPath, tableElement);
	}

}

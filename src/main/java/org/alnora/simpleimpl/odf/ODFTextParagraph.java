/*
 * Text block from an ODF document that adds a style name and an ODFParagraphType, paragraph or
 * heading, to ODFElement's XML, XPath and element.
 */
package org.alnora.simpleimpl.odf;

import org.dom4j.Element;

public class ODFTextParagraph extends ODFElement {
	private final String style;

	private final ODFParagraphType type;

	public ODFTextParagraph(String xml, String style, ODFParagraphType type, String xPath,
			Element textElement) {
		super(xml, xPath, textElement);
		this.style = style;
		this.type = type;
	}

	public String getStyle() {
		return style;
	}

	public ODFParagraphType getType() {
		return type;
	}
}

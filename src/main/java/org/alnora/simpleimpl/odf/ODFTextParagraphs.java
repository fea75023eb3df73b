/*
 * Maps dom4j elements to their ODFTextParagraph; addParagraph on an element already present
 * replaces the earlier entry, and getParagraph returns null for elements never added.
 */
package org.alnora.simpleimpl.odf;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ODFTextParagraphs {
	private final Map<Element, ODFTextParagraph> textParagraphs = new HashMap<Element, ODFTextParagraph>();

	public void addParagraph(Element element, ODFTextParagraph textParagraph) {
		textParagraphs.put(element, textParagraph);
	}

	public ODFTextParagraph getParagraph(Element element) {
		return textParagraphs.get(element);
	}
}

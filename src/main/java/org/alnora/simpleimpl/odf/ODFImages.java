/*
 * Maps dom4j elements to their ODFImage; adding an equal element again replaces the old entry, and
 * unknown elements give null.
 */
package org.alnora.simpleimpl.odf;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ODFImages {

	private final Map<Element, ODFImage> images = new HashMap<Element, ODFImage>();

	public void addImage(Element element, ODFImage image) {
		images.put(element, image);
	}

	public ODFImage getImage(Element element) {
		return images.get(element);
	}
}

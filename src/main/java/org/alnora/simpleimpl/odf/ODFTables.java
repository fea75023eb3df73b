/*
 * Maps dom4j elements to their ODFTable, as ODFImages does: an equal element added again replaces
 * the old entry, and unknown ones give null.
 */
package org.alnora.simpleimpl.odf;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ODFTables {

	private final Map<Element, ODFTable> tables = new HashMap<Element, ODFTable>();

	public void addTable(Element element, ODFTable table) {
		tables.put(element, table);
	}

	public ODFTable getTable(Element element) {
		return tables.get(element);
	}
}

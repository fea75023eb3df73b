/*
 * Holds one binding: JAXB writes the name as an XML attribute and the value as the element text.
 */
package org.alnora.simpleimpl.indexers.sparqlresults;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class Binding {
	@XmlAttribute public String name;
	@XmlValue public String value;
}

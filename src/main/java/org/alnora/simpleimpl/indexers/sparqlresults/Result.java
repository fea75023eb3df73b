package org.alnora.simpleimpl.indexers.sparqlresults;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

 /**
  * A single result holding its bindings.
  */
public class Result {
	/**
	 * Each binding is written as a repeated binding element directly inside result.
	 */
	@XmlElement(name = "binding") public List<Binding> bindings;
}

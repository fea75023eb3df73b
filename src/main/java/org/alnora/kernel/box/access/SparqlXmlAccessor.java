package org.alnora.kernel.box.access;

import org.alnora.kernel.dto.XMUser;

/**
 * Capability interface for {@link XMBox}es that can hold information in SPARQL/XML result format.
 * 
 * @see <a href="http://www.w3.org/TR/rdf-sparql-XMLres/">SPARQL Query Results XML Format</a>.
 */
public interface SparqlXmlAccessor {

	/**
	 * Gets the SPARQL/XML representation of the resulset in the given box, per the user passed as argument. 
	 * This enables a simple model for future actions related to permissions that might be introduced in the XM kernel.
	 * 
	 * @param user the user accessing the box.
	 * @return the SPARQL/XML representation of the resultset hold by the given box.
	 * @throws BoxAccessException if an error occurs while accessing the box.
	 */
	public String getSparqlXmlContent(XMUser user) throws BoxAccessException;
}

package org.alnora.kernel.box.access;

import java.net.URI;

import org.alnora.kernel.box.BoxNotFoundException;
import org.alnora.kernel.box.XMBox;
import org.alnora.kernel.box.XMBoxStoreHandler;
import org.alnora.kernel.dto.XMUser;
import org.alnora.oms.query.IQueryResult;

/**
 * General accessor to content contributed by {@link XMBox}es through specific access interfaces like {@link TabularAccessor}.
 */
public class XMBoxAccessor {

	/**
	 * All box lookups go through this handler, so a missing box or store surfaces as
	 * BoxNotFoundException before any capability check.
	 */
	private XMBoxStoreHandler boxStoreHandler;
	
	public XMBoxAccessor(XMBoxStoreHandler boxStoreHandler) {
		this.boxStoreHandler = boxStoreHandler;
	}
	
	/**
	 * Gets the tabular representation of the knowledge in the given box, per the user passed as argument. 
	 * This enables a simple model for future actions related to permissions that might be introduced in the XM kernel.
	 * 
	 * @param boxUri the URI of a box that must be a descendant of {@link TabularAccessor}, that becomes the target of this operation.
	 * @param user the user accessing the box content.
	 * @return the tabular representation of the results hold by the given box.
	 * @throws UnsupportedAccessor if the requested box cannot provide tabular access.
	 * @throws BoxNotFoundException if no {@link XMBox} can be found for the given URI.
	 * @throws BoxAccessException if an error occurs either physically while accessing the box or 
	 * because of the XM kernel (either by denying access or because of internal malfunction).
	 */
	public IQueryResult getTabularContent(URI boxUri, XMUser user) throws UnsupportedAccessor, BoxNotFoundException, BoxAccessException {
		// Only assigned on the tabular path; the other path throws, so a null return can come only
		// from the box itself.
		IQueryResult tabularResults = null;
		XMBox box = boxStoreHandler.get(boxUri);
		
		// Capability is decided by the runtime type of the box; a null box also fails this test
		// and yields UnsupportedAccessor.
		if(box instanceof TabularAccessor) {
			TabularAccessor boxWithTabularCapability = (TabularAccessor)box;
			tabularResults = boxWithTabularCapability.getTabularContent(user);
			
		} else {
			throw new UnsupportedAccessor();
		}
		
		return tabularResults;
	}
	
	/**
	 * Gets the SPARQL/XML representation of the knowledge in the given box, per the user passed as argument. 
	 * This enables a simple model for future actions related to permissions that might be introduced in the XM kernel.
	 * 
	 * @param boxUri the URI of a box that must be a descendant of {@link SparqlXmlAccessor}, that becomes the target of this operation.
	 * @param user the user accessing the box content.
	 * @return the SPARQL/XML representation of the resultset hold by the given box.
	 * @throws UnsupportedAccessor if the requested box cannot provide SPARQL/XML access.
	 * @throws BoxNotFoundException if no {@link XMBox} can be found for the given URI.
	 * @throws BoxAccessException if an error occurs either physically while accessing the box or 
	 * because of the XM kernel (either by denying access or because of internal malfunction).
	 */
	public String getSparqlXmlContent(URI boxUri, XMUser user) throws UnsupportedAccessor, BoxNotFoundException, BoxAccessException {
		// Same pattern as getTabularContent: lookup first, then capability test, then delegation
		// with the user.
		String sparqlXmlResults = null;
		XMBox box = boxStoreHandler.get(boxUri);
		
		// A box implementing both accessor interfaces serves either call.
		if (box instanceof SparqlXmlAccessor) {
			SparqlXmlAccessor boxWithSparqlXmlCapability = (SparqlXmlAccessor)box;
			sparqlXmlResults  = boxWithSparqlXmlCapability.getSparqlXmlContent(user);
		} else {
			throw new UnsupportedAccessor();
		}
		
		return sparqlXmlResults;
	}
	
}

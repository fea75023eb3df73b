package org.alnora.kernel.box.access;

import org.alnora.kernel.dto.XMUser;
import org.alnora.oms.query.IQueryResult;

/**
 * Capability interface for {@link XMBox}es that can hold relational tabular results (see {@link IQueryResult}).
 */
public interface TabularAccessor {

	/**
	 * Gets the relational tabular representation of the knowledge in the given box, per the user passed as argument. 
	 * This enables a simple model for future actions related to permissions that might be introduced in the XM kernel.
	 * 
	 * @param user the user accessing the box.
	 * @return the tabular representation of the results hold by the given box.
	 * @throws BoxAccessException if an error occurs either physically while accessing the box or 
	 * because of the XM kernel (either by denying access or because of internal malfunction).
	 */
	public IQueryResult getTabularContent(XMUser user) throws BoxAccessException;
}

/*
 * Supplies identifiers for new entities: each call asks an XMURIFactoryInsulated for a URI value
 * in the task namespace from HibernateTaskHandler.getUriNamespace, ignoring the session and entity
 * passed in.
 */
package org.alnora.kernel.process.impl;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.alnora.uris.XMURIFactory;
import org.alnora.uris.impl.XMURIFactoryInsulated;

/**
 * An uri generator for tasks
 * 
 */
public class TaskUriGenerator implements IdentifierGenerator {
	
	private XMURIFactory uriFactory = new XMURIFactoryInsulated();

	public Serializable generate(SessionImplementor session, Object object)
		throws HibernateException {
		
		return uriFactory.getUriWithNamespace(
				HibernateTaskHandler.getUriNamespace()
			);
	}
	
}

package org.alnora.kernel.box.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.alnora.kernel.box.AbstractBoxTaskHandler;
import org.alnora.kernel.box.XMBoxStoreHandler;
import org.alnora.kernel.box.XMTaskContext;
import org.alnora.kernel.process.XMTaskHandler;

/**
 * An {@link XMBoxTaskHandler} that provides the box-task visibility functionality through a {@link HibernateTemplate}.
 */
public class HibernateBoxTaskHandler extends AbstractBoxTaskHandler {
	/**
	 * Every call opens or joins a session from the given factory through this template.
	 */
	private HibernateTemplate hibernateTemplate;
	
	/**
	 * Creates a new instance of this handler that accesses a box/task database through the given session factory.
	 * 
	 * @param taskHandler the task handler
	 * @param boxStoreHandler the box store handler
	 * @param sessionFactory a Hibernate session factory for concrete implementation of box/task handling.
	 */
	public HibernateBoxTaskHandler(XMTaskHandler taskHandler, XMBoxStoreHandler boxStoreHandler, SessionFactory sessionFactory) {
		super(taskHandler, boxStoreHandler);
		this.hibernateTemplate = new HibernateTemplate(sessionFactory);
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.AbstractBoxTaskHandler#uncheckedAdd(org.alnora.kernel.box.XMTaskContext, java.net.URI)
	 */
	@Override
	protected void uncheckedAdd(XMTaskContext taskContext, URI boxUri) {
		// Saving the same principal, task and box twice is not prevented here; any duplicate rule
		// lives in the mapping or database.
		hibernateTemplate.save(HibernateBoxTask.toHibernate(taskContext, boxUri));
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxTaskHandler#getBoxes(org.alnora.kernel.box.XMTaskContext)
	 */
	@SuppressWarnings("unchecked")
	public URI[] getBoxes(XMTaskContext taskContext) {
		// Replaced below; an empty query result still yields an empty array, never null.
		URI[] boxUris = new URI[]{};
		// Both principal and task must match and be non-null, since each is turned into a string
		// for the parameters.
		List boxes = hibernateTemplate.find("from org.alnora.kernel.box.impl.HibernateBoxTask HibernateBoxTask where principal=? and task=?", 
			new String[]{taskContext.getPrincipal().toString(), taskContext.getTask().toString()});
		List<URI> uris = new ArrayList<URI>();
		HibernateBoxTask boxTask;

		for (Iterator boxIterator = boxes.iterator(); boxIterator.hasNext();) {
			boxTask = (HibernateBoxTask)boxIterator.next();
			try {
				// Stored values came from URI.toString, so a parse failure means the row was
				// written by other means; it is rethrown unchecked because getBoxes declares no
				// exceptions.
				uris.add(new URI(boxTask.getUri()));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		
		// Array sized exactly, so toArray fills and returns this same array.
		boxUris = new URI[uris.size()];
		boxUris = uris.toArray(boxUris);

		return boxUris;
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxTaskHandler#remove(org.alnora.kernel.box.XMTaskContext, java.net.URI)
	 */
	public void remove(XMTaskContext taskContext, URI boxUri) {
		// Deletes by a fresh bean built from the same three values, relying on the mapping to find
		// the matching row.
		hibernateTemplate.delete(HibernateBoxTask.toHibernate(taskContext, boxUri));
	}
}

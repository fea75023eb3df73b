package org.alnora.kernel.box.impl;

import java.io.Serializable;
import java.net.URI;

import org.alnora.kernel.box.XMTaskContext;

/**
 * JavaBean for persisting task boxes.
 */
public class HibernateBoxTask implements Serializable  {

	private static final long serialVersionUID = -7171176952904103793L;
	
	/**
	 * URIs are stored as strings for persistence and parsed back in getBoxes.
	 */
	private String principal;
	private String task;
	private String uri;
	
	/**
	 * Creates a JavaBean object from the given task context and URI of an {@link XMBox}.
	 * 
	 * @param taskContext the task context that makes "visible" the task box.
	 * @param boxUri the URI of the box.
	 * @return a JavaBean containing the task, URI and principal that are to be persisted.
	 */
	protected static HibernateBoxTask toHibernate(XMTaskContext taskContext, URI boxUri) {
		// Principal, task and box URI must all be non-null, or toString throws a
		// NullPointerException.
		HibernateBoxTask boxTask = new HibernateBoxTask();
		boxTask.setPrincipal(taskContext.getPrincipal().toString());
		boxTask.setTask(taskContext.getTask().toString());
		boxTask.setUri(boxUri.toString());
		
		return boxTask;
	}

	protected String getPrincipal() {
		return principal;
	}

	protected String getTask() {
		return task;
	}

	protected String getUri() {
		return uri;
	}

	protected void setPrincipal(String principal) {
		this.principal = principal;
	}

	protected void setTask(String task) {
		this.task = task;
	}

	protected void setUri(String uri) {
		this.uri = uri;
	}
	
	/**
	 * Equality covers all three fields, so one row is identified by the principal, task and box
	 * URI together.
	 */
	public boolean equals(Object obj) {
		boolean areEqual = false;
		
		if (obj != null && obj instanceof HibernateBoxTask) {
			HibernateBoxTask target = (HibernateBoxTask)obj;
			// Fields are dereferenced without null checks; a bean with any null field throws here.
			areEqual = getPrincipal().equals(target.getPrincipal()) && getUri().equals(target.getUri()) && getTask().equals(target.getTask());
		}
		
		return areEqual;
	}	
	
	public int hashCode() {
		// Sum of the three field hashes, consistent with equals.
		return getUri().hashCode() + getPrincipal().hashCode() + getTask().hashCode();
	}
}

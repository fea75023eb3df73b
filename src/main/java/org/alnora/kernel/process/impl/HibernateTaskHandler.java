/*
 * Stores XMTask objects through a HibernateTemplate built from the given SessionFactory, using the
 * task URI string as identifier. save insists on an owner, get turns a missing row into
 * TaskNotFoundException, and getUserTasks queries by the owner string. getUriNamespace supplies
 * the namespace TaskUriGenerator uses for new task URIs.
 */
package org.alnora.kernel.process.impl;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.alnora.kernel.process.TaskNotFoundException;
import org.alnora.kernel.process.XMTask;
import org.alnora.kernel.process.XMTaskHandler;

/**
 * A hibernate implementation of the task hander interface
 * 
 */
public class HibernateTaskHandler implements XMTaskHandler {
	
	private static final String AUTHORITY = "http://www.x-media-project.org";	
	private static final String URI_PATH = "/tasks";
	
	private HibernateTemplate hibernateTemplate;
	
	public HibernateTaskHandler(SessionFactory sessionFactory) {
		
		hibernateTemplate = new HibernateTemplate(sessionFactory);
		
	}
	
	public void delete(XMTask task) throws TaskNotFoundException {
		
        hibernateTemplate.delete(task);
        
	}

	public XMTask get(URI taskUri) throws TaskNotFoundException {
		
		// Looks up by the string form of the URI, matching how XMTask holds its uri.
		XMTask task = (XMTask)hibernateTemplate.get(XMTask.class, taskUri.toString());
		
		if (task == null) throw new TaskNotFoundException(taskUri);
		
		return task;
		
	}

	public URI save(XMTask task) throws IllegalArgumentException {
		
		if (task.getOwner() == null) throw new IllegalArgumentException("Task owner is missing.");

		hibernateTemplate.saveOrUpdate(task);
		
		// Read after saveOrUpdate, so any identifier assigned during the save is reflected in the
		// result.
		return task.getUri();
		
	}

    protected static String getUriNamespace() {

        return AUTHORITY + URI_PATH;
    }
    
    public URI[] getUserTasks(URI user) {
    	
    	URI[] taskUris = new URI[] {};    	
    	
    	// Owner is compared as a string; user.toString() matches the form setOwner stores.
    	List tasks = hibernateTemplate.find(		
    			"from org.alnora.kernel.process.XMTask XMTask where owner=?", 				
                user.toString());

    	taskUris = new URI[tasks.size()];
    	
    	int i = 0;
    	
        for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
        	XMTask task = (XMTask) iterator.next();
        	taskUris[i++] = task.getUri();
        }    	
    	
		return taskUris;
    	
    }
}

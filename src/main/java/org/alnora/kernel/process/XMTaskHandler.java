package org.alnora.kernel.process;

import java.net.URI;

/**
 * 
 * Handler for process tasks
 * 
 */
public interface XMTaskHandler {
	
	/**
	 * Save a task
	 * @param task the task
	 * @return the task uri (new or existing depending on insert or update)
	 * @throws IllegalArgumentException 
	 */
	public URI save(XMTask task) throws IllegalArgumentException;
	
	/**
	 * Delete a task
	 * @param task the task
	 * @throws TaskNotFoundException 
	 */
	public void delete(XMTask task) throws TaskNotFoundException;
	
	/**
	 * Get a task
	 * @param taskUri the task id
	 * @return the task
	 * @throws TaskNotFoundException 
	 */
	public XMTask get(URI taskUri) throws TaskNotFoundException;
	
	/**
	 * Get all the tasks for a particular user
	 * @param user the user uri
	 * @return uri array of tasks
	 */
	public URI[] getUserTasks(URI user);

}

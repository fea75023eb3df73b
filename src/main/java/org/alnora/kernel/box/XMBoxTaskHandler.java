package org.alnora.kernel.box;

import java.net.URI;

import org.alnora.kernel.process.TaskNotFoundException;

/**
 * A set of lookup and generation mechanisms for associating boxes to tasks and viceversa.
 */
public interface XMBoxTaskHandler {
	/**
	 * Adds a task box to the box associated to the specified task context.
	 * 
	 * @param taskContext the task context for which a task box is to be added.
	 * @param boxUri uri of the box in the context of the task 
	 * @throws BoxNotFoundException if a box is not found.
	 * @throws TaskNotFoundException if a task is not found.
	 */
	public void add(XMTaskContext taskContext, URI boxUri) throws BoxNotFoundException, TaskNotFoundException;
	
	/**
	 * Gets the set of boxes associated to a task by some principal.
	 * 
	 * @param taskContext the taks context to obtain the corresponding task boxes.
	 * @return an array with the URIs of the boxes associated to the given task context.
	 */
	public URI[] getBoxes(XMTaskContext taskContext);
	
	/**
	 * Removes a task box from the box associated to the specified task context.
	 * 
	 * @param taskContext the task context from which the task box is to be removed.
	 * @param boxUri the URI of the box to be removed.
	 */
	public void remove(XMTaskContext taskContext, URI boxUri);
}

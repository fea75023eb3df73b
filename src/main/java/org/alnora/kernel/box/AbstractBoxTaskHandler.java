package org.alnora.kernel.box;

import java.net.URI;

import org.alnora.kernel.process.TaskNotFoundException;
import org.alnora.kernel.process.XMTaskHandler;

/**
 * The default implementation of a {@link XMBoxTaskHandler}.
 */
public abstract class AbstractBoxTaskHandler implements XMBoxTaskHandler {

	/**
	 * Both collaborators are used only by add, which runs their lookups before uncheckedAdd so no
	 * association is stored for an unknown box or task.
	 */
	private XMTaskHandler taskHandler;
	private XMBoxStoreHandler boxStoreHandler;
	
	/**
	 * Creates a new task box handler that delegates to the given task and box store handlers to perform
	 * consitency checks between tasks and boxes.
	 * 
	 * @param taskHandler the task handler
	 * @param boxStoreHandler the box store handler
	 */
	public AbstractBoxTaskHandler(XMTaskHandler taskHandler, XMBoxStoreHandler boxStoreHandler) {
		// Neither handler is checked for null here; a null one surfaces as a NullPointerException
		// on the first add.
		super();
		this.taskHandler = taskHandler;
		this.boxStoreHandler = boxStoreHandler;
	}

	/**
	 * Adds the box associated to the given task context without performing consistency checks.
	 * 
	 * @param taskContext the task context
	 * @param boxUri the URI of the box to be associated to the given task.
	 */
	protected abstract void uncheckedAdd(XMTaskContext taskContext, URI boxUri);
	
	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxTaskHandler#add(org.alnora.kernel.box.XMTaskContext, java.net.URI)
	 */
	public void add(XMTaskContext taskContext, URI boxUri) throws BoxNotFoundException, TaskNotFoundException {
		// if no such box exists, throw an exception
		boxStoreHandler.getMetadata(boxUri);
		// if no such task exists, throw an exception
		taskHandler.get(taskContext.getTask());
		
		// otherwise, add the box
		uncheckedAdd(taskContext, boxUri);
	}
}

package org.alnora.kernel.process;

import java.net.URI;

import org.alnora.kernel.XMException;

/**
 * Thrown if task is not found
 * 
 */
public class TaskNotFoundException extends XMException {

	private static final long serialVersionUID = 1166888618583825606L;
	private URI taskUri;

	/**
	 * @param taskUri the uri of the task that was not found
	 */
	public TaskNotFoundException(URI taskUri) {
		// Built without a message; callers read the missing task's uri from getTaskUri().
		super();
		this.taskUri = taskUri;
	}

	/**
	 * @return the uri of the task that was not found
	 */
	public URI getTaskUri() {
		return taskUri;
	}
}

package org.alnora.kernel.box;

import java.net.URI;

/**
 * Captures the information related to a combination of a particular {@link URI principal} and 
 * a particular {@link URI task} 
 */
public class XMTaskContext {
	/**
	 * Principal and task together form the key under which boxes are stored and looked up.
	 */
	private URI principal;
	private URI task;
	
	public URI getPrincipal() {
		return principal;
	}
	public void setPrincipal(URI principal) {
		this.principal = principal;
	}
	public URI getTask() {
		return task;
	}
	public void setTask(URI task) {
		this.task = task;
	}
}

package org.alnora.kernel.queues;

import java.net.URI;

/**
 * A class to hold information about the redirection of an event to the 
 * an XMQueue (via its uri) 
 * 
 */
public class EventQueueRedirection {

	/**
	 * Uri of the event being redirected; queue holds the uri of the target XMQueue.
	 */
	private URI event;
	
	private URI queue;

	public URI getEvent() {
		return event;
	}

	public void setEvent(URI event) {
		this.event = event;
	}

	public URI getQueue() {
		return queue;
	}

	public void setQueue(URI queue) {
		this.queue = queue;
	}		
	
}

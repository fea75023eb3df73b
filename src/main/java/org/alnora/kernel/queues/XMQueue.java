package org.alnora.kernel.queues;

import java.net.URI;

import javax.jms.Destination;

/**
 * Gateway representation of a JMS queue so that it can be treated as an
 * object localised along with ontology ands other objects in a control filter
 * 
 */
public interface XMQueue {
	
	/**
	 * Uri identifies the queue; getDestination() gives the JMS target.
	 */
	public URI getUri();
	public Destination getDestination();

}

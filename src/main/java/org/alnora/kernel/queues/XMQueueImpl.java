/*
 * Pairs a queue URI with a JMS Destination; when built with the URI alone, the destination stays
 * null and getDestination returns null.
 */
package org.alnora.kernel.queues;

import java.net.URI;

import javax.jms.Destination;

/**
 * Standard implementation of XMQueue
 * 
 */
public class XMQueueImpl implements XMQueue {

	URI uri;
	Destination destination;
	
	public XMQueueImpl(URI uri,Destination destination) {
		
		this.uri=uri;
		this.destination=destination;
	}
	
	public XMQueueImpl(URI uri) {
		
		this.uri=uri;
	}
	
	public URI getUri() {
		return uri;
	}
	
	public Destination getDestination() {
		
		if (destination==null) {
			
			//TODO: create the Destination here		
		
		}
		
		return destination;
	}
}

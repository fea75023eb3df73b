package org.alnora.kernel.handlers;

import java.net.URI;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;

/**
 * Interface XMEventHandler
 * Interface declaraing the basic behavior of all the Event Handlers.
 *
 */
public interface XMEventHandler extends Remote {
	
	/**
	 * Used by clients to notify of the occurence of an X-Media event.
	 * @param uri - The url of event
	 * @param event - The name of the event
	 */
	public void publish(URI uri, XMEvent event, XMUser user) throws RemoteException, InvalidUserException, EventHandlerException;
	
	/**
	 * Used by clients to notify of the occurence of an X-Media event, where the queueuri in generated based on the system
	 * @param uri - The uri of the event
	 * @param event - The name of the event
	 * @param message - the properties to go along with the event
	 */
	public void raise(URI uri, XMEvent event, XMMessage message, XMUser user)  throws RemoteException, InvalidUserException, EventHandlerException;

	/**
	 * Used by clients to subscribe for notification of the occurence of an event.
	 * @param event - The event to subscribe to
	 * @param listener the listener that wants to receive notification of X-Media Events.
	 */
	public void subscribe(XMEventListener listener, XMEvent event, XMUser user) throws RemoteException, InvalidUserException, EventHandlerException;
	
	/**
	 * Used by clients to subscribe for notification of the occurence of an X-Media event.
	 * @param listenerUrl - The url of the listener
	 * @param event the event that clients want to be invoked on.
	 */
	public void subscribe(URL listenerUrl, XMEvent event, XMUser user) throws RemoteException, InvalidUserException, EventHandlerException;

	/**
	 * Used by creare queues
	 * @param queueUri - The uri of the queue to be created
	 */
	public void createQueue(URI queueUri, XMUser user) throws RemoteException, QueueAlreadyExistsException, InvalidUserException, EventHandlerException;

	/**
	 * 
	 * @param queueUri - The uri of the queue to be destroyed
	 */
	public void destroyQueue(URI queueUri, XMUser user) throws RemoteException, QueueNotFoundException, InvalidUserException, EventHandlerException;
	
	/**
	 * PUbslishing an event in a queue
	 * @param queueUri - The uri of the queue
	 * @param uri - the uri of the text asset
	 * @param event - the name of the event
	 * @param message - properties of the event
	 */
	public void queue(URI queueUri, URI uri, XMEvent event, XMMessage message, XMUser user) throws RemoteException, QueueNotFoundException, InvalidUserException, EventHandlerException;
	
	/**
	 * subscribing for events in a queue
	 * @param queueUri - The url of the queue
	 * @param event - the event
	 * @param listener the listener that wants to receive 
	 */
	public void subscribe (XMEventListener listener, URI queueUri, XMEvent event, XMUser user) throws RemoteException, QueueNotFoundException, InvalidUserException, EventHandlerException;
	
	/**
	 * subscribing for events in a queue
	 * @param queueUri - The url of the queue
	 * @param event - the event
	 * @param listenerUrl the url listener that wants to receive 
	 */
	public void subscribe (URL listenerUrl, URI queueUri, XMEvent event, XMUser user) throws RemoteException, QueueNotFoundException, InvalidUserException, EventHandlerException;

}

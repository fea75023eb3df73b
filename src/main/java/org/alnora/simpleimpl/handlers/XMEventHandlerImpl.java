/*
 * Sends kernel events as JMS map messages and keeps two in-memory registries: queue URIs mapped to
 * XMQueue objects, and event URIs mapped to queue URIs. raise first passes the user to
 * Helper.invalidUser, then resolves a destination by following the event's redirection to a
 * registered queue, or else uses the default destination. queue skips redirections, looks the
 * named queue up directly and throws QueueNotFoundException when it is absent. Both paths end in
 * send, which copies the event, sender and user values into strings and writes them, plus any
 * message features, into one MapMessage. The JmsTemplate, user handler and default destination
 * must be injected through the setters before events are sent.
 */
package org.alnora.simpleimpl.handlers;

import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMMessageFeature;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.handlers.EventHandlerException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.QueueAlreadyExistsException;
import org.alnora.kernel.handlers.QueueNotFoundException;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.queues.EventQueueRedirection;
import org.alnora.kernel.queues.XMQueue;
import org.alnora.simpleimpl.Helper;

/**
 * XMEventHandler implementation that sends events as JMS map messages.
 */
public class XMEventHandlerImpl implements XMEventHandler {
    
    /**
     * Shared by all instances and handed to Helper so its output appears under this class.
     */
    private final static Log log = LogFactory.getLog(XMEventHandlerImpl.class);

    /**
     * Used only by send; if it was never injected, raise and queue fail with a
     * NullPointerException at the send call.
     */
    private JmsTemplate jmsTemplate;
    /**
     * Passed to Helper.invalidUser at the start of raise and queue.
     */
    private XMUserHandler userHandler;

    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public XMUserHandler getUserHandler() {
        return userHandler;
    }

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }

    /**
     * The user check runs before anything is logged or sent, so nothing reaches JMS unless
     * Helper.invalidUser returns normally.
     */
    public void raise(URI sender, XMEvent event, XMMessage xmMessage, XMUser user)
                                                                               throws RemoteException,
                                                                               InvalidUserException {
        Helper.invalidUser(log, user, userHandler);
        // xmMessage may be null here; string concatenation then prints "null", and send handles a
        // null message as one with no features.
        log.info("-> " + sender + " is raising the event " + event.getUri() + ", message="
                 + xmMessage);
        raiseMessage(sender, event, xmMessage, user);
    }

    private void raiseMessage(URI sender,
                              XMEvent event,
                              XMMessage xmMessage,
                              XMUser user) {
        Destination eventDestination = getEventDestination(event);
        send(eventDestination, sender, event, xmMessage, user);
    }

    /**
     * Resolution chain: event URI to queue URI through redirectionsRegistry, then queue URI to
     * XMQueue through queueRegistry, then the queue's destination. For example, with redirection
     * e1 -> q1 and q1 registered with destination D, e1 goes to D. If q1 was never registered, or
     * was removed with unregisterQueue (which leaves redirections in place), e1 falls back to the
     * default destination.
     */
    private Destination getEventDestination(XMEvent event) {
        Destination eventDestination = null;
        URI redirectedQueueUri = getRedirectedQueue(event.getUri());
        if (redirectedQueueUri != null) {
            XMQueue redirectedQueue = getQueue(redirectedQueueUri);
            if (redirectedQueue != null) {
                eventDestination = redirectedQueue.getDestination();
            }
            else {
                // redirection points to an unknown queue: fall back to the default
                eventDestination = defaultDestination;
            }
        }
        else {
            // Events with no redirection entry, including every event before any redirection is
            // registered, go to the default destination.
            eventDestination = defaultDestination;
        }
        return eventDestination;
    }

    private void send(final Destination destination, final URI sender,
            final XMEvent event, final XMMessage xmMessage, final XMUser user) {

        // The values are read into final locals because the anonymous MessageCreator can only
        // capture final variables. A null sender, event URI or user URI throws a
        // NullPointerException here, before JMS is touched.
        final String psender = sender.toString();
        final String pevent = event.getUri().toString();
        // The timestamp is stored as its decimal text; for example, 42 becomes "42".
        final String ptimestamp = String.valueOf(event.getTimeStamp());
        final String puserURI = user.getUri().toString();
        final String puserTOK = user.getToken();
        final String puserName = user.getName();
        // JmsTemplate calls createMessage with the session it opened, so the message is built
        // inside the send rather than ahead of it.
        jmsTemplate.send(destination, new MessageCreator() {
            public Message createMessage(Session session) throws JMSException {
                MapMessage mapMessage = session.createMapMessage();
                // The event URI is set twice. As a string property it can be matched by JMS
                // message selectors, and as the "event" map entry it travels in the body.
                mapMessage.setStringProperty("eventType", pevent);
                mapMessage.setString("sender", psender);
                mapMessage.setString("event", pevent);
                mapMessage.setString("timestamp", ptimestamp);
                mapMessage.setString("userURI", puserURI);
                mapMessage.setString("userToken", puserTOK);
                mapMessage.setString("userName", puserName);
                // A null message, or one with a null feature array, produces a message with only
                // the seven fixed entries.
                if (xmMessage != null && xmMessage.getFeatures() != null) {
                    for (int i = 0; i < xmMessage.getFeatures().length; i++) {

                        // The module feature is also copied into a string property, so consumers
                        // can select on "module" as well as on "eventType".
                        if (XMMessageFeature.MODULE_FEATURE_NAME.
                                equals(xmMessage.getFeatures()[i].getName())) {
                            mapMessage.setStringProperty("module",
                                    xmMessage.getFeatures()[i].getValue());
                        }

                        // Features are written after the fixed entries, so a feature named
                        // "sender" or "userName" replaces that value in the body. With duplicate
                        // feature names, the last one in the array wins.
                        mapMessage.setString(
                                xmMessage.getFeatures()[i].getName(),
                                xmMessage.getFeatures()[i].getValue());
                    }
                }
                return mapMessage;
            }
        });
    }

    public void publish(URI sender, XMEvent event, XMUser user)
                                                               throws RemoteException,
                                                               InvalidUserException,
                                                               EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    public void subscribe(XMEventListener aListener, XMEvent targetEvent, XMUser user)
                                                                                     throws EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    public void subscribe(URL webService, XMEvent targetEvent, XMUser user)
                                                                           throws EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    /**
     * Used by getEventDestination whenever no redirection leads to a registered queue.
     */
    public Destination getDefaultDestination() {
        return defaultDestination;
    }

    public void setDefaultDestination(Destination defaultDestination) {
        this.defaultDestination = defaultDestination;
    }

    private Destination defaultDestination;

    /**
     * Validates the user as raise does; a queue URI that was never registered throws
     * QueueNotFoundException.
     */
    public void queue(URI queue, URI sender, XMEvent event, XMMessage message, XMUser user)
                                                                                           throws RemoteException,
                                                                                           QueueNotFoundException,
                                                                                           InvalidUserException,
                                                                                           EventHandlerException {
        // The same check and logging order as raise. The event's own redirection is not consulted,
        // because the caller names the queue.
        Helper.invalidUser(log, user, userHandler);
        log.info("Putting into " + queue + " queue " + event.getUri() + " event sent by "
                 + sender);
        XMQueue xmQueue = getQueue(queue);
        if (xmQueue == null) {
            throw new QueueNotFoundException();
        }
        send(xmQueue.getDestination(), sender, event, message, user);
    }

    public void createQueue(URI queue, XMUser user) throws RemoteException,
                                                   QueueAlreadyExistsException,
                                                   InvalidUserException,
                                                   EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    public void destroyQueue(URI queue, XMUser user) throws RemoteException,
                                                    QueueNotFoundException,
                                                    InvalidUserException,
                                                    EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    public void subscribe(XMEventListener listener, URI queue, XMEvent event, XMUser user)
                                                                                           throws RemoteException,
                                                                                           QueueNotFoundException,
                                                                                           InvalidUserException,
                                                                                           EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    public void subscribe(URL listenerWebService, URI queue, XMEvent event, XMUser user)
                                                                                        throws RemoteException,
                                                                                        QueueNotFoundException,
                                                                                        InvalidUserException,
                                                                                        EventHandlerException {
        throw new EventHandlerException("not implemented");
    }

    /**
     * Created on the first registerQueue call; until then getQueue, getQueues and unregisterQueue
     * treat it as empty.
     */
    Map<URI, XMQueue> queueRegistry;

    public void registerQueue(XMQueue queue, XMUser user) throws XMException {

        Helper.checkNull(log, queue, "queue", true);
        log.info("Adding " + queue.getUri() + " to queues registry");
        if (queueRegistry == null) {
            queueRegistry = new HashMap<URI, XMQueue>();
        }
        // Keyed by the queue's own URI, so registering a second XMQueue with the same URI replaces
        // the first.
        queueRegistry.put(queue.getUri(), queue);
    }

    public void unregisterQueue(XMQueue queue, XMUser user) throws XMException {
        Helper.checkNull(log, queue, "queue", true);
        log.info("Removing " + queue.getUri() + " from queues registry");
        // Before any queue is registered the map is still null, and there is nothing to remove.
        if (queueRegistry != null) {
            // Removal matches by URI only, so any XMQueue carrying the same URI removes the
            // registered entry.
            queueRegistry.remove(queue.getUri());
        }
    }

    private XMQueue getQueue(URI queue) {
        if (queueRegistry == null)
            return null;
        return queueRegistry.get(queue);
    }

    /**
     * Returns null before the first registration, but an empty array once queues were registered
     * and all removed; for example, register q1 then unregister q1 gives length 0.
     */
    public URI[] getQueues(XMUser user) {
        if (queueRegistry != null) {
            return queueRegistry.keySet()
                    .toArray(new URI[queueRegistry.keySet().size()]);
        }
        return null;
    }

    /**
     * Created on the first registerRedirection call and keyed by event URI, so each event maps to
     * at most one queue.
     */
    Map<URI, URI> redirectionsRegistry;

    public void registerRedirection(EventQueueRedirection redirection, XMUser user)
                                                                                   throws XMException {
        Helper.checkNull(log, redirection, "queue", true);
        log.info("Adding [" + redirection.getEvent() + " -> " + redirection.getQueue()
                 + "] redirection to redirections registry");
        if (redirectionsRegistry == null) {
            redirectionsRegistry = new HashMap<URI, URI>();
        }
        // A second redirection for the same event replaces the first; for example, e1 -> q1 then
        // e1 -> q2 leaves only q2.
        redirectionsRegistry.put(redirection.getEvent(), redirection.getQueue());
    }

    public void unregisterRedirection(EventQueueRedirection redirection, XMUser user)
                                                                                     throws XMException {
        Helper.checkNull(log, redirection, "queue", true);
        log.info("Removing [" + redirection.getEvent() + "->" + redirection.getQueue()
                 + "] redirection from redirections registry");
        if (redirectionsRegistry != null) {
            // Only the event URI is used, so unregistering e1 -> q2 also removes a stored e1 ->
            // q1.
            redirectionsRegistry.remove(redirection.getEvent());
        }
    }

    /**
     * Returns null both when the map does not exist yet and when the event has no entry, and
     * getEventDestination treats both as "use the default".
     */
    private URI getRedirectedQueue(URI event) {
        if (redirectionsRegistry == null)
            return null;
        return redirectionsRegistry.get(event);
    }
}

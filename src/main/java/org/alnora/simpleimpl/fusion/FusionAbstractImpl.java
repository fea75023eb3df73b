/*
 * Holds the state that a fusion listener shares with its subclasses: its own URI, the KB facade,
 * the shared and communal ontologies, the event handler, the KB connection and a session factory.
 * Only the facade is set by the constructor; the rest must be set through setters before events
 * are handled. Subclasses read the protected fields directly and implement onEvent to dispatch
 * events.
 */
package org.alnora.simpleimpl.fusion;

import java.net.URI;

import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.fusion.XMFusion;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMKBFacade;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISessionFactory;

/**
 * A FUSION implementation.
 *
 * A XMFusion implementation working on a shared KB and a C-KB
 * (communal KB).
 */
public abstract class FusionAbstractImpl
    implements XMFusion, XMEventListener {

	protected URI uri;
	/**
	 * Unlike the other fields this one is private, so subclasses reach it only through
	 * getKbFacade.
	 */
	private XMKBFacade kbFacade;
	protected IOntology sharedKB;
	protected IOntology commKB;
	protected XMEventHandler eventHandler;
	protected IKbConnection kbConnection;
    protected ISessionFactory sessionFactory;

	public FusionAbstractImpl(XMKBFacade kbFacade){
		setKbFacade(kbFacade);
	}


    public URI getUri() {
		return (uri);
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

    public IOntology getCommKB() {
		return commKB;
	}
    public IOntology getSharedKB() {
        return sharedKB;
    }
	public void setSharedKB(IOntology sharedKB) {
		this.sharedKB = sharedKB;
	}
	public void setCommKB(IOntology commKB) {
		this.commKB = commKB;
	}
	public IKbConnection getKbConnection() {
		return kbConnection;
	}
	public void setKbConnection(IKbConnection kbConnection) {
		this.kbConnection = kbConnection;
	}

    public XMEventHandler getEventHandler() {
    	return eventHandler;
    }

    public void setEventHandler(XMEventHandler eventHandler) {
    	this.eventHandler = eventHandler;
    }

    public ISessionFactory getSessionFactory() {
		return sessionFactory;
	}


	public void setSessionFactory(ISessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

    /**
     * Subclasses decide here which events they act on.
     */
    public abstract void onEvent(URI sender, XMEvent event,
            XMMessage message, XMUser user);

	public XMKBFacade getKbFacade() {
		return kbFacade;
	}

	public void setKbFacade(XMKBFacade kbFacade) {
		this.kbFacade = kbFacade;
	}


}

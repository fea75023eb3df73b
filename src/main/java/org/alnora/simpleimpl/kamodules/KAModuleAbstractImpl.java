/*
 * Defines a base for document-analysis modules that react to events and leave the analysis itself
 * to subclasses. A NewDoc event sets off a fixed chain of steps. The module gets the document URI
 * from the message, creates two new ontologies through the connection, and hands their URIs to the
 * subclass's four-argument process. It then raises a NewRdf event that carries the document and
 * both repository URIs. The URI factory, connection, both parameter maps and event handler are
 * injected through setters and must all be set before the first NewDoc event arrives.
 */
package org.alnora.simpleimpl.kamodules;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMCorporaHandler;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.kamodules.KAModuleException;
import org.alnora.kernel.kamodules.XMKAModule;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.MessageUtils;
import org.alnora.uris.XMURIFactory;

public abstract class KAModuleAbstractImpl implements XMKAModule, XMEventListener {
	private Log log = LogFactory.getLog(KAModuleAbstractImpl.class);
	/**
	 * Returned by getUri for every user and used as the sender of the NewRdf event; stays null
	 * until setUri is called.
	 */
	protected URI uri = null;
	protected XMSourceHandler sourceHandler = null;
	protected XMCorporaHandler corporaHandler = null;
	protected XMEventHandler eventHandler = null;
	protected IKbConnection connection = null;
	protected ISessionFactory sessionFactory = null;
	protected XMURIFactory uriFactory = null;
	/**
	 * Creation parameters for each new domain ontology; onEvent puts the new URI under
	 * "ontology.uri" in this same map, so the setter's map is changed in place and the last
	 * event's URI stays in it.
	 */
	protected Map<String, Object> localDomainRepositoryParameters = null;
	/**
	 * Same role as the domain map, for the comm ontology; it must also be non-null before the
	 * first NewDoc event.
	 */
	protected Map<String, Object> localCommRepositoryParameters = null;
	/**
	 * ODF unless replaced through setSharedFormat.
	 */
	protected XMSharedFormat sharedFormat = XMSharedFormat.ODF;
	
	/**
	 * Returns a shared format type
	 */
	public XMSharedFormat getSharedFormat() {
		return sharedFormat;
	}

	/**
	 * Sets the shared format type.
	 */
	public void setSharedFormat(XMSharedFormat sharedFormat) {
		this.sharedFormat = sharedFormat;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}
	

	/**
	 * The user is not consulted, so every caller gets the same value.
	 */
	public URI getUri(XMUser user) throws RemoteException, InvalidUserException, KAModuleException {
		return uri;
	}
	
	/**
	 * onEvent calls only this four-argument form, after both repositories exist and before the
	 * NewRdf event is raised.
	 */
	public abstract void process(URI doc, URI localDomainRepository, URI localCommRepository, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;
	public abstract XMRDFModel process(URI doc, XMRDFModel model, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;
	public abstract XMRDFModel process(URI doc, URI repository, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

	public abstract void learnKnowledgeModel(URI localDomainRepository, URI localCommRepository, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;
	public abstract void updateKnowledgeModel(URI localCommRepository, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

	public abstract XMRDFModel getMetadata(XMUser user) throws RemoteException, InvalidUserException, KAModuleException;
	public abstract XMRDFModel getMetadata(XMUser user, URI doc) throws RemoteException, InvalidUserException, KAModuleException;
	public abstract void updateConfiguration(XMRDFModel config, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

	/**
	 * Any event whose URI is not NewDoc is ignored. Any exception, such as a malformed URI from
	 * the factory, a failing createOntology or a failure in process, is logged and swallowed. The
	 * remaining steps are then skipped and no NewRdf event is raised.
	 */
	public void onEvent(URI theSender, XMEvent theEvent, XMMessage itsArg, XMUser user) {
		try {
			if (isNewDocEvent(theEvent)) {
				// got a NewDoc event
				log.info("NewDocument event: " + theEvent.getUri());
				
				// extract the document URI
				URI document = MessageUtils.getDocumentUri(itsArg);
				log.info("NewDocument event document: " + document);
				
				// create local domain repository
				URI localDomainRepository = new URI(uriFactory.getUriWithNamespace("http://www.kamodule.example/localdomainrepository/"));
				// The new URI reaches createOntology through the parameter map; the ontology is
				// closed at once because only its URI is passed on to process.
				this.localDomainRepositoryParameters.put("ontology.uri", localDomainRepository);
				IOntology localDomainRepositoryOntology = connection.createOntology(this.localDomainRepositoryParameters);
				connection.closeOntology(localDomainRepositoryOntology);
				log.info("Created local domain repository: " + localDomainRepository);
				
				// create local comm repository
				URI localCommRepository = new URI(uriFactory.getUriWithNamespace("http://www.kamodule.example/localcommrepository/"));
				// Repeats the domain steps with the comm namespace and the comm parameter map.
				this.localCommRepositoryParameters.put("ontology.uri", localCommRepository);
				IOntology localCommRepositoryOntology = connection.createOntology(this.localCommRepositoryParameters);
				connection.closeOntology(localCommRepositoryOntology);
				log.info("Created local COMM repository: " + localCommRepository);
				
				// process the new document
				this.process(document, localDomainRepository, localCommRepository, user);
				
				// create NewRdf event
				URI sender = this.uri;
				
				// The event gets the NewRdf URI and the current time in milliseconds, and the
				// message carries the document plus both repository URIs.
				XMEvent xevent = new XMEvent();
				XMMessage xmessage = MessageUtils.createXMessage(document, localDomainRepository, localCommRepository);
				
				xevent.setUri(InfrastructureOntologySupport.EVENT_NEWRDF.asJavaURI());
				xevent.setTimeStamp(System.currentTimeMillis());
				
				log.info("Raising NewRdf event: " + xevent.getUri());
				// The sender is this.uri, so it is null when setUri was never called.
				this.eventHandler.raise(sender, xevent, xmessage, user);
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}
	
	protected boolean isNewDocEvent(XMEvent theEvent) {
		// java.net.URI.equals returns false for a null argument, so an event without a URI is not
		// treated as NewDoc.
		return InfrastructureOntologySupport.EVENT_NEWDOC.asJavaURI().equals(theEvent.getUri());
	}
	
	public XMSourceHandler getSourceHandler() {
		return sourceHandler;
	}

	public void setSourceHandler(XMSourceHandler sourceHandler) {
		this.sourceHandler = sourceHandler;
	}

	public XMCorporaHandler getCorporaHandler() {
		return corporaHandler;
	}

	public void setCorporaHandler(XMCorporaHandler corporaHandler) {
		this.corporaHandler = corporaHandler;
	}

	public XMEventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * onEvent raises the NewRdf event through this handler.
	 */
	public void setEventHandler(XMEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public IKbConnection getConnection() {
		return connection;
	}

	/**
	 * onEvent creates and closes both repository ontologies through this connection.
	 */
	public void setConnection(IKbConnection connection) {
		this.connection = connection;
	}

	public ISessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(ISessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public XMURIFactory getUriFactory() {
		return uriFactory;
	}

	/**
	 * onEvent asks this factory for both repository URIs.
	 */
	public void setUriFactory(XMURIFactory uriFactory) {
		this.uriFactory = uriFactory;
	}

	public Map<String, Object> getLocalDomainRepositoryParameters() {
		return localDomainRepositoryParameters;
	}

	public void setLocalDomainRepositoryParameters(Map<String, Object> localDomainRepositoryParameters) {
		this.localDomainRepositoryParameters = localDomainRepositoryParameters;
	}

	public Map<String, Object> getLocalCommRepositoryParameters() {
		return localCommRepositoryParameters;
	}

	public void setLocalCommRepositoryParameters(Map<String, Object> localCommRepositoryParameters) {
		this.localCommRepositoryParameters = localCommRepositoryParameters;
	}
}

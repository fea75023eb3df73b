/*
 * Stages RDF statement models in newly created local repositories and announces them through an
 * event, so a later module can read them. addStatements and removeStatements follow one path:
 * checkParameters validates the input and the user, createAndImportLocalRepository imports each
 * non-null model under a repository URI, and raiseEvent sends a message carrying the document and
 * those URIs. The collaborators sit in protected fields filled only by setters, so all five must
 * be set before either public method is called. The provenance subclass in this document reuses
 * these protected helpers and adds a serialization check.
 */
package org.alnora.kernel.kbfacade;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.EventHandlerException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.MessageUtils;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.uris.XMURIFactory;

/**
 * Class acting as a facade for handling rdf statements without their features of provenance.
 * When adding or removing statements, they are stored in a local repository, and an event is raised,
 * so that the next module can retrieve those statements.
 *
 */

public class XMRDFWithoutProvenanceHandler {

    private static final Log LOG = LogFactory.getLog(XMRDFWithoutProvenanceHandler.class);

    /**
     * Becomes the sender of every raised event; it stays null until setUri is called.
     */
    protected URI uri;
    /**
     * Passed to Helper.invalidUser so checkParameters can validate the calling user.
     */
    protected XMUserHandler userHandler;
    /**
     * Supplies the string from which each local repository URI is built.
     */
    protected XMURIFactory uriFactory;
    /**
     * Knowledge base connection in which SemUtils creates and fills each local repository.
     */
    protected IKbConnection connection;
    /**
     * Delivers the events built in raiseEvent.
     */
    protected XMEventHandler eventHandler;

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }

    public void setUriFactory(XMURIFactory uriFactory) {
        this.uriFactory = uriFactory;
    }

    public void setConnection(IKbConnection connection) {
        this.connection = connection;
    }

    public void setEventHandler(XMEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public XMRDFWithoutProvenanceHandler() {
        super();
    }


    /**
     * write all domain and COMM statements (if not null) into a new sesame local repository
     * raise new rdf event
     *
     * @param domainStatements
     * @param commStatements
     * @param document
     * @throws RemoteException
     * @throws RDFHandlerException if local repositories cannot be created or statements cannot be stored in
     */

    public void addStatements(XMRDFModel domainStatements, XMRDFModel commStatements,
                              URI document, XMUser user)
            throws RemoteException, RDFHandlerException,InvalidSerializationLanguageException, InvalidUserException {
        // Validation runs first, so no repository is created when both models are null or the user
        // is rejected.
        checkParameters(domainStatements, commStatements, user);
        URI localDomainRepository = null;
        // Only a non-null model gets a repository; for example, a domain-only call leaves the COMM
        // repository URI null in the message.
        if (domainStatements != null)
            localDomainRepository = createAndImportLocalRepository(
                "http://www.x-media-project.org/localdomainrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent",
                domainStatements);
        URI localCOMMRepository = null;
        if (commStatements!=null)
            localCOMMRepository = createAndImportLocalRepository(
                "http://www.x-media-project.org/localcommrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore", commStatements);
        XMMessage xmessage =
                MessageUtils.createXMessage(document, localDomainRepository, localCOMMRepository);
        // Only this event type sets an addition apart from a removal, because the message is built
        // the same way in removeStatements.
        raiseEvent(InfrastructureOntologySupport.EVENT_NEWRDF.asJavaURI(), xmessage, user);
    }

    /**
     * write all domain and COMM statements (if not null) into a new sesame local repository
     * raise deleted rdf event
     *
     * @param domainStatements
     * @param commStatements
     * @param document
     * @throws RemoteException
     * @throws RDFHandlerException if local repositories cannot be created or statements cannot be stored in
     */

    public void removeStatements(XMRDFModel domainStatements, XMRDFModel commStatements,
                                 URI document, XMUser user)
            throws RemoteException, RDFHandlerException,InvalidSerializationLanguageException, InvalidUserException {
        checkParameters(domainStatements, commStatements, user);
        URI localDomainRepository = null;
        // Statements to remove are still imported into a new repository, because the event carries
        // only repository URIs and the receiver reads the statements from there.
        if (domainStatements != null)
            localDomainRepository = createAndImportLocalRepository(
                "http://www.x-media-project.org/localdomainrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent",
                domainStatements);
        URI localCOMMRepository = null;
        if (commStatements!=null)
            localCOMMRepository = createAndImportLocalRepository(
                "http://www.x-media-project.org/localcommrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore", commStatements);
        XMMessage xmessage =
                MessageUtils.createXMessage(document, localDomainRepository, localCOMMRepository);
        // Deleted-RDF event, with the same message layout as in addStatements.
        raiseEvent(InfrastructureOntologySupport.EVENT_DELETEDRDF.asJavaURI(), xmessage, user);
    }

    protected void checkParameters(XMRDFModel domainStatements,
                                   XMRDFModel commStatements,XMUser user)
            throws RemoteException, InvalidUserException, InvalidSerializationLanguageException {
        // At least one model is required. This unchecked exception is thrown before the user
        // check, so a call with both models null fails here whatever the user.
        if ((domainStatements == null) && (commStatements == null)) {
            String message =
                    "domainStatements and commStatements are both null: one of them must be not null.";
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }
        // Runs after the null check; the provenance subclass calls this method and then adds its
        // serialization check.
        Helper.invalidUser(LOG, user, userHandler);
    }

    protected URI createAndImportLocalRepository(String repositoryNamespace, String repositoryType,
                                                 XMRDFModel statements)
            throws RDFHandlerException {
        URI localRepository = null;
        try {
            // The repository URI is parsed from the factory string for the namespace; a malformed
            // string raises URISyntaxException.
            localRepository = new URI(uriFactory.getUriWithNamespace(repositoryNamespace));
            LOG.info("Creating and importing " + localRepository + " repository");
            // The repository type string is passed through unchanged and interpreted only by
            // SemUtils.
            SemUtils.createAndImportRepository(connection, localRepository, repositoryType,
                    statements);
            return localRepository;
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage());
            throw new RDFHandlerException(e);
        } catch (XMException e) {
            LOG.error(e.getMessage());
            throw new RDFHandlerException(e);
        }
    }

    protected void raiseEvent(URI event, XMMessage xmessage, XMUser user)
            throws RDFHandlerException {
        // Requires setUri to have been called; otherwise the event goes out with a null sender.
        URI sender = this.uri;
        // The timestamp comes from the overridable getTimeStamp, not straight from the clock.
        XMEvent xevent = new XMEvent(event, this.getTimeStamp());
        LOG.info("Raising event: " + xevent.getUri());
        try {
           // The three checked failures of raise are each logged and rewrapped, so callers handle
           // only RDFHandlerException.
           eventHandler.raise(sender, xevent, xmessage, user);
        } catch (RemoteException e) {
            LOG.error(e.getMessage());
            throw new RDFHandlerException(e);
        } catch (InvalidUserException e) {
            LOG.error(e.getMessage());
            throw new RDFHandlerException(e);
        } catch (EventHandlerException e) {
            LOG.error(e.getMessage());
            throw new RDFHandlerException(e);
        }
    }

    /**
     * Milliseconds since the epoch, used only to stamp raised events.
     */
    protected long getTimeStamp() {
        return System.currentTimeMillis();
    }
}

/*
 * Merges annotation repositories into the shared and communal knowledge bases in response to
 * events, without any matching step. onEvent compares the incoming event URI with the new-RDF and
 * deleted-RDF constants and hands off to the matching handler. Each handler reads the domain, COMM
 * and document URIs from the message, adds or removes the annotations through the KB facade,
 * raises a fused-RDF event and then deletes the local repositories. Failures while reading or
 * merging raise a fusion-failed event instead. raiseEvent reads the uri and eventHandler fields,
 * so the constructor must fill them before any event arrives.
 */
package org.alnora.simpleimpl.fusion;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.EventHandlerException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMKBFacade;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OntologyDeletionException;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.MessageUtils;

/**
 * A simple fusion implementation.
 *
 * It adds all annotations to the communal KB.
 *
 * It does NOT invoke a Ontology Matching service!
 *
 */
public class FakeFusion extends FusionAbstractImpl{
    /** Logger. */
	private static final Log LOG =
        LogFactory.getLog(FakeFusion.class);

	/**
	 * The facade goes to the superclass constructor and the other collaborators are stored through
	 * setters; none of them is checked for null here, so a null argument only fails later, when a
	 * handler or raiseEvent uses it.
	 */
	public FakeFusion(URI uri,
			XMEventHandler eventHandler,
			IKbConnection aktConnection,
			IOntology sharedOnts,
			IOntology commOnt,
			ISessionFactory sessionFactory,
			XMKBFacade kbFacade){
		super(kbFacade);
		LOG.info("Starting fusion (fake version)...");
		this.setUri(uri);
		this.setEventHandler(eventHandler);
		this.setSharedKB(sharedOnts);
		this.setCommKB(commOnt);
		this.setKbConnection(aktConnection);
		this.setSessionFactory(sessionFactory);
		LOG.info("Fusion started.");
	}

    protected String getLanguage() {
        return "http://www.x-media-project/rdf/serialization/languages/trix";
    }

    /**
     * The constant is the receiver of equals, so an event whose URI is null gives false here
     * instead of throwing; the same holds for isDeletedRdfEvent.
     */
    protected boolean isNewRdfEvent(XMEvent event) {
        return InfrastructureOntologySupport.EVENT_NEWRDF.asJavaURI().equals(event.getUri());
    }

    protected boolean isDeletedRdfEvent(XMEvent event) {
        return InfrastructureOntologySupport.EVENT_DELETEDRDF.asJavaURI().equals(event.getUri());
    }

    /**
     * Passing null as the domain repository makes raiseEvent build a message holding only the
     * document URI.
     */
    protected void raiseNewFusedRDFEvent(URI document, XMUser user) {
        raiseEvent(InfrastructureOntologySupport.EVENT_NEWFUSEDRDF.asJavaURI(), document, null, null, user);
    }

    protected void raiseFusionFailedEvent(URI document, URI localDomainRepository, URI localCommRepository, XMUser user) {
        raiseEvent(InfrastructureOntologySupport.EVENT_FUSIONFAILED.asJavaURI(), document,
                localDomainRepository, localCommRepository, user);
    }

    /**
     * Raises a general event related to a Fusion event.
     * @param event       the type of event
     * @param document    the document
     * @param localDomainRepository   the local domain repository
     * @param localCommRepository   the local COMM repository
     * @param user        the user
     */
    protected void raiseEvent(
            URI event,
            URI document,
            URI localDomainRepository,
            URI localCommRepository,
            XMUser user){
        URI sender = this.uri;
        XMEvent xevent = new XMEvent(event, this.getTimeStamp());
        XMMessage xmessage = null;
        // Only the domain repository decides which message is built: a failed event with a domain
        // URI and a null COMM URI still uses the three-argument form, while a null domain URI
        // drops both repositories from the message.
        if (localDomainRepository != null) {
            xmessage = MessageUtils.createXMessage(document, localDomainRepository, localCommRepository);
        } else {
            xmessage = MessageUtils.createXMessage(document);
        }
        LOG.info("Raising event: " + xevent.getUri());

        // Errors while raising are printed and swallowed, so the calling handler carries on, for
        // example to delete the local repositories after the fused event.
        try {
            this.eventHandler.raise(
                sender,
                xevent,
                xmessage,
                user);
        }
        catch(RemoteException re) {
        	re.printStackTrace();
        } catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (EventHandlerException e) {
			e.printStackTrace();
		}
    }


    /**
     * Incoming event handling.
     * @param sender the sender (URI)
     * @param event  the event raised
     * @param message the message content
     * @param user the user
     */
    public void onEvent(URI sender, XMEvent event,
            XMMessage message, XMUser user) {
        LOG.info("\n\n----------------------\n" +
                "Event " + event.getUri() + " occurred.\n");
        // Any event that is neither new-RDF nor deleted-RDF is only logged, with no reply event.
        if (isNewRdfEvent(event)) {
            handleNewRdfEvent(sender, event, message, user);
        } else if (isDeletedRdfEvent(event)) {
            handleDeletedRdfEvent(sender, event, message, user);
        } else {
            LOG.info("Event not handled.");
        }
    }

    public void handleNewRdfEvent(URI sender, XMEvent event,
            XMMessage message, XMUser user) {
        // These are declared null outside the try so the catch blocks can report whatever was read
        // before a failure; if reading the COMM URI throws, the failed event carries the domain
        // URI with null COMM and document.
        URI localDomainOntology = null;
        URI localCommOntology = null;
        URI document = null;
        try {
            localDomainOntology = MessageUtils.getDomainRepositoryUri(message);
            localCommOntology = MessageUtils.getCOMMRepositoryUri(message);
            document = MessageUtils.getDocumentUri(message);
            LOG.info("Fusing annotations produced by " + sender);
            // Merging comes before the event and the deletions, so if addAnnotations throws, no
            // fused event is raised and both local repositories are kept.
            getKbFacade().addAnnotations(localDomainOntology, localCommOntology, sharedKB, commKB);
            raiseNewFusedRDFEvent(document, user);
            // Each repository is deleted only when its URI is present; if deleting the domain
            // repository throws, the COMM repository is not deleted.
            if (localDomainOntology != null) {
                kbConnection.deleteOntology(localDomainOntology.toString());
                LOG.info("Local domain repository: " + localDomainOntology + " deleted (on new rdf).");
            }
            if (localCommOntology != null) {
                kbConnection.deleteOntology(localCommOntology.toString());
                LOG.info("Local COMM repository: " + localCommOntology + " deleted (on new rdf)");
            }
        } catch (URISyntaxException e) {
            LOG.fatal(e.getMessage(), e);
            raiseFusionFailedEvent(document, localDomainOntology, localCommOntology, user);
        } catch (XMException e) {
            LOG.fatal(e.getMessage(), e);
            raiseFusionFailedEvent(document, localDomainOntology, localCommOntology, user);
        } catch (RemoteException e) {
            LOG.fatal(e.getMessage(), e);
            raiseFusionFailedEvent(document, localDomainOntology, localCommOntology, user);
        } catch (OntologyDeletionException e) {
            LOG.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public void handleDeletedRdfEvent(URI sender, XMEvent event,
            XMMessage message, XMUser user) {
        URI localDomainOntology = null;
        URI localCommOntology = null;
        URI document = null;
        try {
            localDomainOntology = MessageUtils.getDomainRepositoryUri(message);
            localCommOntology = MessageUtils.getCOMMRepositoryUri(message);
            document = MessageUtils.getDocumentUri(message);
            LOG.info("Fusing annotations produced by " + sender);
            getKbFacade().removeAnnotations(localDomainOntology, localCommOntology, sharedKB, commKB);
            // The same fused-RDF event is raised as in the new-RDF path, so listeners cannot tell
            // an addition from a removal by the event type.
            raiseNewFusedRDFEvent(document, user);
            if (localDomainOntology != null) {
                kbConnection.deleteOntology(localDomainOntology.toString());
                LOG.info("Local domain repository: " + localDomainOntology + " deleted (on deleted rdf)");
            }
            if (localCommOntology != null) {
                kbConnection.deleteOntology(localCommOntology.toString());
                LOG.info("Local COMM repository: " + localCommOntology + " deleted (on deleted rdf)");
            }
        } catch (URISyntaxException e) {
            LOG.fatal(e.getMessage(), e);
            raiseFusionFailedEvent(document, localDomainOntology, localCommOntology, user);
        } catch (XMException e) {
            LOG.fatal(e.getMessage(), e);
            raiseFusionFailedEvent(document, localDomainOntology, localCommOntology, user);
        } catch (RemoteException e) {
            LOG.fatal(e.getMessage(), e);
            raiseFusionFailedEvent(document, localDomainOntology, localCommOntology, user);
        } catch (OntologyDeletionException e) {
            LOG.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Milliseconds since the epoch, stamped onto every event that raiseEvent creates; subclasses
     * can override it, for example to get fixed times.
     */
    protected long getTimeStamp() {
        return System.currentTimeMillis();
    }

}

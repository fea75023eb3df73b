package org.alnora.simpleimpl.indexers;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.indexers.IndexerException;
import org.alnora.kernel.indexers.XMIndexer;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.MessageUtils;

/**
 * Base for indexers that index a newly published document when the new-document event arrives.
 */
public abstract class XMIndexerEventListener implements XMIndexer, XMEventListener
{
    // The user handler.
    protected XMUserHandler userHandler;

    // The logging object.
    private final static Log log = LogFactory.getLog(XMIndexerEventListener.class);

    /**
     * Supplies the index that onEvent adds documents to for the given user.
     */
    abstract protected URI getIndexForOnEvent(XMUser user) throws IndexerException, InvalidUserException;

    /**
     * @return the {@link org.alnora.kernel.handlers.XMUserHandler}
     */
    public XMUserHandler getUserHandler()
    {
	return userHandler;
    }

    /**
     * @param userHandler the {@link org.alnora.kernel.handlers.XMUserHandler}
     */
    public void setUserHandler(XMUserHandler userHandler)
    {
	// The final true flag is passed on to Helper.checkNull along with the handler.
	Helper.checkNull(log,
			 new Object[]{userHandler},
			 new String[]{"User handler"},
			 true);

	this.userHandler = userHandler;
    }

    /**
     * The method is invoked when there is a new notification for this event listener.
     *
     * @param theSender The URI of the sending entity.
     * @param theEvent  The published event.
     * @param itsArg    The notification itself.
     * @param user      The XMUser firing the new notification.
     */
    public void onEvent(URI theSender, XMEvent theEvent, XMMessage itsArg, XMUser user) {
	// The event, message and user are checked first, because theEvent.getUri() and the user check
	// below dereference them.
	Helper.checkNull(log, new Object[]{theEvent, itsArg, user},
			 new String[]{"Event", "Message", "User"},
			 true);

	// Check the user for validity.
	try {
	    // An invalid user is logged and the event is dropped, so no exception reaches the
	    // publisher.
	    Helper.invalidUser(log, user, userHandler);
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	    return;
	}

	log.info("on event start: Event uri=" + theEvent.getUri());

	// Check the event uri.
	if (theEvent.getUri().toString().equals(InfrastructureOntologySupport.EVENT_NEWDOC.toString())) {
	    try {
		// Obtain the document being published.
		URI resourceToIndex = MessageUtils.getDocumentUri(itsArg);

		// Obtain the index to use
		URI indexForOnEvent = getIndexForOnEvent(user);

		// Run index process
		addOrUpdateResourceToIndex(indexForOnEvent, resourceToIndex, null, user);

	    } catch (Exception e) {
		// Indexing failures are logged only, so the closing log line below still runs.
		log.error("Some error occurs in onEvent method.", e);
	    }
	}

	log.info("on event is over: Event uri=" + theEvent.getUri());
    }
}

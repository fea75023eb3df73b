package org.alnora.kernel.eventllisteners;

import java.net.URI;

import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;

/**
 *  Description of Class XMEventListener: This class allows for an Object to be called with respect to an Event!
 */
public interface XMEventListener {

    /**Handles the event q.
     * @param queueUri - uri of the queue in which the event is found
     * @param event - The event being handeled
     * @param message - the properties to which some listeners can use to decide 
     * @param user - the user on whose behalf the event is handled
*/
    public void onEvent(URI queueUri, XMEvent event, XMMessage message, XMUser user);
}

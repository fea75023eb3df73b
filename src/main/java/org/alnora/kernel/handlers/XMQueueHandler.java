/*
 * Declares queue operations that each take the acting XMUser, with createQueue returning an
 * XMQueue from a URI that the queue, dequeue and destroyQueue methods take.
 */
package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.queues.XMQueue;

public interface XMQueueHandler {

    public XMQueue createQueue(URI kaURI, XMUser user);
    public void destroyQueue(XMQueue queue, XMUser user);
    public void queue(XMQueue queue, XMMessage message, int priority, long expiration, XMUser user);
    public XMMessage dequeue(XMQueue queue, XMUser user);

}

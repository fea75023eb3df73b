/*
 * Turns each JMS map message into one call of the wrapped listener's onEvent. The map's names are
 * walked once to collect the features, then the fixed entries are read by name to build the event,
 * the user and the sender URI. A JMSException or a malformed URI is logged and that event is not
 * passed on, while other failures leave onMessage unhandled.
 */
package org.alnora.simpleimpl.handlers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMMessageFeature;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;

/**
 * Hands the map messages sent by XMEventHandlerImpl to an XMEventListener: sender, event, user
 * and the message's features are rebuilt from the map's entries. Every entry that is not one of
 * the fixed ones becomes a feature.
 */
public class XMEventListenerAdapter implements MessageListener {

    private static final Log LOG = LogFactory.getLog(XMEventListenerAdapter.class);

    /**
     * Every name here is read on its own below, so adding a fixed entry both needs code that reads
     * it and keeps it out of the features.
     */
    private static final List<String> FIXED_ENTRIES = Arrays.asList(new String[] { "sender", "event",
            "timestamp", "userURI", "userToken", "userName" });

    private final XMEventListener listener;

    public XMEventListenerAdapter(XMEventListener listener) {
        this.listener = listener;
    }

    public void onMessage(Message message) {
        try {
            // Any other message type fails this cast with a ClassCastException, which is not
            // caught.
            MapMessage map = (MapMessage) message;
            List<XMMessageFeature> features = new ArrayList<XMMessageFeature>();
            for (Enumeration<?> names = map.getMapNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                if (!FIXED_ENTRIES.contains(name)) {
                    // getString converts non-string map values by the JMS MapMessage rules, so a
                    // feature sent as a number arrives as its text.
                    features.add(new XMMessageFeature(name, map.getString(name)));
                }
            }
            // The timestamp travels as text; a non-numeric value throws NumberFormatException,
            // which is not caught here.
            XMEvent event = new XMEvent(new URI(map.getString("event")),
                    Long.parseLong(map.getString("timestamp")));
            XMUser user = new XMUser(map.getString("userName"), new URI(map.getString("userURI")),
                    map.getString("userToken"));
            // Feature order follows the map's name enumeration, which JMS does not fix.
            listener.onEvent(new URI(map.getString("sender")), event,
                    new XMMessage(features.toArray(new XMMessageFeature[features.size()])), user);
        } catch (JMSException e) {
            LOG.error("Cannot read the event message " + message, e);
        } catch (URISyntaxException e) {
            LOG.error("Cannot read the event message " + message, e);
        }
    }
}

/*
 * Tests the event handler bean: delivery of a raised event to a listener, sending to a registered
 * JMS queue directly or through an event redirection, and refusal of an unknown user or queue.
 * Each test instance uses a random event type, so listeners and redirections of other tests do not
 * match its events. Admin is logged in anew wherever a valid user is needed.
 */
package org.alnora.simpleimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;

import org.alnora.EventProbe;
import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.QueueNotFoundException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.queues.EventQueueRedirection;
import org.alnora.kernel.queues.XMQueueImpl;
import org.alnora.simpleimpl.utils.MessageUtils;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/** Events raised through the event handler of the kernel's context. */
public class XMEventHandlerImplTest {

	/**
	 * Random per instance, and JUnit makes one instance per test.
	 */
	private final String type = "urn:test:event:" + UUID.randomUUID();

	private XMEventHandlerImpl handler() throws Exception {
		return (XMEventHandlerImpl) KernelContext.bean("eventHandler");
	}

	private XMUser admin() throws Exception {
		return ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
	}

	@Test
	public void listenerGetsTheRaisedEvent() throws Exception {
		// Slots hold sender, event, message and user, in that order, as the listener receives
		// them.
		final Object[] got = new Object[4];
		// A count of one, released by the first delivery.
		final CountDownLatch latch = new CountDownLatch(1);
		DefaultMessageListenerContainer container = EventProbe.listen(type, new XMEventListener() {
			public void onEvent(URI sender, XMEvent event, XMMessage message, XMUser user) {
				got[0] = sender; got[1] = event; got[2] = message; got[3] = user;
				latch.countDown();
			}
		});
		XMUser admin = admin();
		XMEvent event = new XMEvent(new URI(type), 42);
		XMMessage message = MessageUtils.createXMessage(new URI("urn:test:doc"), new URI("urn:test:domain"), null);
		try {
			// the topic subscription is made in the background: raise until it is there
			for (int i = 0; i < 50 && !latch.await(200, TimeUnit.MILLISECONDS); i++)
				handler().raise(new URI("urn:test:sender"), event, message, admin);
		} finally {
			// Shut down in finally, so the listener stops even when raise throws.
			container.shutdown();
		}
		assertEquals(new URI("urn:test:sender"), got[0]);
		assertEquals(event, got[1]);
		assertEquals(message, got[2]);
		// After delivery, event and message are equal to the originals and have the same hash
		// codes.
		assertEquals(event.hashCode(), got[1].hashCode());
		assertEquals(message.hashCode(), got[2].hashCode());
		// Throws NotSerializableException if the message cannot be Java-serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(message);
		XMUser user = (XMUser) got[3];
		// The user arrives with the same URI and token and is still valid in the user handler.
		assertEquals(admin.getUri(), user.getUri());
		assertEquals(admin.getToken(), user.getToken());
		assertTrue(((XMUserHandler) KernelContext.bean("userHandler")).isValid(user));
	}

	@Test
	public void queueAndRedirectionSendToTheQueue() throws Exception {
		XMUser admin = admin();
		URI queueUri = new URI("urn:test:queue:" + UUID.randomUUID());
		// The JMS queue is named after the queue URI.
		ActiveMQQueue destination = new ActiveMQQueue(queueUri.toString());
		handler().registerQueue(new XMQueueImpl(queueUri, destination), admin);
		EventQueueRedirection redirection = new EventQueueRedirection();
		redirection.setEvent(new URI(type));
		redirection.setQueue(queueUri);
		handler().registerRedirection(redirection, admin);
		JmsTemplate template = new JmsTemplate((ConnectionFactory) KernelContext.bean("jmsConnectionFactory"));
		// receive returns null when nothing arrives within five seconds, so a lost message fails
		// the test instead of blocking it.
		template.setReceiveTimeout(5000);

		// queue sends straight to the registered queue: the sender goes in the map body, and the
		// event type goes in a string property.
		handler().queue(queueUri, new URI("urn:test:queued"), new XMEvent(new URI("urn:test:other"), 1), null, admin);
		MapMessage queued = (MapMessage) template.receive(destination);
		assertEquals("urn:test:queued", queued.getString("sender"));
		assertEquals("urn:test:other", queued.getStringProperty("eventType"));

		// Raising an event of the redirected type sends it to the queue as well.
		handler().raise(new URI("urn:test:redirected"), new XMEvent(new URI(type), 2), null, admin);
		assertEquals("urn:test:redirected", ((MapMessage) template.receive(destination)).getString("sender"));
		handler().unregisterRedirection(redirection, admin);
		handler().unregisterQueue(new XMQueueImpl(queueUri), admin);
	}

	@Test
	public void invalidUserRefused() throws Exception {
		// A user that never logged in, so its token is not known to the user handler.
		XMUser nobody = new XMUser("nobody", new URI("urn:test:nobody"), "no-token");
		try {
			handler().raise(new URI("urn:test:sender"), new XMEvent(new URI(type), 1), null, nobody);
			fail();
		} catch (InvalidUserException e) {
			// expected
		}
		URI queueUri = new URI("urn:test:queue:" + UUID.randomUUID());
		handler().registerQueue(new XMQueueImpl(queueUri, new ActiveMQQueue(queueUri.toString())), admin());
		try {
			// Sending to a registered queue is refused too, which shows the user check applies to
			// queue and not only to raise.
			handler().queue(queueUri, new URI("urn:test:sender"), new XMEvent(new URI(type), 1), null, nobody);
			fail();
		} catch (InvalidUserException e) {
			// The queue is unregistered with a valid admin.
			handler().unregisterQueue(new XMQueueImpl(queueUri), admin());
		}
	}

	@Test(expected = QueueNotFoundException.class)
	public void unknownQueueRefused() throws Exception {
		// This queue URI was never registered.
		handler().queue(new URI("urn:test:queue:" + UUID.randomUUID()), new URI("urn:test:sender"), new XMEvent(new URI(type), 1), null, admin());
	}
}

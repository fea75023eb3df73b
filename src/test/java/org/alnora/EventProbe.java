package org.alnora;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.simpleimpl.handlers.XMEventListenerAdapter;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Listens, as a caller's listener bean would, to the events of one type on the kernel's topic.
 * start returns once the subscription stands, so that no event raised afterwards is missed.
 */
public class EventProbe implements XMEventListener {

	private static final URI PROBE = URI.create("urn:test:probe");

	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private DefaultMessageListenerContainer container;

	/** A started container handing the events of one type on the kernel's topic to the listener. */
	public static DefaultMessageListenerContainer listen(String eventType, XMEventListener listener) throws Exception {
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory((ConnectionFactory) KernelContext.bean("jmsConnectionFactory"));
		container.setDestination((Destination) KernelContext.bean("eventsTopic"));
		// Only messages whose eventType property equals this type reach the listener.
		container.setMessageSelector("eventType = '" + eventType + "'");
		container.setMessageListener(new XMEventListenerAdapter(listener));
		// Initialises the container. start below waits for a first delivery rather than assuming
		// the subscription already stands.
		container.afterPropertiesSet();
		return container;
	}

	/**
	 * Runs on a consumer thread of the container; the blocking queue hands each event to the test
	 * thread.
	 */
	public void onEvent(URI sender, XMEvent event, XMMessage message, XMUser user) {
		events.add(new Object[] { sender, event, message, user });
	}

	public static EventProbe start(URI eventType, XMUser user) throws Exception {
		EventProbe probe = new EventProbe();
		probe.container = listen(eventType.toString(), probe);
		XMEventHandler handler = KernelContext.bean("eventHandler");
		// Raises probe events until one comes back: at most 50 tries 200 ms apart, about 10
		// seconds. If none returns, start still returns after the last try.
		for (int i = 0; i < 50 && probe.events.poll(200, TimeUnit.MILLISECONDS) == null; i++)
			handler.raise(PROBE, new XMEvent(eventType, System.currentTimeMillis()), new XMMessage(), user);
		// Drops probe events already queued, so next sees only later ones.
		probe.events.clear();
		return probe;
	}

	/** The next event raised by another sender than the probe: sender, event, message, user. */
	public Object[] next() throws InterruptedException {
		Object[] event;
		// Probe events raised by start can still arrive late, so they are skipped. Returns null
		// after 20 seconds with no event.
		do
			event = events.poll(20, TimeUnit.SECONDS);
		while (event != null && PROBE.equals(event[0]));
		return event;
	}

	public void stop() {
		// Stops the container's consumers; the probe receives nothing after this.
		container.shutdown();
	}
}

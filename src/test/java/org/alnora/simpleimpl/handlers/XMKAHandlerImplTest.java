/*
 * Tests the KA handler from the kernel's context with a Module that records every forwarded call.
 * The first test registers the module, drives each handler operation in turn and checks the exact
 * order of recorded calls, then unregisters it and expects a KAModuleException. The second test
 * gives the module a knowledge-base connection, a URI factory and the event handler, then
 * subscribes it to NEWDOC. It raises NEWDOC for a new document until a NEWRDF from this module
 * arrives, then checks that the message names the document and the module's two local
 * repositories.
 */
package org.alnora.simpleimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.alnora.EventProbe;
import org.alnora.KernelContext;
import org.alnora.kernel.XMKernelInfo;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.eventllisteners.XMEventListener;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMKAHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.kamodules.KAModuleException;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.sesame.SesameKbConnection;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.kamodules.KAModuleAbstractImpl;
import org.alnora.simpleimpl.utils.MessageUtils;
import org.alnora.uris.XMURIFactory;
import org.junit.Test;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/** A caller's KA module registered with the KA handler of the kernel's context. */
public class XMKAHandlerImplTest {

	/**
	 * A minimal empty RDF/XML model; the module returns this exact object, and the tests compare
	 * results to it with assertEquals, so the handler must pass the module's model back to the
	 * caller.
	 */
	private static final XMRDFModel MODEL = new XMRDFModel(URI.create("http://www.x-media-project/rdf/serialization/languages/rdf_xml"), "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>");

	/** Records each call; process checks that both local repositories exist. */
	public static class Module extends KAModuleAbstractImpl {
		/**
		 * Calls in the order they arrive; the first test compares the whole list, so any extra
		 * recorded call would fail it.
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * A Vector, because in the second test process runs on the listener container's threads
		 * while the test thread reads the list once those containers are shut down.
		 */
		final List<List<URI>> processed = new Vector<List<URI>>();

		public void process(URI doc, URI localDomainRepository, URI localCommRepository, XMUser user) throws KAModuleException {
			calls.add("process " + doc);
			// The connection is null in the first test, so there only the call is recorded.
			if (connection != null) {
				try {
					// Loads each repository by its URI as an ontology and closes it straight away;
					// if either cannot be loaded, the failure becomes a KAModuleException carrying
					// only its message, and nothing is added to processed.
					for (URI repository : new URI[] { localDomainRepository, localCommRepository }) {
						Map<String, Object> parameters = new Hashtable<String, Object>();
						parameters.put("ontology.uri", repository);
						connection.closeOntology(connection.loadOntology(parameters));
					}
				} catch (Exception e) {
					throw new KAModuleException(e.getMessage());
				}
				// Kept as a List so the test can compare it by equals against the URIs read from
				// the NEWRDF message.
				processed.add(Arrays.asList(doc, localDomainRepository, localCommRepository));
			}
		}
		public XMRDFModel process(URI doc, XMRDFModel model, XMUser user) { calls.add("process model"); return model; }
		/**
		 * Returns MODEL whatever the repository is, so the test can check that the handler passes
		 * the result through.
		 */
		public XMRDFModel process(URI doc, URI repository, XMUser user) { calls.add("process " + repository); return MODEL; }
		public void learnKnowledgeModel(URI ontology, URI corpus, XMUser user) { calls.add("learn " + ontology + " " + corpus); }
		public void updateKnowledgeModel(URI corpus, XMUser user) { calls.add("update " + corpus); }
		public XMRDFModel getMetadata(XMUser user) { return MODEL; }
		public XMRDFModel getMetadata(XMUser user, URI doc) { return MODEL; }
		public void updateConfiguration(XMRDFModel config, XMUser user) { calls.add("configure"); }
	}

	/**
	 * JUnit makes a new instance for each test, so each test registers under its own id; the
	 * NEWRDF filter in the second test relies on this to ignore other modules.
	 */
	private final URI uri = URI.create("urn:test:ka:" + UUID.randomUUID());

	private XMUser admin() throws Exception {
		// Logs in again on each call, with the admin account of the context's user handler.
		return ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
	}

	@Test
	public void registeredModuleTakesEachCall() throws Exception {
		XMKAHandler ka = KernelContext.bean("kaHandler");
		XMUser admin = admin();
		Module module = new Module();
		module.setUri(uri);
		URI doc = URI.create("urn:test:doc");
		URI corpus = URI.create("xmedia:corpus/1");

		ka.registerKA(module, admin);
		// Registration must show up both in the handler's list and in the kernel info's list of
		// module URIs.
		assertTrue(Arrays.asList(ka.getKAModulesIDs(admin)).contains(uri));
		assertTrue(Arrays.asList(((XMKernelInfo) KernelContext.bean("XMKernelInfo")).getKaModulesUris()).contains(uri));
		// getMetadata records no call, so this query leaves no entry in module.calls.
		assertEquals(MODEL, ka.getKAModuleMetadata(uri, admin));
		// With no connection set, this process call only records "process urn:test:doc".
		ka.process(uri, doc, URI.create("urn:test:domain"), URI.create("urn:test:comm"), admin);
		assertEquals(MODEL, ka.process(uri, doc, MODEL, admin));
		assertEquals(MODEL, ka.process(uri, doc, URI.create("urn:test:repository"), admin));
		ka.learnKnowledgeModel(uri, URI.create("urn:test:ontology"), corpus, admin);
		ka.updateKnowledgeModel(uri, corpus, admin);
		ka.updateKAModuleConfiguration(uri, MODEL, admin);
		// One entry per handler call above, in the same order; the configuration update is
		// recorded as "configure".
		assertEquals(Arrays.asList("process urn:test:doc", "process model", "process urn:test:repository",
				"learn urn:test:ontology xmedia:corpus/1", "update xmedia:corpus/1", "configure"), module.calls);

		// Once unregistered, the id is gone from the list, and a call addressed to it must throw
		// KAModuleException rather than reach the module.
		ka.unRegisterKA(module, admin);
		assertTrue(!Arrays.asList(ka.getKAModulesIDs(admin)).contains(uri));
		try {
			ka.getKAModuleMetadata(uri, admin);
			fail("an unregistered module answered");
		} catch (KAModuleException e) {
			// not registered
		}
	}

	@Test
	public void newDocumentIsProcessedIntoLocalRepositoriesAndRaisesNewRdf() throws Exception {
		XMEventHandler events = KernelContext.bean("eventHandler");
		Module module = new Module();
		module.setUri(uri);
		// The connection makes process open both repositories; the event handler is what the
		// module raises NEWRDF through.
		module.setConnection((IKbConnection) KernelContext.bean("kbConnection"));
		module.setUriFactory((XMURIFactory) KernelContext.bean("uriFactory"));
		module.setEventHandler(events);
		Map<String, Object> domain = new HashMap<String, Object>();
		// The domain repository is asked for an in-memory RDFS store.
		domain.put("ontology.type", URI.create(SesameKbConnection.RDFS_MEMORY_STORE));
		module.setLocalDomainRepositoryParameters(domain);
		Map<String, Object> comm = new HashMap<String, Object>();
		// The comm repository is asked for a native store.
		comm.put("ontology.type", URI.create(SesameKbConnection.NATIVE_STORE));
		module.setLocalCommRepositoryParameters(comm);
		XMUser admin = admin();
		((XMKAHandler) KernelContext.bean("kaHandler")).registerKA(module, admin);

		// A one-element array lets the anonymous listener hand the message back; the latch is
		// counted down only once.
		final XMMessage[] newRdf = new XMMessage[1];
		final CountDownLatch latch = new CountDownLatch(1);
		// The module itself listens on the NEWDOC topic.
		DefaultMessageListenerContainer moduleContainer = EventProbe.listen(InfrastructureOntologySupport.EVENT_NEWDOC.toString(), module);
		DefaultMessageListenerContainer newRdfContainer = EventProbe.listen(InfrastructureOntologySupport.EVENT_NEWRDF.toString(), new XMEventListener() {
			public void onEvent(URI sender, XMEvent event, XMMessage message, XMUser user) {
				// Only the first NEWRDF from this module counts, because NEWDOC may be raised
				// several times and other modules may also raise NEWRDF.
				if (uri.equals(sender) && newRdf[0] == null) {
					newRdf[0] = message;
					latch.countDown();
				}
			}
		});
		URI doc = null;
		try {
			// adding a document raises NEWDOC; the topic subscriptions are made in the background,
			// so it is raised again until they are there
			doc = XMCorporaHandlerImplTest.newDocument(admin);
			// The await comes first in each round, so newDocument's own NEWDOC gets 500 ms before
			// the first re-raise; at most 40 rounds, about 20 seconds in all.
			for (int i = 0; i < 40 && !latch.await(500, TimeUnit.MILLISECONDS); i++)
				events.raise(URI.create("xmedia:component#sourceHandler"), new XMEvent(InfrastructureOntologySupport.EVENT_NEWDOC.asJavaURI(),
						System.currentTimeMillis()), MessageUtils.createXMessage(doc), admin);
		} finally {
			// Done in finally so that, even on failure, no listener or registered module is left
			// behind for later tests.
			moduleContainer.shutdown();
			newRdfContainer.shutdown();
			((XMKAHandler) KernelContext.bean("kaHandler")).unRegisterKA(module, admin);
		}
		assertNotNull("no NEWRDF from the module", newRdf[0]);
		// The message must carry the processed document and the URIs of the repositories it was
		// processed into.
		assertEquals(doc, MessageUtils.getDocumentUri(newRdf[0]));
		URI domainRepository = MessageUtils.getDomainRepositoryUri(newRdf[0]);
		URI commRepository = MessageUtils.getCOMMRepositoryUri(newRdf[0]);
		assertTrue(domainRepository.toString().startsWith("http://www.kamodule.example/localdomainrepository/"));
		assertTrue(commRepository.toString().startsWith("http://www.kamodule.example/localcommrepository/"));
		// Proves that process opened exactly these two repositories for this document.
		assertTrue(module.processed.contains(Arrays.asList(doc, domainRepository, commRepository)));
	}
}

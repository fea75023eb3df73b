/*
 * Hands TriX statements to the RDF handler and checks their effects. Statements must appear in and
 * vanish from the shared and COMM knowledge bases, which the tests check by polling, and
 * corrections must be raised as events, which an EventProbe started before each call catches. Each
 * test instance uses its own random example namespace, so runs do not see each other's statements.
 */
package org.alnora.kernel.kbfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URI;
import java.util.UUID;

import org.alnora.EventProbe;
import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.MessageUtils;
import org.alnora.simpleimpl.utils.SemUtils;
import org.junit.Test;

/**
 * Statements handed to the RDF handler of the kernel's context reach the shared and COMM knowledge
 * bases through NEWRDF and the fusion, and leave them again through DELETEDRDF.
 */
public class XMRDFWithProvenanceHandlerAKSesameTest {

	private static final URI TRIX = URI.create("http://www.x-media-project/rdf/serialization/languages/trix");
	private static final String TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	private final String ex = "http://example.org/" + UUID.randomUUID() + "#";

	/**
	 * Wraps the triple elements in one TriX graph; triple takes the object already as markup, so
	 * it can be a uri element or a literal.
	 */
	private static XMRDFModel trix(String triples) {
		return new XMRDFModel(TRIX, "<TriX xmlns=\"http://www.w3.org/2004/03/trix/trix-1/\"><graph>" + triples + "</graph></TriX>");
	}

	private static String triple(String s, String p, String o) {
		return "<triple><uri>" + s + "</uri><uri>" + p + "</uri>" + o + "</triple>";
	}

	/** Whether the domain statement stands in the shared KB and the annotation in the COMM KB. */
	private boolean[] stored() throws Exception {
		IKbConnection connection = KernelContext.bean("kbConnection");
		ISessionFactory sessionFactory = KernelContext.bean("sesameSessionFactory");
		// Element 0 tells whether the domain statement stands in the shared KB, and element 1
		// whether the annotation stands in the COMM KB.
		return new boolean[] {
				SemUtils.isInstance(ex + "a", ex + "Thing", (IOntology) KernelContext.bean("sharedKb"), connection, sessionFactory),
				SemUtils.statementExists(ex + "note", ex + "about", ex + "a", (IOntology) KernelContext.bean("commKb"), connection, sessionFactory) };
	}

	private void waitUntilStored(boolean expected) throws Exception {
		boolean[] stored = stored();
		// Up to 100 tries 200 ms apart, about 20 seconds in all; after that the assertions report
		// whatever stands then.
		for (int i = 0; i < 100 && (stored[0] != expected || stored[1] != expected); i++) {
			Thread.sleep(200);
			stored = stored();
		}
		assertEquals(expected, stored[0]);
		assertEquals(expected, stored[1]);
	}

	@Test
	public void addedStatementsReachTheKnowledgeBasesAndRemovedOnesLeaveThem() throws Exception {
		XMRDFWithProvenanceHandlerAKSesame handler = KernelContext.bean("rdfWithProvenanceHandler");
		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		XMRDFModel domain = trix(triple(ex + "a", TYPE, "<uri>" + ex + "Thing</uri>"));
		XMRDFModel comm = trix(triple(ex + "note", ex + "about", "<uri>" + ex + "a</uri>"));
		URI document = URI.create("xmedia:doc/test#" + UUID.randomUUID());

		// The domain model and the COMM model go to separate knowledge bases, and the same
		// document URI ties the add to the later remove.
		handler.addStatements(domain, comm, document, admin);
		waitUntilStored(true);

		handler.removeStatements(domain, comm, document, admin);
		waitUntilStored(false);
	}

	@Test(expected = InvalidSerializationLanguageException.class)
	public void onlyTrixIsTaken() throws Exception {
		// A model in the RDF/XML language is refused with InvalidSerializationLanguageException,
		// even though it is the only model given.
		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		((XMRDFWithProvenanceHandlerAKSesame) KernelContext.bean("rdfWithProvenanceHandler")).addStatements(
				new XMRDFModel(URI.create("http://www.x-media-project/rdf/serialization/languages/rdf_xml"), "<rdf:RDF/>"), null, null, admin);
	}

	@Test
	public void correctionsAreStoredInLocalRepositoriesAndRaised() throws Exception {
		XMRDFWithProvenanceHandlerAKSesame handler = KernelContext.bean("rdfWithProvenanceHandler");
		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		XMRDFModel wrong = trix(triple(ex + "a", TYPE, "<uri>" + ex + "Wrong</uri>"));
		XMRDFModel right = trix(triple(ex + "a", TYPE, "<uri>" + ex + "Thing</uri>"));
		URI document = URI.create("xmedia:doc/test#" + UUID.randomUUID());

		// The probe is started before the correction, so its subscription is in place when the
		// event is raised.
		EventProbe corrected = EventProbe.start(InfrastructureOntologySupport.EVENT_CORRECTEDRDF.asJavaURI(), admin);
		try {
			handler.correctStatements(wrong, null, right, null, document, admin);
			// Element 2 of the array that next returns is the message.
			XMMessage message = (XMMessage) corrected.next()[2];
			assertEquals(document, MessageUtils.getDocumentUri(message));
			// A correction given only domain models names a domain repository to delete and no
			// COMM repository to add.
			assertNotNull(MessageUtils.getDomainRepositoryToDeleteUri(message));
			assertNull(MessageUtils.getCOMMRepositoryToAddUri(message));
			// The number of split pieces minus one counts occurrences, so the added repository
			// must hold the right type exactly once; one occurrence splits the text into two
			// pieces.
			assertEquals(1, SemUtils.getRDF((IKbConnection) KernelContext.bean("kbConnection"),
					MessageUtils.getDomainRepositoryToAddUri(message), TRIX.toString()).split(ex + "Thing").length - 1);
		} finally {
			// Stopping the probe's container in finally ends its subscription even if an assertion
			// fails.
			corrected.stop();
		}

		EventProbe userCorrection = EventProbe.start(InfrastructureOntologySupport.EVENT_USERCORRECTION.asJavaURI(), admin);
		try {
			URI module = URI.create("urn:test:module");
			// The module and error type given here must come back in the message of the user
			// correction event.
			handler.sendUserCorrection(module, wrong, null, right, null, document, URI.create("urn:test:error"), null, admin);
			XMMessage message = (XMMessage) userCorrection.next()[2];
			assertEquals(module, MessageUtils.getModuleUri(message));
			assertEquals("urn:test:error", MessageUtils.getErrorType(message));
		} finally {
			userCorrection.stop();
		}
	}
}

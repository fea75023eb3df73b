/*
 * Runs a corpus through its whole life with the corpora handler bean: create it with metadata,
 * update the metadata, add a document with annotations, refuse a second add, clear the
 * annotations, list and remove the document. Finally it removes a corpus that still holds a
 * document and expects later listings to fail. Documents come from the file-system source through
 * newDocument.
 */
package org.alnora.simpleimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.util.UUID;

import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.CorpusNotFoundException;
import org.alnora.kernel.handlers.DocumentAlreadyExistsInCorpusException;
import org.alnora.kernel.handlers.XMCorporaHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Corpora through the corpora handler of the kernel's context. */
public class XMCorporaHandlerImplTest {

	/**
	 * The serialization language attached to all metadata and annotations in this test; it is
	 * compared back after the metadata update.
	 */
	private static final URI RDF_XML = URI.create("http://www.x-media-project/rdf/serialization/languages/rdf_xml");

	/** A document of the file-system source. */
	static URI newDocument(XMUser user) throws Exception {
		// A random name gives a new file and so a new document on each call.
		String name = UUID.randomUUID() + ".txt";
		// The file is written under the documents folder of the data folder, and the file-system
		// source gets it by its bare name.
		FileUtils.writeStringToFile(new File(KernelContext.dataFolder(), "documents/" + name), "A document.");
		return ((XMSourceHandler) KernelContext.bean("sourceHandler")).addDocument(URI.create("xmedia:source#fs"), name, user);
	}

	@Test
	public void corpusLifeCycle() throws Exception {
		XMCorporaHandler corpora = KernelContext.bean("corporaHandler");
		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		URI document = newDocument(admin);

		URI corpus = corpora.createCorpus(new XMRDFModel(RDF_XML, "<metadata/>"), admin);
		// Corpus URIs start with "xmedia:corpus/".
		assertTrue(corpus.toString().startsWith("xmedia:corpus/"));
		assertTrue(corpora.corpusExists(corpus, admin));
		assertEquals("<metadata/>", corpora.getCorpusMetadata(corpus, admin).getModelSerialization());
		corpora.updateCorpusMetadata(corpus, new XMRDFModel(RDF_XML, "<changed/>"), admin);
		assertEquals(RDF_XML, corpora.getCorpusMetadata(corpus, admin).getSerializationLanguage());
		assertEquals("<changed/>", corpora.getCorpusMetadata(corpus, admin).getModelSerialization());

		corpora.addDocumentToCorpus(corpus, document, new XMRDFModel(RDF_XML, "<annotations/>"), admin);
		try {
			// A second add of the same document is refused even with null annotations.
			corpora.addDocumentToCorpus(corpus, document, null, admin);
			fail("a document was added twice");
		} catch (DocumentAlreadyExistsInCorpusException e) {
			// already in
		}
		assertTrue(corpora.documentExistsInCorpus(corpus, document, admin));
		assertEquals("<annotations/>", corpora.getDocumentAnnotations(corpus, document, admin).getModelSerialization());
		// Updating with null clears the annotations, so the next read returns null.
		corpora.updateDocumentAnnotationsInCorpus(corpus, document, null, admin);
		assertNull(corpora.getDocumentAnnotations(corpus, document, admin));
		assertEquals(document, corpora.listCorpusDocuments(corpus, admin)[0]);
		corpora.removeDocumentFromCorpus(corpus, document, admin);
		assertFalse(corpora.documentExistsInCorpus(corpus, document, admin));
		assertEquals(0, corpora.listCorpusDocuments(corpus, admin).length);

		// A removed document can be added again, and a corpus that still holds a document can be
		// removed.
		corpora.addDocumentToCorpus(corpus, document, null, admin);
		corpora.removeCorpus(corpus, admin);
		assertFalse(corpora.corpusExists(corpus, admin));
		try {
			// Listing a removed corpus throws CorpusNotFoundException instead of returning an
			// empty array.
			corpora.listCorpusDocuments(corpus, admin);
			fail("listed a removed corpus");
		} catch (CorpusNotFoundException e) {
			// removed
		}
	}
}

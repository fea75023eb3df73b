/*
 * Exercises the search-and-index handler with its three indexers. Two tests insert a statement
 * about a per-instance random subject into the shared knowledge base, then run SPARQL through the
 * first index of kbqueryengine or reification; search expects exactly one result in the returned
 * SPARQL XML. The lucene test creates a fresh index and adds a text document through the
 * file-system source. It polls until the indexer's NEWDOC listener has indexed the document, then
 * deletes it, re-adds it and removes the index while holding the indexer's lock.
 */
package org.alnora.simpleimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.ISession;
import org.alnora.simpleimpl.indexers.sparqlresults.Result;
import org.alnora.simpleimpl.indexers.sparqlresults.SparqlQueryResults;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Indexes and searches through the search-and-index handler of the kernel's context. */
public class XMSearchAndIndexHandlerImplTest {

	private static final String INDEXERS = "http://www.x-media-project.org/kernel/indexers#";
	private static final String NAME = "http://example.org/#name";

	/**
	 * Random for each test instance, so a query about this subject sees only the statement this
	 * test inserted.
	 */
	private final String subject = "urn:test:thing:" + UUID.randomUUID();

	private XMSearchAndIndexHandler sai() throws Exception {
		return (XMSearchAndIndexHandler) KernelContext.bean("saiHandler");
	}

	private XMUser admin() throws Exception {
		return ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
	}

	/** Puts (subject, name, value) into the shared knowledge base. */
	private IPropertyMember insert(String value) throws Exception {
		IOntology kb = (IOntology) KernelContext.bean("sharedKb");
		// The session is closed in finally even if the insert fails; the returned member's URI is
		// what the reification test looks up.
		ISession session = KernelContext.session(kb);
		try {
			return session.getDaoManager().getPropertyMemberDao().insert(kb.createNamedIndividual(subject),
					kb.createProperty(NAME), kb.createStringLiteral(value, null));
		} finally {
			session.close();
		}
	}

	private Result search(String indexer, String query) throws Exception {
		// Uses the first index of the indexer; an indexer with no index would make this throw
		// instead of failing an assertion.
		URI index = sai().getAllIndexesByIndexerURI(new URI(INDEXERS + indexer), admin())[0];
		SparqlQueryResults results = SparqlQueryResults.unmarshal(new StringReader(sai().searchByIndex(index, query, admin())));
		assertEquals(1, results.results.size());
		return results.results.get(0);
	}

	@Test
	public void selectOverTheSharedKnowledgeBase() throws Exception {
		insert("Alpha");
		// The OPTIONAL pattern uses a property that is never set, so ?none stays unbound; the
		// single binding checked below shows unbound variables are left out.
		Result result = search("kbqueryengine", "SELECT ?name ?none WHERE { <" + subject + "> <" + NAME + "> ?name OPTIONAL { <"
				+ subject + "> <urn:test:none> ?none } }");
		assertEquals(1, result.bindings.size());
		assertEquals("name", result.bindings.get(0).name);
		assertEquals("Alpha", result.bindings.get(0).value);
	}

	@Test
	public void reifiedStatementsByUri() throws Exception {
		IPropertyMember statement = insert("Beta");
		String ns = "http://www.x.media-project.net/kernel/indexers/xm_reification_indexer#";
		Result result = search("reification", "SELECT ?s WHERE { ?s <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + ns
				+ "Reification> . ?s <" + ns + "oneOf> \"" + statement.getUri() + ", urn:test:unknown\" }");
		// The single result's bindings hold the statement URI, then its subject, then its
		// property, in that order.
		assertEquals(statement.getUri(), result.bindings.get(0).value);
		assertEquals(subject, result.bindings.get(1).value);
		assertEquals(NAME, result.bindings.get(2).value);
	}

	private List<String> found(URI index, String word) throws Exception {
		String xml = sai().searchByIndex(index, "PREFIX xm_lucene_indexer: <http://indexer-ns.example/kernel/indexers/xm_lucene_indexer#> "
				+ "SELECT ?document WHERE { ?document xm_lucene_indexer:contains \"" + word + "\" . }", admin());
		List<String> documents = new ArrayList<String>();
		// A null answer gives an empty list, which the polling loop reads as "not indexed yet".
		List<Result> results = xml == null ? null : SparqlQueryResults.unmarshal(new StringReader(xml)).results;
		for (int i = 0; results != null && i < results.size(); i++)
			documents.add(results.get(i).bindings.get(0).value);
		return documents;
	}

	@Test
	public void newDocumentIndexedThenDeletedAndIndexRemoved() throws Exception {
		XMUser admin = admin();
		URI lucene = new URI(INDEXERS + "lucene");
		// All three indexers must be installed.
		assertTrue(Arrays.asList(sai().getAllIndexersUris(admin)).containsAll(Arrays.asList(lucene,
				new URI(INDEXERS + "kbqueryengine"), new URI(INDEXERS + "reification"))));
		// A fresh index, so the document counts below are not affected by other tests' indexes.
		URI index = sai().newIndex(lucene, admin);
		assertTrue(Arrays.asList(sai().getAllIndexesUris(admin)).contains(index));
		assertTrue(Arrays.asList(sai().getAllIndexesByIndexerURI(lucene, admin)).contains(index));

		// Hex without dashes, so the word is a single token that only this test's document
		// contains.
		String word = "w" + UUID.randomUUID().toString().replace("-", "");
		// a long text, whose last word follows a tab
		StringBuilder text = new StringBuilder();
		// 10000 fillers make 70000 characters before "Ends with", so the word comes at the end of
		// a long text after a tab.
		for (int i = 0; i < 10000; i++)
			text.append("filler ");
		FileUtils.writeStringToFile(new File(KernelContext.dataFolder(), "documents/" + word + ".txt"), text + "Ends with\t" + word + "\nThird line.");
		// The file was written under the data folder's documents directory and is added by that
		// relative name.
		URI document = ((XMSourceHandler) KernelContext.bean("sourceHandler")).addDocument(new URI("xmedia:source#fs"), word + ".txt", admin);
		// indexed by the indexer's NEWDOC listener alone
		for (int i = 0; i < 240 && found(index, word).isEmpty(); i++)
			Thread.sleep(500);
		assertEquals(Arrays.asList(document.toString()), found(index, word));

		// the indexer adds (also the documents of other tests) under its own lock, deletes without it
		synchronized (KernelContext.bean("luceneIndexer")) {
			// Holding the lock keeps the listener from re-adding the document between the delete
			// and the counts.
			sai().deleteResourceFromIndex(index, document, admin);
			assertEquals(0, found(index, word).size());
			// Re-indexing the document must make the word findable again, exactly once.
			sai().addOrUpdateResourceToIndex(index, document, null, admin);
			assertEquals(1, found(index, word).size());

			sai().removeIndex(index, admin);
			assertFalse(Arrays.asList(sai().getAllIndexesUris(admin)).contains(index));
			// Creates another lucene index after removing this one, so the indexer is not left
			// without an index.
			sai().newIndex(lucene, admin);
		}
	}
}

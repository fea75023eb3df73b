/*
 * Exercises the bookmark and application handlers of the scratchpad against the kernel context.
 * Each test logs in as admin first. A random id is appended to the names of the users, files,
 * resources and applications it creates, so runs do not collide. Bookmarks are set on a
 * file-system document and on a knowledge-base resource, then listed, type-checked and deleted,
 * both by their owner and by the admin acting for that owner. Applications are registered against
 * a target concept and found through an individual typed with that concept, including their XML
 * rendering.
 */
package org.alnora.kernel.scratchpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.scratchpad.bookmarks.impl.BookmarksHandlerImpl;
import org.alnora.oms.model.api.IOntology;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.simpleimpl.sources.filesystem.SourceFS;
import org.alnora.simpleimpl.utils.Ontoloader;
import org.alnora.simpleimpl.utils.spring.security.XMUserDetailsManager;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.User;

public class ScratchpadTest {

	private static final String EX = "http://example.org/scratchpad#";

	/**
	 * JUnit makes a new instance for each test, so each test gets its own id.
	 */
	private final String id = UUID.randomUUID().toString();
	private XMUserHandler users;
	private XMUser admin;
	private BookmarksHandlerImpl bookmarks;

	@Before
	public void login() throws Exception {
		// Runs before each test, so every test starts with a fresh admin login and the shared
		// handler beans.
		users = KernelContext.bean("userHandler");
		admin = users.login("admin", "admin");
		bookmarks = KernelContext.bean("bookmarksHandler");
	}

	/** A resource of the shared knowledge base, typed with the concept given. */
	private static URI kbResource(String name, String concept) throws Exception {
		// Builds a one-statement RDF/XML document typing EX plus name with the concept, and
		// imports it into the shared knowledge base with an empty base URI. For example, name "r1"
		// and concept EX plus "Report" give a resource EX plus "r1" of type EX plus "Report".
		String rdf = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"" + EX + name
				+ "\"><rdf:type rdf:resource=\"" + concept + "\"/></rdf:Description></rdf:RDF>";
		((IOntology) KernelContext.bean("sharedKb")).importOntology(Ontoloader.DEFAULTFORMAT, "", new StringReader(rdf));
		return new URI(EX + name);
	}

	@Test
	public void insertsListsChecksAndDeletesBookmarks() throws Exception {
		XMUserDetailsManager details = KernelContext.bean("userDetailsManager");
		// A fresh ROLE_USER account means the reader's scratchpad starts empty, so the exact
		// listings below hold.
		details.createUser(new User("reader" + id, "secret", true, true, true, true, new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_USER") }));
		XMUser reader = users.login("reader" + id, "secret");
		SourceFS fs = KernelContext.bean("fsSource");
		// The file goes into the displacement folder of the file-system source, where addDocument
		// looks it up by the relative name passed next.
		FileUtils.writeStringToFile(new File(fs.getDisplacement(), "file" + id + ".txt"), "Hello bookmark");
		URI document = ((XMSourceHandler) KernelContext.bean("sourceHandler")).addDocument(new URI("xmedia:source#fs"), "file" + id + ".txt", admin);
		URI resource = kbResource("r" + id, EX + "Report");

		// The document is passed twice. The exact one-element array after the delete below shows
		// that it is stored only once.
		bookmarks.insertBookmarks(new URI[] { document, resource, document }, reader);
		assertEquals(new HashSet<URI>(Arrays.asList(document, resource)), new HashSet<URI>(Arrays.asList(bookmarks.listBookmarks(reader))));
		assertTrue(bookmarks.isBookmarkInScratchpad(resource, reader));
		// These checks go by the rdf:type of each bookmark: the resource is a Report and not a
		// Memo, and the registered document is an instance of the infrastructure document concept.
		assertTrue(bookmarks.isBookmarkInstanceOf(resource, new URI(EX + "Report"), reader));
		assertFalse(bookmarks.isBookmarkInstanceOf(resource, new URI(EX + "Memo"), reader));
		assertTrue(bookmarks.isBookmarkInstanceOf(document, new URI("http://www.alnora.org/infrastructure#document"), reader));

		bookmarks.deleteBookmark(resource, reader);
		assertArrayEquals(new URI[] { document }, bookmarks.listBookmarks(reader));
		// admin acting on the reader's bookmarks
		assertArrayEquals(new URI[] { document }, bookmarks.listBookmarks(reader, admin));
		assertTrue(bookmarks.isBookmarkInScratchpad(reader, document, admin));
		// Scratchpads are per user: the admin's own scratchpad does not hold the reader's
		// document.
		assertFalse(bookmarks.isBookmarkInScratchpad(admin, document, admin));
		bookmarks.deleteBookmark(reader, document, admin);
		bookmarks.insertBookmarks(reader, new URI[] { resource }, admin);
		assertArrayEquals(new URI[] { resource }, bookmarks.listBookmarks(reader));
		// Clears all of the owner's bookmarks at once.
		bookmarks.deleteBookmarks(reader, admin);
		assertEquals(0, bookmarks.listBookmarks(reader).length);
	}

	@Test
	public void refusesBookmarkOfUnknownUri() throws Exception {
		// This URI is never imported into the knowledge base, so inserting it as a bookmark is
		// refused.
		URI unknown = new URI(EX + "unknown" + id);
		try {
			bookmarks.insertBookmarks(new URI[] { unknown }, admin);
			fail();
		} catch (ScratchpadException e) {
			// The failed insert leaves no bookmark behind.
			assertFalse(bookmarks.isBookmarkInScratchpad(unknown, admin));
		}
	}

	/**
	 * Stub application in which only the name and the target concept vary between tests. Its src
	 * holds an ampersand, which exercises the XML escaping checked in the registration test.
	 */
	private static class TestApplication implements Application {
		private final String name;
		private final String concept;

		TestApplication(String name, String concept) {
			this.name = name;
			this.concept = concept;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return "viewer";
		}

		public String getSrc() {
			return "http://localhost/viewer?a=1&b=2";
		}

		public Map<String, String> getParameters() {
			return Collections.singletonMap("mode", "read");
		}

		public List<String> getTargetConcepts() {
			// the concept twice, equal once trimmed
			return Arrays.asList(" " + concept + " ", concept);
		}
	}

	@Test
	public void registersListsAndUnregistersApplications() throws Exception {
		ApplicationHandler applications = KernelContext.bean("applicationHandler");
		// The concept is unique to this run, so a lookup through its individual finds only this
		// application.
		String concept = EX + "Chart" + id;
		URI chart = kbResource("c" + id, concept);
		Application application = new TestApplication("app" + id, concept);
		applications.register(application, admin);
		assertTrue(Arrays.asList(applications.getApplications(admin)).contains(application));
		// Looked up through an individual, the application matches because the individual's
		// rdf:type is one of its target concepts.
		assertArrayEquals(new Application[] { application }, applications.getApplications(chart, admin));
		// The expected XML escapes & as &amp; in src, sets individual to the URI asked for, writes
		// each parameter as a child element, and has one application element even though the
		// concept is listed twice.
		assertEquals("<applications xmlns=\"xmedia://applications\">\n<application name=\"app" + id
				+ "\" type=\"viewer\" src=\"http://localhost/viewer?a=1&amp;b=2\" individual=\"" + chart + "\">"
				+ "\n<parameter name=\"mode\">read</parameter>\n</application>\n</applications>",
				applications.getApplicationsAsString(chart, admin));

		applications.unRegister(application, admin);
		// After unRegister the application is gone both from the full list and from the lookup by
		// individual.
		assertFalse(Arrays.asList(applications.getApplications(admin)).contains(application));
		assertEquals(0, applications.getApplications(chart, admin).length);
	}

	@Test
	public void leavesOutApplicationsWhoseConceptTheIndividualLacks() throws Exception {
		ApplicationHandler applications = KernelContext.bean("applicationHandler");
		// The individual is typed only as Memo, while the application targets a Table concept
		// unique to this run, so the two never match.
		URI memo = kbResource("m" + id, EX + "Memo");
		Application application = new TestApplication("memoless" + id, EX + "Table" + id);
		applications.register(application, admin);
		assertFalse(Arrays.asList(applications.getApplications(memo, admin)).contains(application));
		// Unregistered so it does not stay behind in the handler for later tests.
		applications.unRegister(application, admin);
	}
}

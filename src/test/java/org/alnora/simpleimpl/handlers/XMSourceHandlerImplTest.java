/*
 * Tests the context's source handler. The file-system source is checked for document lookup,
 * metadata, raw and converted content, and deletion. The tests also cover embedded images served
 * from the cache in the ODF and HTML shared formats, a source built from an RDF model that
 * persists across a context restart, an HTTP source against a local server, and failures for
 * unknown documents and paths leaving the source folder. setUp reads the handler, an admin login
 * and the file-system source's folder from the current context. Tests that close the context call
 * setUp again so the fields point at the new context's beans.
 */
package org.alnora.simpleimpl.handlers;

import static org.alnora.simpleimpl.sources.DocumentFixture.assertOfficeLoads;
import static org.alnora.simpleimpl.sources.DocumentFixture.page;
import static org.alnora.simpleimpl.sources.DocumentFixture.picture;
import static org.alnora.simpleimpl.sources.DocumentFixture.text;
import static org.alnora.simpleimpl.sources.DocumentFixture.unzip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.DocumentNotFoundException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMSourceBeanDAOImpl;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.sources.filesystem.SourceFS;
import org.alnora.simpleimpl.sources.filesystem.SourceFSCreator;
import org.alnora.simpleimpl.sources.http.HttpXMSource;
import org.alnora.simpleimpl.utils.HTMLUtils;
import org.alnora.simpleimpl.utils.ODFUtils;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.simpleimpl.utils.Utils;
import org.junit.Before;
import org.junit.Test;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.vocabulary.RDFS;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Sources, documents and their content through the context's source handler. */
public class XMSourceHandlerImplTest {

	private static final URI FS = URI.create("xmedia:source#fs");

	private XMSourceHandlerImpl handler;
	private XMUser admin;
	private File documents;

	@Before
	public void setUp() throws Exception {
		handler = KernelContext.bean("sourceHandler");
		admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		// The file-system source's folder; files written under it are added by their path relative
		// to it.
		documents = new File(((SourceFS) KernelContext.bean("fsSource")).getDisplacement());
	}

	/** A new folder under the file-system source's folder, holding page.html with pic.jpg. */
	private String pageIn(String text, byte[] jpeg) throws IOException {
		// nanoTime keeps each page in its own folder, so runs and tests do not overwrite one
		// another.
		String folder = "pages" + System.nanoTime();
		page(new File(documents, folder), text, jpeg);
		return folder + "/page.html";
	}

	@Test
	public void fileSystemSourceDocuments() throws Exception {
		// The name contains a space.
		String name = "note " + System.nanoTime() + ".txt";
		byte[] note = "Hello source".getBytes("UTF-8");
		FileUtils.writeByteArrayToFile(new File(documents, name), note);

		URI doc = handler.addDocument(FS, name, admin);
		assertEquals(doc, handler.getDocumentURI(FS, name, admin));
		assertTrue(Arrays.asList(handler.getAllDocumentsIDs(admin)).contains(doc));
		assertTrue(Arrays.asList(handler.getAllDocumentsIDsBySource(FS, admin)).contains(doc));
		// A document's external id is its source URI followed by its name in that source.
		assertArrayEquals(new String[] { FS.toString(), name }, handler.getExternalID(doc, admin));
		assertTrue(handler.docExists(doc, admin));
		assertEquals("text/plain", handler.getDocumentMimetype(doc, admin));
		assertTrue(handler.getDocumentMetadata(doc, admin).getModelSerialization().contains(name));
		assertArrayEquals(note, handler.getDocumentContentAsByteArray(doc, admin));
		// The kernel's own copy of the content is an ODF text, read back through its text content.
		assertTrue(text(handler.getXMediaDocumentContentAsByteArray(doc, admin)).contains("Hello source"));

		handler.deleteDocument(doc, admin);
		assertFalse(handler.docExists(doc, admin));
		try {
			// A second delete of the same document must throw DocumentNotFoundException.
			handler.deleteDocument(doc, admin);
			fail();
		} catch (DocumentNotFoundException expected) {
		}
	}

	@Test
	public void odfContentAndEmbeddedImageThroughTheCache() throws Exception {
		byte[] jpeg = picture("jpg");
		String name = pageIn("Hello odf", jpeg);
		URI doc = handler.addDocument(FS, name, admin);
		byte[] odt = handler.getXMediaDocumentContentAsByteArray(doc, admin);
		assertTrue(text(odt).contains("Hello odf"));
		// The XPath of the first image in the converted ODF, combined with the document URI,
		// addresses that image; the bytes served for it must equal the original JPEG.
		String xpath = new ODFDocument(new ByteArrayInputStream(odt)).getImages()[0].getXPath();
		assertArrayEquals(jpeg, handler.getXMediaDocumentElementAsByteArray(ODFUtils.getOdfElementUri(doc, xpath), admin));

		// A picture document links to the document servlet of its source.
		URI picture = handler.addDocument(FS, name.replace("page.html", "pic.jpg"), admin);
		String content = new String(unzip(handler.getXMediaDocumentContentAsByteArray(picture, admin)).get("content.xml"), "UTF-8");
		// The picture document's content.xml refers to the picture through the kernel's document
		// servlet with its external id.
		assertTrue(content.contains("http://localhost:8080/XMediaKernel/getDocumentHttp?externalId="));
	}

	@Test
	public void htmlContentAndEmbeddedImageThroughTheCache() throws Exception {
		// The context is closed before the property is set, so the context rebuilt by setUp reads
		// sharedFormat HTML. The finally block closes it again, then clears the property, so later
		// tests get a context with the default format.
		KernelContext.close();
		System.setProperty("documents.sharedFormat", "HTML");
		try {
			setUp();
			byte[] jpeg = picture("jpg");
			String name = pageIn("Hello html", jpeg);
			URI doc = handler.addDocument(FS, name, admin);
			// The raw content stays the original file, byte for byte.
			assertArrayEquals(FileUtils.readFileToByteArray(new File(documents, name)), handler.getDocumentContentAsByteArray(doc, admin));
			String page = new String(handler.getXMediaDocumentContentAsByteArray(doc, admin), "UTF-8");
			// The shared HTML gains a BASE element pointing at the kernel, and keeps the page
			// title.
			assertTrue(page.contains("Hello html") && page.contains("<BASE HREF=\"http://localhost:8080/XMediaKernel/\"/>"));
			assertTrue(page.contains("<title>page</title>"));
			// The image src is rewritten to a getImage link; HTMLUtils turns that link back into
			// the element URI the cache serves.
			Matcher image = Pattern.compile("getImage\\?uri=[^\"]*").matcher(page);
			assertTrue(image.find());
			assertArrayEquals(jpeg, handler.getXMediaDocumentElementAsByteArray(HTMLUtils.getImageUri(image.group()), admin));

			String headless = "headless" + System.nanoTime() + ".html";
			FileUtils.writeStringToFile(new File(documents, headless), "<html><body><p>No head</p></body></html>", "UTF-8");
			page = new String(handler.getXMediaDocumentContentAsByteArray(handler.addDocument(FS, headless, admin), admin), "UTF-8");
			// A page with no head gets a HEAD inserted before its body.
			assertTrue(page.contains("</HEAD>\n<body><p>No head</p>"));
		} finally {
			KernelContext.close();
			System.clearProperty("documents.sharedFormat");
		}
	}

	@Test
	public void sourceFromRdfConfigurationComesBackAfterARestart() throws Exception {
		File folder = Utils.createTempDirectory();
		byte[] note = "Hello new source".getBytes("UTF-8");
		FileUtils.writeByteArrayToFile(new File(folder, "a.txt"), note);
		String uri = "xmedia:source#fs" + System.nanoTime();
		Model model = RDF2Go.getModelFactory().createModel();
		model.open();
		model.addStatement(model.createURI(uri), RDFS.Class, InfrastructureOntologySupport.SOURCEFS_CLASS);
		// An RDF description of a new file-system source: its class, and its folder with a
		// trailing slash.
		model.addStatement(model.createURI(uri), InfrastructureOntologySupport.SOURCEFS_DISPLACEMENT, folder.getAbsolutePath() + "/");

		URI source = handler.addNewSource(SourceFSCreator.SOURCEURI, SemUtils.getXMRDFModel(model), admin);
		// The source takes the URI given in the model.
		assertEquals(uri, source.toString());
		XMSourceBeanDAOImpl sources = KernelContext.bean("sourceDao");
		// The bean is loaded by URI and saved through the DAO, so its record is stored before the
		// restart below.
		sources.saveOrUpdate(sources.loadSourceBeanByUri(uri));
		assertTrue(handler.getSourceMetadata(source, admin).getModelSerialization().contains(folder.getAbsolutePath()));
		try {
			// Adding a source with the same URI again must fail with RemoteException.
			handler.addNewSource(SourceFSCreator.SOURCEURI, SemUtils.getXMRDFModel(model), admin);
			fail();
		} catch (RemoteException expected) {
		}
		URI doc = handler.addDocument(source, "a.txt", admin);

		// Cleared so that, after the restart, the loading of persisted sources is not skipped.
		XMPersistedSourcesLoader.alreadyProcessed = false;
		KernelContext.close();
		setUp();
		// After the restart the source is listed again, and the document added before still reads
		// back the same bytes.
		assertTrue(Arrays.asList(handler.getSourcesIDs(admin)).contains(source));
		assertArrayEquals(note, handler.getDocumentContentAsByteArray(doc, admin));
	}

	@Test
	public void httpSourceFetchesFromAWebServer() throws Exception {
		final byte[] jpeg = picture("jpg");
		final byte[] html = "<html><body><p>Hello web</p><img src=\"pic.jpg\"></body></html>".getBytes("UTF-8");
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// the page and its picture are in a folder of the site, nothing else is
				if (!exchange.getRequestURI().getPath().startsWith("/site/")) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				// Paths ending in .html get the page; any other path under /site/ gets the JPEG.
				boolean page = exchange.getRequestURI().getPath().endsWith(".html");
				exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=UTF-8" : "image/jpeg");
				// The exact length is sent, since both bodies are written in full.
				exchange.sendResponseHeaders(200, (page ? html : jpeg).length);
				OutputStream body = exchange.getResponseBody();
				body.write(page ? html : jpeg);
				body.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/site/page.html";
		try {
			URI http = URI.create("xmedia:source#http");
			URI doc = handler.addDocument(http, url, admin);
			// The charset parameter of the server's Content-Type is not part of the stored
			// mimetype.
			assertEquals("text/html", handler.getDocumentMimetype(doc, admin));
			assertArrayEquals(html, handler.getDocumentContentAsByteArray(doc, admin));
			byte[] odt = handler.getXMediaDocumentContentAsByteArray(doc, admin);
			assertTrue(text(odt).contains("Hello web"));
			boolean pictureInside = false;
			// The referenced picture must be fetched and stored under PicturesWeb/ with the
			// original bytes.
			for (Map.Entry<String, byte[]> entry : unzip(odt).entrySet())
				pictureInside |= entry.getKey().startsWith("PicturesWeb/") && Arrays.equals(jpeg, entry.getValue());
			assertTrue(pictureInside);
			assertOfficeLoads(odt);
		} finally {
			// The server is stopped before the request below, so that fetch fails and no metadata
			// can be produced.
			server.stop(0);
		}
		try {
			KernelContext.<HttpXMSource>bean("httpSource").getDocumentSourceMetadata(url + "?gone", admin, InfrastructureOntologySupport.SER_RDF.asJavaURI());
			fail("a page that cannot be fetched has no metadata");
		} catch (SourceException expected) {
		}
	}

	@Test
	public void unknownDocumentsAndPathsOutsideTheFolderFail() throws Exception {
		URI unknown = URI.create("xmedia:doc/fs#unknown");
		try {
			// An unknown document makes the content call throw RemoteException, while the mimetype
			// call throws SourceException.
			handler.getDocumentContentAsByteArray(unknown, admin);
			fail();
		} catch (RemoteException expected) {
		}
		try {
			handler.getDocumentMimetype(unknown, admin);
			fail();
		} catch (SourceException expected) {
		}
		try {
			// A relative path climbing out of the source's folder is refused.
			KernelContext.<SourceFS>bean("fsSource").getDocumentContentAsByteArray("../outside.txt", admin);
			fail();
		} catch (SourceException expected) {
		}
		try {
			// An unknown source URI has no metadata.
			handler.getSourceMetadata(URI.create("xmedia:source#unknown"), admin);
			fail();
		} catch (RemoteException expected) {
		}
	}
}

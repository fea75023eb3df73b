package org.alnora.simpleimpl.sources.servlet;

import static org.alnora.simpleimpl.sources.DocumentFixture.ODT;
import static org.alnora.simpleimpl.sources.DocumentFixture.page;
import static org.alnora.simpleimpl.sources.DocumentFixture.picture;
import static org.alnora.simpleimpl.sources.DocumentFixture.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.handlers.XMSourceHandlerImpl;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.sources.filesystem.SourceFS;
import org.alnora.simpleimpl.utils.ODFUtils;
import org.alnora.simpleimpl.utils.SpringAppContext;
import org.alnora.simpleimpl.utils.Utils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The servlets of the web application (src/main/webapp, in Jetty), over HTTP. The web application
 * starts the kernel's context itself, over the tests' data folder, in place of the shared one.
 */
public class XMServletsTest {

	private static Server server;
	private static String base;
	private static XMUser admin;
	private static byte[] html;
	private static byte[] jpeg;
	private static String name;
	private static URI doc;
	private static URI image;

	@BeforeClass
	public static void startWebApplication() throws Exception {
		KernelContext.close();
		KernelContext.dataFolder();
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/XMediaKernel");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/XMediaKernel/";

		ApplicationContext context = SpringAppContext.getContext();
		XMSourceHandlerImpl handler = (XMSourceHandlerImpl) context.getBean("sourceHandler");
		admin = ((XMUserHandler) context.getBean("userHandler")).login("admin", "admin");
		jpeg = picture("jpg");
		name = "servlets" + System.nanoTime() + "/page.html";
		File folder = page(new File(((SourceFS) context.getBean("fsSource")).getDisplacement(), name).getParentFile(), "Hello servlets", jpeg);
		html = FileUtils.readFileToByteArray(new File(folder, "page.html"));
		doc = handler.addDocument(URI.create("xmedia:source#fs"), name, admin);
		byte[] odt = handler.getXMediaDocumentContentAsByteArray(doc, admin);
		image = ODFUtils.getOdfElementUri(doc, new ODFDocument(new ByteArrayInputStream(odt)).getImages()[0].getXPath());
	}

	@AfterClass
	public static void stopWebApplication() throws Exception {
		server.stop();
	}

	/** GET with the admin's HTTP Basic credentials or without any. */
	private static HttpURLConnection get(String path, boolean basic) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (basic)
			connection.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
		return connection;
	}

	private static byte[] body(HttpURLConnection connection) throws Exception {
		assertEquals(200, connection.getResponseCode());
		return IOUtils.toByteArray(connection.getInputStream());
	}

	private static String user() {
		return "&userName=admin&userToken=" + Utils.encode(admin.getToken());
	}

	@Test
	public void documentServletAnswersTheBasicUser() throws Exception {
		HttpURLConnection odt = get("getDocument?uri=" + Utils.encode(doc.toString()), true);
		assertTrue(text(body(odt)).contains("Hello servlets"));
		assertEquals(ODT, odt.getContentType());
		assertArrayEquals(html, body(get("getDocument?raw=true&uri=" + Utils.encode(doc.toString()), true)));
		assertEquals(400, get("getDocument", true).getResponseCode());
		assertEquals(401, get("getDocument?uri=" + Utils.encode(doc.toString()), false).getResponseCode());
	}

	@Test
	public void imageServletAnswersTheBasicUser() throws Exception {
		assertArrayEquals(jpeg, body(get("getImage?uri=" + Utils.encode(image.toString()), true)));
		assertEquals(400, get("getImage", true).getResponseCode());
		assertEquals(401, get("getImage?uri=" + Utils.encode(image.toString()), false).getResponseCode());
	}

	/**
	 * These take the user from parameters: an invalid one gives 500, and a missing document or image
	 * URI fails after the response has been taken, which leaves it empty.
	 */
	@Test
	public void odfServletsAnswerTheUserOfTheParameters() throws Exception {
		assertTrue(text(body(get("getODFDocument?odf=true&document=" + Utils.encode(doc.toString()) + user(), false))).contains("Hello servlets"));
		assertArrayEquals(html, body(get("getODFDocument?document=" + Utils.encode(doc.toString()) + user(), false)));
		assertArrayEquals(jpeg, body(get("getODFImage?imageUri=" + Utils.encode(image.toString()) + user(), false)));
		assertEquals(0, body(get("getODFDocument?odf=true" + user(), false)).length);
		assertEquals(0, body(get("getODFImage?x=y" + user(), false)).length);
		assertEquals(500, get("getODFDocument?odf=true&document=" + Utils.encode(doc.toString()), false).getResponseCode());
		assertEquals(500, get("getODFImage?imageUri=" + Utils.encode(image.toString()), false).getResponseCode());
	}

	@Test
	public void documentHttpServletAnswersTheUserOfTheParameters() throws Exception {
		String query = "getDocumentHttp?sourceURI=" + Utils.encode("xmedia:source#fs") + "&externalId=" + Utils.encode(name)
				+ "&userURI=" + Utils.encode(admin.getUri().toString());
		assertArrayEquals(html, body(get(query + user(), false)));
		assertEquals(500, get(query, false).getResponseCode());
		assertEquals(500, get(query.replace("&externalId=", "&x=") + user(), false).getResponseCode());
		assertEquals(500, get(query + "&userName=admin&userToken=wrong", false).getResponseCode());
	}
}

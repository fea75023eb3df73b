/*
 * Starts a KServer on the port and context path configured in the kSource bean, with that bean's K
 * user and password. It serves a fresh folder under the data folder, so the source connects to it
 * unchanged. Each test writes documents into that folder and reads them through the source
 * handler: content, mimetype, metadata and ODF conversion for a present document, failures for a
 * missing one, and a refusal when the stored password is wrong.
 */
package org.alnora.simpleimpl.sources.ksource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.handlers.XMSourceHandlerImpl;
import org.alnora.stubs.KServer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The context's K source, through the source handler, against the K stand-in serving a temporary folder. */
public class SourceKTest {

	private static final URI K = URI.create("xmedia:source#k");
	/**
	 * ASCII text only, so the platform's default charset gives the same bytes the server returns.
	 */
	private static final byte[] TEXT = "A document read from K.\n".getBytes();

	private static SourceK source;
	private static XMSourceHandlerImpl handler;
	private static XMUser admin;
	private static File folder;
	private static Closeable server;

	@BeforeClass
	public static void startServer() throws Exception {
		source = KernelContext.bean("kSource");
		handler = KernelContext.bean("sourceHandler");
		admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		// nanoTime gives each run its own folder.
		folder = new File(KernelContext.dataFolder(), "kserver-" + System.nanoTime());
		folder.mkdirs();
		server = KServer.start(source.getPortNumber(), source.getContextPath(), folder, source.getKUser(), source.getKPwd());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Stopped once, after all tests of the class.
		server.close();
	}

	private static String newDocument() throws Exception {
		String id = "doc" + System.nanoTime() + ".txt";
		FileUtils.writeByteArrayToFile(new File(folder, id), TEXT);
		return id;
	}

	@Test
	public void documentComesInWithMetadataAndGoesOutConverted() throws Exception {
		String id = newDocument();
		URI doc = handler.addDocument(K, id, admin);
		assertArrayEquals(TEXT, handler.getDocumentContentAsByteArray(doc, admin));
		assertEquals("text/plain", handler.getDocumentMimetype(doc, admin));
		assertTrue(handler.getDocumentMetadata(doc, admin).getModelSerialization().contains(id));
		ZipInputStream odt = new ZipInputStream(new ByteArrayInputStream(handler.getXMediaDocumentContentAsByteArray(doc, admin)));
		// Skips entries up to content.xml; a converted document without that entry would end with
		// a NullPointerException here.
		for (ZipEntry entry = odt.getNextEntry(); !"content.xml".equals(entry.getName()); entry = odt.getNextEntry()) {
		}
		assertTrue(IOUtils.toString(odt, "UTF-8").contains("A document read from K."));
	}

	@Test
	public void unknownDocidGetsNoMetadataNorContent() throws Exception {
		String missing = "missing" + System.nanoTime();
		// Adding an id the server does not have still succeeds; the failures come only on access,
		// and the mimetype is then null.
		URI doc = handler.addDocument(K, missing, admin);
		assertNull(handler.getDocumentMimetype(doc, admin));
		try {
			source.getDocumentSourceMetadata(missing, admin);
			fail();
		} catch (SourceException expected) {
		}
		try {
			handler.getDocumentContentAsByteArray(doc, admin);
			fail();
		} catch (SourceException expected) {
		}
	}

	@Test
	public void refusedCredentialsGiveNoContent() throws Exception {
		// The source's credential map is changed in place: put returns the previous password,
		// which finally restores so later tests can still authenticate.
		Map<String, String> credentials = source.getUsersCredentials();
		// The K user stored under the "*" key of the user mappings.
		String kUser = source.getUsersMappings().get("*");
		String password = credentials.put(kUser, "wrong");
		try {
			handler.getDocumentContentAsByteArray(handler.addDocument(K, newDocument(), admin), admin);
			fail();
		} catch (SourceException expected) {
		} finally {
			credentials.put(kUser, password);
		}
	}
}

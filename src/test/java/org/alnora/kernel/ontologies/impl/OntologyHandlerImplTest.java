/*
 * Writes ontology files in several formats into a subfolder of the handler's ontologies folder and
 * registers load targets that map each ontology URI to a new native repository. It then runs
 * update to check that ontologies are loaded, upgraded when their version changes, and removed
 * when their file goes. Files that cannot be read are reported as read failures, and the update
 * goes on without them. The finally block deletes the folder and updates again, so everything
 * loaded is removed.
 */
package org.alnora.kernel.ontologies.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.alnora.KernelContext;
import org.alnora.kernel.ontologies.XMOntologyHandler;
import org.alnora.kernel.ontologies.XMOntologyLoadTarget;
import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyUnsupportedFormatException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.sesame.SesameKbConnection;
import org.alnora.simpleimpl.utils.SemUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The ontologies folder of the kernel's context kept in step with the repositories by update:
 * an RDF/XML file, a TriX file, a jar with a manifest and an N3 file, each copied into the
 * repository its load target names (load targets added to the context as a caller would).
 */
public class OntologyHandlerImplTest {

	/**
	 * The random id names both the test folder and the example namespace, so runs do not clash.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String ex = "http://example.org/" + id + "#";
	private final IKbConnection connection;
	private final ISessionFactory sessionFactory;
	private final XMOntologyHandler handler;
	private final File folder;

	public OntologyHandlerImplTest() throws Exception {
		connection = KernelContext.bean("kbConnection");
		sessionFactory = KernelContext.bean("sesameSessionFactory");
		handler = KernelContext.bean("ontologyHandler");
		// Update reads the files under this subfolder, including those in nested folders such as
		// more/.
		folder = new File(handler.getOntologiesFolder(), id);
	}

	private IOntology repository() throws Exception {
		Map<String, Object> parameters = new Hashtable<String, Object>();
		// Each repository gets a random URI and the native store type, so no two share data.
		parameters.put("ontology.uri", new URI("urn:test:repository:" + UUID.randomUUID()));
		parameters.put("ontology.type", new URI(SesameKbConnection.NATIVE_STORE));
		return connection.createOntology(parameters);
	}

	private void target(String ontology, IOntology repository) throws Exception {
		XMOntologyLoadTarget target = new XMOntologyLoadTarget();
		target.setOntology(new URI(ontology));
		target.setRepository(repository);
		// Load targets are registered as singleton beans under random names, and update is
		// expected to find them in the context.
		KernelContext.get().getBeanFactory().registerSingleton("loadTarget-" + UUID.randomUUID(), target);
	}

	private String rdfXml(String ontology, String version, String thing) {
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">"
				+ "<owl:Ontology rdf:about=\"" + ontology + "\"><owl:versionInfo>" + version + "</owl:versionInfo></owl:Ontology>"
				+ "<rdf:Description rdf:about=\"" + ex + thing + "\"><rdf:type rdf:resource=\"" + ex + "Thing\"/></rdf:Description></rdf:RDF>";
	}

	private void jar(File file, String ontology) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The manifest carries the ontology URI and version, so the N3 entry of the jar has no
		// owl:Ontology header.
		manifest.getMainAttributes().putValue("Ontology-Uri", ontology);
		manifest.getMainAttributes().putValue("Ontology-Version", "1");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		out.putNextEntry(new JarEntry("b.n3"));
		out.write(("<" + ex + "b> a <" + ex + "Thing> .\n").getBytes("UTF-8"));
		out.close();
	}

	private boolean thing(String thing, IOntology repository) throws Exception {
		return SemUtils.isInstance(ex + thing, ex + "Thing", repository, connection, sessionFactory);
	}

	/**
	 * Maps each installed ontology URI to its version string, for checking upgrades and removals.
	 */
	private Map<URI, String> installed() throws Exception {
		Map<URI, String> versions = new HashMap<URI, String>();
		for (XMOntologyMetadata ontology : handler.getOntologies()) {
			versions.put(ontology.getUri(), ontology.getVersion());
		}
		return versions;
	}

	@Test
	public void updateAddsUpgradesAndRemovesOntologies() throws Exception {
		String a = "urn:test:ontology:a:" + id, b = "urn:test:ontology:b:" + id, c = "urn:test:ontology:c:" + id;
		String d = "urn:test:ontology:d:" + id;
		IOntology first = repository(), second = repository();
		target(a, first);
		target(c, first);
		target(b, second);
		target(d, second);
		FileUtils.writeStringToFile(new File(folder, "a.rdf"), rdfXml(a, "1", "a"), "UTF-8");
		// The TriX file gives its version as an owl:versionInfo literal on the ontology URI, and
		// it sits one folder deeper.
		FileUtils.writeStringToFile(new File(folder, "more/c.trix"), "<TriX xmlns=\"http://www.w3.org/2004/03/trix/trix-1/\"><graph>"
				+ "<triple><uri>" + c + "</uri><uri>http://www.w3.org/2002/07/owl#versionInfo</uri><plainLiteral>1</plainLiteral></triple>"
				+ "<triple><uri>" + ex + "c</uri><uri>http://www.w3.org/1999/02/22-rdf-syntax-ns#type</uri><uri>" + ex + "Thing</uri></triple>"
				+ "</graph></TriX>", "UTF-8");
		jar(new File(folder, "b.jar"), b);
		// a zip with no manifest: the metadata are read from the ontology
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "d.zip")));
		zip.putNextEntry(new ZipEntry("d.rdf"));
		zip.write(rdfXml(d, "1", "d").getBytes("UTF-8"));
		zip.close();
		// An unfinished RDF/XML file and a text file must each give one read failure.
		FileUtils.writeStringToFile(new File(folder, "bad.rdf"), "<rdf:RDF", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "notes.txt"), "not an ontology", "UTF-8");
		try {
			handler.update();

			// Each ontology must land only in the repository its target names: b is in second and
			// not in first.
			assertTrue(thing("a", first) && thing("c", first) && thing("b", second) && thing("d", second));
			assertFalse(thing("b", first));
			assertEquals("1", installed().get(URI.create(b)));
			Set<URI> inFirst = new HashSet<URI>();
			for (XMOntologyMetadata ontology : handler.findOntologiesByRepositoryUri(URI.create(first.getUri()))) {
				inFirst.add(ontology.getUri());
			}
			assertEquals(new HashSet<URI>(Arrays.asList(URI.create(a), URI.create(c))), inFirst);
			XMOntologyReadException[] failures = handler.getReadFailures();
			Map<String, Throwable> failed = new HashMap<String, Throwable>();
			for (XMOntologyReadException failure : failures) {
				failed.put(failure.getOntologyFile().getName(), failure.getCause());
			}
			// Exactly two failures: the text file as an unsupported format, and the broken RDF/XML
			// with an import message.
			assertEquals(2, failures.length);
			assertTrue(failed.get("notes.txt") instanceof XMOntologyUnsupportedFormatException);
			assertTrue(failed.get("bad.rdf").getMessage().startsWith("Cannot import ontology from file: "));

			// Version 2 with another individual: after the update, a2 has replaced a in the first
			// repository.
			FileUtils.writeStringToFile(new File(folder, "a.rdf"), rdfXml(a, "2", "a2"), "UTF-8");
			new File(folder, "b.jar").delete();
			new File(folder, "d.zip").delete();
			handler.update();

			assertTrue(thing("a2", first) && thing("c", first));
			// Deleting the jar and the zip removes their ontologies and statements, so nothing is
			// listed for the second repository.
			assertFalse(thing("a", first) || thing("b", second) || thing("d", second));
			assertEquals("2", installed().get(URI.create(a)));
			assertFalse(installed().containsKey(URI.create(b)));
			assertEquals(Collections.emptySet(), handler.findOntologiesByRepositoryUri(URI.create(second.getUri())));
		} finally {
			// Deleting the folder and updating again removes all that was loaded, which the last
			// assertion checks.
			FileUtils.deleteDirectory(folder);
			handler.update();
		}
		assertFalse(thing("a2", first) || thing("c", first));
	}
}

package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.alnora.KernelContext;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.ISession;
import org.junit.Test;

/** The context's commOntoloader seeds the COMM knowledge base of a fresh data folder, once. */
public class OntoloaderTest {

	private static final String COMM = "http://www.x-media-project.org/ontologies/comm";

	/** A jar with a directory, an .rdfs entry labelling the COMM ontology, and an entry that is not RDF. */
	private static String jar(File folder, String label) throws Exception {
		File file = new File(folder, label + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		out.putNextEntry(new JarEntry("dir/"));
		out.putNextEntry(new JarEntry("dir/comm.rdfs"));
		out.write(("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">"
				+ "<rdf:Description rdf:about=\"" + COMM + "\"><rdfs:label>" + label + "</rdfs:label></rdf:Description></rdf:RDF>").getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("dir/ignored.txt"));
		out.write("not rdf".getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	private static Set<String> commLabels() throws Exception {
		IOntology kb = KernelContext.bean("commKb");
		ISession session = KernelContext.session(kb);
		try {
			Set<String> labels = new HashSet<String>();
			for (IPropertyMember statement : session.getDaoManager().getPropertyMemberDao().findBySourceIndividual(kb.createNamedIndividual(COMM)))
				labels.add(statement.getTarget().toString());
			return labels;
		} finally {
			session.close();
		}
	}

	@Test
	public void seedsOnlyAnEmptyCommKnowledgeBase() throws Exception {
		String data = KernelContext.dataFolder().getPath();
		File fresh = Utils.createTempDirectory();
		KernelContext.close();
		System.setProperty("kernel.data", fresh.getPath());
		try {
			System.setProperty("ontoloader.comm.jar", jar(fresh, "Alpha"));
			assertEquals(1, commLabels().size());
			assertEquals("Alpha", commLabels().iterator().next());

			KernelContext.close();
			System.setProperty("ontoloader.comm.jar", jar(fresh, "Beta"));
			assertEquals(1, commLabels().size());
			assertEquals("Alpha", commLabels().iterator().next());
		} finally {
			KernelContext.close();
			System.setProperty("kernel.data", data);
			System.clearProperty("ontoloader.comm.jar");
		}
	}
}

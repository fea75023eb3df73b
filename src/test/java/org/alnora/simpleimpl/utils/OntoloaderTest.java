package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.sesame.OmsFixture;
import org.junit.Rule;
import org.junit.Test;

public class OntoloaderTest {
    @Rule
    public OmsFixture oms = new OmsFixture();

    private StringValue jar(String name, String entry, String content) throws Exception {
        File file = new File(oms.folder, name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        out.putNextEntry(new JarEntry("dir/"));
        out.putNextEntry(new JarEntry("dir/" + entry));
        out.write(content.getBytes("UTF-8"));
        out.putNextEntry(new JarEntry("dir/ignored.txt"));
        out.write("not rdf".getBytes("UTF-8"));
        out.close();
        return new StringValue(file.getPath());
    }

    @Test
    public void seedsOnlyAnEmptyOntology() throws Exception {
        IOntology ontology = oms.create("urn:test:seeded", null);

        new Ontoloader(jar("a.jar", "a.rdfs", OmsFixture.RDF_XML), OmsFixture.EX + "a", oms.connection, oms.sessionFactory, ontology);
        assertEquals(2, oms.statements(ontology).size());

        String other = OmsFixture.RDF_XML.replace("Alpha", "Beta");
        new Ontoloader(jar("b.jar", "b.rdfs", other), OmsFixture.EX + "a", oms.connection, oms.sessionFactory, ontology);
        assertEquals(2, oms.statements(ontology).size());
    }
}

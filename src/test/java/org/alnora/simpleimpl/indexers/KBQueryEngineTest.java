package org.alnora.simpleimpl.indexers;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URI;

import org.alnora.oms.sesame.OmsFixture;
import org.alnora.simpleimpl.indexers.sparqlresults.Binding;
import org.alnora.simpleimpl.indexers.sparqlresults.SparqlQueryResults;
import org.junit.Rule;
import org.junit.Test;

public class KBQueryEngineTest {
    @Rule
    public OmsFixture oms = new OmsFixture();

    @Test
    public void searchAnswersASelect() throws Exception {
        KBQueryEngine engine = new KBQueryEngine(oms.connection, oms.sessionFactory, oms.create("urn:test:kb", OmsFixture.RDF_XML), new URI("http://kb.example/engine#kb"));
        String xml = engine.search("SELECT ?s ?name ?none WHERE { ?s <" + OmsFixture.EX + "name> ?name OPTIONAL { ?s <urn:none> ?none } }", null);
        engine.shutdown();

        SparqlQueryResults results = SparqlQueryResults.unmarshal(new StringReader(xml));
        assertEquals(1, results.results.size());
        Binding name = results.results.get(0).bindings.get(1);
        assertEquals(2, results.results.get(0).bindings.size());
        assertEquals("name", name.name);
        assertEquals("Alpha", name.value);
    }
}

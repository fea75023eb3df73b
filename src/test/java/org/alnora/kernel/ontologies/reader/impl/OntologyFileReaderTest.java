package org.alnora.kernel.ontologies.reader.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyUnsupportedFormatException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.OntologyImportException;
import org.alnora.oms.sesame.OmsFixture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class OntologyFileReaderTest {
    private static final String N3 = "@prefix ex: <" + OmsFixture.EX + "> .\nex:a a ex:Thing ; ex:name \"Alpha\" .\n";
    private static final String TRIX = "<TriX xmlns=\"http://www.w3.org/2004/03/trix/trix-1/\"><graph>"
            + "<triple><uri>" + OmsFixture.EX + "a</uri><uri>http://www.w3.org/1999/02/22-rdf-syntax-ns#type</uri><uri>" + OmsFixture.EX + "Thing</uri></triple>"
            + "<triple><uri>" + OmsFixture.EX + "a</uri><uri>" + OmsFixture.EX + "name</uri><plainLiteral>Alpha</plainLiteral></triple>"
            + "</graph></TriX>";

    @Rule
    public OmsFixture oms = new OmsFixture();

    private OntologyFileReader reader = new OntologyFileReader();

    @Before
    public void setUp() {
        OntologyRdfXmlGuesser guesser = new OntologyRdfXmlGuesser();
        OntologyN3Guesser n3 = new OntologyN3Guesser();
        guesser.setNext(n3);
        n3.setNext(new OntologyTrixGuesser());
        reader.setFormatGuesser(guesser);
    }

    private Set<IPropertyMember> parse(String fileName, String content) throws Exception {
        IOntology ontology = oms.create("urn:test:" + fileName, null);
        reader.parseFile(fileName, new StringReader(content), ontology);
        return new HashSet<IPropertyMember>(oms.statements(ontology));
    }

    @Test
    public void parsesRdfXmlN3AndTrixToTheSameStatements() throws Exception {
        Set<IPropertyMember> rdfXml = parse("a.rdf", OmsFixture.RDF_XML);
        assertEquals(2, rdfXml.size());
        assertEquals(rdfXml, parse("a.n3", N3));
        assertEquals(rdfXml, parse("a.trix", TRIX));
    }

    @Test
    public void badRdfFails() throws Exception {
        try {
            parse("bad.rdf", "<rdf:RDF");
            fail("bad RDF was accepted");
        } catch (XMOntologyReadException e) {
            assertTrue(e.getCause() instanceof OntologyImportException);
        }
    }

    @Test(expected = XMOntologyUnsupportedFormatException.class)
    public void unknownFormatFails() throws Exception {
        parse("a.txt", "whatever");
    }
}

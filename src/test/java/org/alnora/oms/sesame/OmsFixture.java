/*
 * A JUnit rule that gives each test a Sesame knowledge-base connection on a fresh temporary data
 * directory, and closes the connection and deletes the directory afterwards. Tests make
 * native-store ontologies through create, optionally seeded from RDF/XML. They read back all
 * statements through a short-lived session from the shared session factory.
 */
package org.alnora.oms.sesame;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.ISession;
import org.alnora.simpleimpl.utils.Ontoloader;
import org.alnora.simpleimpl.utils.Utils;
import org.junit.rules.ExternalResource;

/**
 * A connection and session factory on a temporary data directory, for the tests.
 */
public class OmsFixture extends ExternalResource {
    public static final String EX = "http://example.org/#";
    /**
     * Describes one resource with a type and a name literal, so it holds two statements, which the
     * connection test counts.
     */
    public static final String RDF_XML = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:ex=\"" + EX + "\">"
            + "<rdf:Description rdf:about=\"" + EX + "a\"><rdf:type rdf:resource=\"" + EX + "Thing\"/><ex:name>Alpha</ex:name></rdf:Description>"
            + "</rdf:RDF>";

    /**
     * Set by before for each test.
     */
    public File folder;
    public SesameKbConnection connection;
    public final SesameSessionFactory sessionFactory = new SesameSessionFactory();

    /**
     * The data directory is set before any ontology is created through the connection.
     */
    protected void before() throws Throwable {
        folder = Utils.createTempDirectory();
        connection = new SesameKbConnection();
        connection.setDataDirectory(folder.getPath());
    }

    /**
     * Closes the connection first, then deletes the directory and everything stored in it.
     */
    protected void after() {
        connection.close();
        Utils.deleteDirectory(folder);
    }

    /**
     * The parameter map has ontology.uri and, only when type is not null, ontology.type. The null
     * check also matters because a Hashtable refuses null values.
     */
    public static Map<String, Object> parameters(String uri, String type) throws Exception {
        Map<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("ontology.uri", new URI(uri));
        if (type != null) {
            parameters.put("ontology.type", new URI(type));
        }
        return parameters;
    }

    /**
     * A new native-store ontology holding the RDF/XML given, when not null.
     */
    public IOntology create(String uri, String rdfXml) throws Exception {
        // Ontologies are always created as native stores here; the RDF/XML, when given, is
        // imported with an empty base URI.
        IOntology ontology = connection.createOntology(parameters(uri, SesameKbConnection.NATIVE_STORE));
        if (rdfXml != null) {
            ontology.importOntology(Ontoloader.DEFAULTFORMAT, "", new StringReader(rdfXml));
        }
        return ontology;
    }

    public List<IPropertyMember> statements(IOntology ontology) throws Exception {
        // Opens one session per call and closes it in finally, even when findAll throws.
        ISession session = sessionFactory.openSession(connection, ontology);
        try {
            return session.getDaoManager().getPropertyMemberDao().findAll();
        } finally {
            session.close();
        }
    }
}

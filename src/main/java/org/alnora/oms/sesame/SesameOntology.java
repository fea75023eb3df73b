/*
 * Serves one holder's view of a stored ontology. It maps serialization-language URIs to Sesame RDF
 * formats, builds nodes through the shared value factory in Nodes, and runs import and export
 * through short-lived sessions. openSession acquires the store on the connection before building a
 * SesameSession, and import and export close their session in a finally block, which releases that
 * acquisition. The open flag guards openSession, and close clears it once and releases the
 * handle's own acquisition.
 */
package org.alnora.oms.sesame;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.alnora.oms.model.api.IIndividual;
import org.alnora.oms.model.api.ILiteral;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IProperty;
import org.alnora.oms.model.api.OntologyExportException;
import org.alnora.oms.model.api.OntologyImportException;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.Ontoloader;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

/**
 * One holder's handle on a repository; closing it gives the repository back to the connection.
 */
public class SesameOntology implements IOntology {
    /**
     * Both vocabularies of serialization languages used in the kernel.
     */
    private static final Map<String, RDFFormat> FORMATS = new HashMap<String, RDFFormat>();
    static {
        // Keys are compared as exact strings, so a language URI must equal an entry character for
        // character. Two keys lead to RDF/XML and two to TriX, so different URIs can choose the
        // same format.
        FORMATS.put(Ontoloader.DEFAULTFORMAT, RDFFormat.RDFXML);
        FORMATS.put("http://www.x-media-project/rdf/serialization/languages/n3", RDFFormat.N3);
        FORMATS.put("http://www.x-media-project/rdf/serialization/languages/trix", RDFFormat.TRIX);
        FORMATS.put(InfrastructureOntologySupport.SER_RDF.toString(), RDFFormat.RDFXML);
        FORMATS.put(InfrastructureOntologySupport.SER_NTRIPLES.toString(), RDFFormat.NTRIPLES);
        FORMATS.put(InfrastructureOntologySupport.SER_TRIG.toString(), RDFFormat.TRIG);
        FORMATS.put(InfrastructureOntologySupport.SER_TRIX.toString(), RDFFormat.TRIX);
        FORMATS.put(InfrastructureOntologySupport.SER_TURTLE.toString(), RDFFormat.TURTLE);
    }

    private final SesameKbConnection connection;
    private final SesameKbConnection.Store store;
    /**
     * Starts true and only close sets it false; it is read and written under the object's monitor.
     */
    private boolean open = true;

    /**
     * Nothing is acquired here, yet close releases the store once for this handle, so construction
     * and that single release must stay paired.
     */
    SesameOntology(SesameKbConnection connection, SesameKbConnection.Store store) {
        this.connection = connection;
        this.store = store;
    }

    public String getUri() {
        return store.uri;
    }

    /**
     * The create methods only build nodes; nothing reaches the repository until a node is passed
     * to a session's insert.
     */
    public INamedIndividual createNamedIndividual(String uri) {
        return new Nodes.NamedIndividual(Nodes.VF.createURI(uri));
    }

    public IIndividual createIndividual(String label) {
        // The label becomes the blank node's ID, which SesameSession's key uses as is.
        return new Nodes.Individual(Nodes.VF.createBNode(label));
    }

    public IProperty createProperty(String uri) {
        return new Nodes.Property(Nodes.VF.createURI(uri));
    }

    public ILiteral createLiteral(String value, String datatype, String language) {
        return Nodes.literal(value, datatype, language);
    }

    public ILiteral createStringLiteral(String value, String language) {
        // Passing a null datatype leaves the choice between a plain and a language-tagged literal
        // to Nodes.literal.
        return Nodes.literal(value, null, language);
    }

    /**
     * Named graphs (TriX, TriG) are merged into the one graph of the repository.
     */
    public void importOntology(String languageUri, String baseUri, Reader reader) throws OntologyImportException {
        RDFFormat format = FORMATS.get(languageUri);
        // An unknown language fails before any parsing or session, so nothing is acquired.
        if (format == null) {
            throw new OntologyImportException("Unknown serialization language: " + languageUri);
        }
        SesameSession session = null;
        try {
            RDFParser parser = Rio.createParser(format);
            StatementCollector collector = new StatementCollector();
            parser.setRDFHandler(collector);
            // The whole input is parsed into memory first, so a syntax error aborts before the
            // store is touched; the session is opened only afterwards.
            parser.parse(reader, baseUri);
            session = openSession();
            session.addAll(collector.getStatements());
        } catch (Exception e) {
            throw new OntologyImportException("Cannot import into " + getUri() + ": " + e.getMessage(), e);
        } finally {
            // session is still null when parsing or openSession failed, and then there is nothing
            // to close.
            if (session != null) {
                session.close();
            }
        }
    }

    public void export(String languageUri, Writer writer) throws OntologyExportException {
        RDFFormat format = FORMATS.get(languageUri);
        if (format == null) {
            throw new OntologyExportException("Unknown serialization language: " + languageUri);
        }
        SesameSession session = null;
        try {
            session = openSession();
            // The Rio writer streams the data connection's statements into the caller's writer;
            // the writer is not closed here.
            session.export(Rio.createWriter(format, writer));
        } catch (Exception e) {
            throw new OntologyExportException("Cannot export " + getUri() + ": " + e.getMessage(), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    synchronized SesameSession openSession() throws OpenSessionException {
        if (!open) {
            throw new OpenSessionException("Ontology " + getUri() + " is closed");
        }
        // The acquire comes before the session is built, and a failing constructor gives it back,
        // so a successful return leaves exactly one acquisition, owned by the new session and
        // released by its close.
        connection.acquire(store);
        try {
            return new SesameSession(this, connection, store);
        } catch (RepositoryException e) {
            connection.release(store);
            throw new OpenSessionException("Cannot open a session on " + getUri(), e);
        }
    }

    /**
     * A second call finds open false and releases nothing, so the handle's acquisition is released
     * at most once; sessions already open keep their own acquisitions.
     */
    synchronized void close() {
        if (open) {
            open = false;
            connection.release(store);
        }
    }
}

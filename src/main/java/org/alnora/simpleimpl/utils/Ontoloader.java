/*
 * Imports ontology files from a jar archive into a target ontology, but only when that ontology
 * looks empty. The constructor does all the work. It stores the connection and session factory,
 * then asks ontologyIsVoid whether the check resource already has property members. If it has
 * none, the constructor imports each jar entry whose name ends with the suffix. Checked failures
 * from the jar and session layers are logged rather than thrown, so the caller cannot tell from
 * the object whether anything was loaded.
 */
package org.alnora.simpleimpl.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openrdf.repository.RepositoryException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.OntologyImportException;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.Helper;

public class Ontoloader {

    private static final Log log = LogFactory.getLog(Ontoloader.class);

    /**
     * Defaults for the five-argument constructor: entries ending in .rdfs are read, and
     * DEFAULTFORMAT is passed to importOntology as the format identifier.
     */
    public static final String DEFAULTSUFFIX = ".rdfs";
    public static final String DEFAULTFORMAT = "http://www.x-media-project/rdf/serialization/languages/rdf_xml";

    private final IKbConnection connection;
    private final ISessionFactory sessionFactory;
    private final IOntology ontology;

    public Ontoloader(StringValue path, String resourceCheck, IKbConnection connection,
            ISessionFactory sessionFactory, IOntology ontology) {
        this(path, resourceCheck, DEFAULTSUFFIX, DEFAULTFORMAT, connection, sessionFactory, ontology);
    }

    public Ontoloader(StringValue path, String resourceCheck, String suffix, String rdfFormat, IKbConnection connection,
            ISessionFactory sessionFactory, IOntology targetOntology) {
        log.info("Processing entries from: " + path + "; resourceCheck: is " + resourceCheck);
        // The connection and session factory must be assigned before ontologyIsVoid runs, because
        // that check opens its session through them.
        this.connection = connection;
        this.sessionFactory = sessionFactory;
        Helper.checkNull(log, targetOntology, "Ontology", true);
        ontology = targetOntology;
        try {
            if (ontologyIsVoid(ontology, resourceCheck)) {
                JarFile jf = new JarFile(path.getValue());
                Enumeration<JarEntry> entries = jf.entries();
                int count = 0;
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String entryName = entry.getName();
                    // Entries with any other suffix are ignored. Each matching entry is imported
                    // on its own, with an empty string as the second argument to importOntology.
                    if (entryName.endsWith(suffix)) {
                        log.info("Processing entry: " + entryName);
                        // The reader decodes with the platform default charset, and the finally
                        // block closes it whether or not the import succeeds.
                        InputStreamReader reader = new InputStreamReader(jf.getInputStream(entry));
                        try {
                            ontology.importOntology(rdfFormat, "", reader);
                            count++;
                        } catch (OntologyImportException e) {
                            log.error(e);
                        } finally {
                            reader.close();
                        }
                    }
                }
                jf.close();
                log.info("Loaded #" + count + " ontologies.");
            } else {
                log.info("Ontology already present.");
            }
        } catch (IOException e) {
            log.error(e);
        } catch (OpenSessionException e) {
            log.error(e);
        } catch (DaoUnavailableException e) {
            log.error(e);
        }
    }

    // The ontology counts as void when the check resource has no property members yet.
    private boolean ontologyIsVoid(IOntology ontology, String targetResource) throws OpenSessionException,
            DaoUnavailableException {
        // The session is closed in finally, so it is released even when the DAO lookup throws;
        // that exception reaches the constructor, which logs it and loads nothing.
        ISession session = this.sessionFactory.openSession(this.connection, ontology);
        boolean isVoid = true;
        try {
            IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
            isVoid = dao.findBySourceIndividual(ontology.createNamedIndividual(targetResource)).size() == 0;
        } finally {
            session.close();
        }
        return isVoid;
    }

    public static void main(String[] args) throws RepositoryException {
    }
}

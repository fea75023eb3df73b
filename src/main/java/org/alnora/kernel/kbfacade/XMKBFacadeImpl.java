/*
 * Answers provenance queries and copies or removes annotations in a knowledge base through one
 * session opened on a given ontology and connection. The constructor opens the session and takes a
 * property-member DAO from it; shutdown, or finalization, closes the session, so calls made
 * afterwards run against a closed session. Provenance lookups go through the DAO, while annotation
 * transfers go through SemUtils on the shared connection. Domain statements are copied or removed
 * first, and the URI mapping that step returns rewrites the COMM annotations' statement URIs
 * before they are imported or removed.
 */
package org.alnora.kernel.kbfacade;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMKBFacade;
import org.alnora.kernel.kbfacade.dto.XMRDFProvenance;
import org.alnora.oms.metaknow.IProvenance;
import org.alnora.oms.metaknow.ProvenanceUnknownException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.OntologyImportException;
import org.alnora.oms.persistence.DatasourceException;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OntologyDeletionException;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.utils.SemUtils;

public class XMKBFacadeImpl implements XMKBFacade {
    private static final Log LOG = LogFactory.getLog(XMKBFacadeImpl.class);

    private IOntology ontology;
    private IKbConnection connection;
    private ISessionFactory sessionFactory;
    /**
     * Opened in the constructor and owned by this facade; shutdown and finalize close it.
     */
    private ISession session;

    /**
     * Taken from the session's DAO manager at construction and used by getProvenanceLiteral.
     */
    private IPropertyMemberAxiomDao dao;

    public XMKBFacadeImpl(IOntology ontology, IKbConnection connection,
                          ISessionFactory sessionFactory) throws
            OpenSessionException, DaoUnavailableException {
        this.ontology = ontology;
        this.connection = connection;
        this.sessionFactory = sessionFactory;
        // The session must be open before the DAO lookup because the DAO comes from that session's
        // manager; if either step fails, the constructor throws and no facade exists.
        this.session = this.sessionFactory.openSession(this.connection, this.ontology);
        dao = session.getDaoManager().
                getPropertyMemberDao();

    }

    public void shutdown() {
        if (session != null) {
            session.close();
        }
    }

    /**
     * Closes the session when the facade is garbage-collected, as a backstop for a missing
     * shutdown call.
     */
    protected void finalize() throws Throwable {
        session.close();
        super.finalize();
    }

    public XMRDFProvenance[] getProvenanceLiteral(String subject, String property,
                                                  String objectLiteral, String literalDatatype,
                                                  String literalLanguage, XMUser user)
            throws XMKBFacadeException {

        // Starts as an empty array, so a statement with no provenance yields length 0 rather than
        // null.
        XMRDFProvenance[] itsProvenances = new XMRDFProvenance[0];
        try {
            LOG.info("Getting provenance for literal statement: <" + subject + "," + property +
                    ", " + objectLiteral + ">");

            // The triple is rebuilt as ontology objects: the subject as a named individual and the
            // object as a literal made from its value, datatype and language.
            IPropertyMember propertyMember = dao.find(ontology.createNamedIndividual(subject),
                    ontology.createProperty(property),
                    ontology.createLiteral(objectLiteral, literalDatatype,
                            literalLanguage));
            if (propertyMember == null) {
                throw new XMKBFacadeException("Non existent statement");
            }

            Set<IProvenance> provenances = dao.getProvenances(propertyMember);

            if (provenances != null && provenances.size() > 0) {
                LOG.info("Found provenances (#" + provenances.size() + ").");
                itsProvenances = new XMRDFProvenance[provenances.size()];
                int i = 0;
                // Entries appear in the set's iteration order, one XMRDFProvenance for each
                // provenance.
                for (IProvenance provenance : provenances) {
                    itsProvenances[i++] = new XMRDFProvenance(
                            provenance);
                }
            } else {
                LOG.info("Provenance NOT found.");
            }

            return itsProvenances;
        } catch (DatasourceException e) {
            throw e;
        } catch (ProvenanceUnknownException e) {
            throw new XMKBFacadeException("Provenance is unknown.");
        }
    }

    protected String getSynchronizeCommAnnotations(URI localCommRepository,
                                                 HashMap<String, String> mapping) throws XMException {
        // The repository is serialized as RDF/XML, the text form that the rewriting below and the
        // later imports work on.
        String commAnnotations =
                SemUtils.getRDF(connection, localCommRepository,
                        "http://www.x-media-project/rdf/serialization/languages/rdf_xml");
        if (mapping != null) {
            // Each original URI is replaced only where it appears as a whole quoted value: with
            // mapping urn:s1 to urn:t1, "urn:s1" becomes "urn:t1" while "urn:s10" stays. A null
            // mapping returns the serialization unchanged.
            for (String originalStatementUri : mapping.keySet()) {
                commAnnotations = StringUtils.replace(commAnnotations, "\"" + originalStatementUri +
                        "\"", "\"" + mapping.get(originalStatementUri) + "\"");
            }
        }
        return commAnnotations;
    }

    protected URI getSynchronizeLocalCommRepository(URI localCommRepository,
                                              HashMap<String, String> mapping) throws XMException {
        URI synchronizedLocalCommRepository = null;
        try {
            String commAnnotations = getSynchronizeCommAnnotations(localCommRepository, mapping);
            // The temporary repository's URI is the source URI plus "_synchronized", so urn:comm
            // becomes urn:comm_synchronized; the caller owns it and has to delete it, as
            // removeAnnotations does.
            synchronizedLocalCommRepository = new URI(
                    localCommRepository.toString() + "_synchronized");
            XMRDFModel statements = new XMRDFModel(
                    new URI("http://www.x-media-project/rdf/serialization/languages/rdf_xml"),
                    commAnnotations);
            // The repository is created on the shared connection with a native-store repository
            // type and filled with the rewritten annotations.
            SemUtils.createAndImportRepository(connection,
                    synchronizedLocalCommRepository, "urn:sesame2/repository_types/local" +
                    "/SailRepository/RdfNativeStore", statements);
            return synchronizedLocalCommRepository;
        } catch (URISyntaxException e) {
            throw new XMException(e);
        }
    }

    public void addAnnotations(URI sourceDomainOntology, URI sourceCommOntology,
                               IOntology targetDomainOntology,
                               IOntology targetCommOntology) throws XMException {
        LOG.info("Adding annotations for repositories:\ndomain: " + sourceDomainOntology +
                "COMM: " + sourceCommOntology);

        HashMap<String, String> mapping = null;
        // The domain step runs first because the statement-URI mapping it returns is what rewrites
        // the COMM annotations; with no domain source the mapping stays null and the COMM
        // annotations are copied unchanged.
        if (sourceDomainOntology != null) {
            mapping = SemUtils.copyStatements(connection, sessionFactory, sourceDomainOntology,
                    targetDomainOntology);
            LOG.info("Domain annotations added to repository " + targetDomainOntology.getUri());
        }
        if (sourceCommOntology != null) {
            String commAnnotations = getSynchronizeCommAnnotations(sourceCommOntology, mapping);
            try {
                // The import reads the rewritten RDF/XML straight from memory, so adding needs no
                // intermediate repository.
                targetCommOntology.importOntology(
                        "http://www.x-media-project/rdf/serialization/languages/rdf_xml", "",
                        new StringReader(commAnnotations));
                LOG.info("COMM annotations added to repository " + targetCommOntology.getUri());
            } catch (OntologyImportException e) {
                throw new XMException(e);
            }
        }
    }

    public void removeAnnotations(URI sourceDomainOntology, URI sourceCommOntology,
                                  IOntology targetDomainOntology,
                                  IOntology targetCommOntology) throws XMException {
        LOG.info("Removing annotations for repositories:\ndomain: " + sourceDomainOntology +
                "COMM: " + sourceCommOntology);

        HashMap<String, String> mapping = null;
        // As in addAnnotations, the mapping produced by removing domain statements drives the COMM
        // rewrite below.
        if (sourceDomainOntology != null) {
            mapping = SemUtils.removeStatements(connection, sessionFactory, sourceDomainOntology,
                    targetDomainOntology);
            LOG.info("Domain annotations removed from repository " + targetDomainOntology.getUri());
        }

        URI synchronizedLocalCommRepository = null;

        try {
            if (sourceCommOntology != null) {

                // Removal works between repositories, so the rewritten COMM annotations are first
                // put into a temporary repository, and its statements are then removed from the
                // target.
                synchronizedLocalCommRepository = getSynchronizeLocalCommRepository(
                        sourceCommOntology, mapping);
                LOG.debug("Synchronized local COMM repository: " +
                        synchronizedLocalCommRepository);

                SemUtils.removeStatements(connection, sessionFactory,
                        synchronizedLocalCommRepository, targetCommOntology);
                LOG.info("COMM annotations removed from repository " + targetCommOntology.getUri());
            }
        } finally {
            // the temporary synchronized repository is always dropped again
            if (synchronizedLocalCommRepository != null) {
                try {
                    connection.deleteOntology(synchronizedLocalCommRepository.toString());
                    LOG.debug("Synchronized local COMM repository: " +
                            synchronizedLocalCommRepository + " deleted");
                } catch (OntologyDeletionException e) {
                    // A failed deletion is only logged, so it neither replaces an exception from
                    // the removal nor fails a removal that already finished.
                    LOG.error(e);
                }
            }
        }

    }
}

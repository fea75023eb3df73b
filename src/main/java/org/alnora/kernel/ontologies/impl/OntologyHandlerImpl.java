/*
 * Synchronises ontology files from a folder into knowledge-base repositories and keeps a record of
 * what was loaded where. update() has the reader fill an index of ontology metadata to a temporary
 * source ontology, and gives each entry target repositories from the load targets. It then
 * compares that index with the metadata already resident in the handler repository: it adds new
 * ontologies, deletes those that are gone, and re-syncs those present in both. Each copied
 * statement is linked to the ontology's repository image in the handler repository through
 * STATEMENT_PROPERTY, and those links drive later deletions and upgrades. The cached metadata
 * array and the two failure lists are shared state, and they are rebuilt on each update().
 */
package org.alnora.kernel.ontologies.impl;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.ontologies.XMOntologyHandler;
import org.alnora.kernel.ontologies.XMOntologyLoadException;
import org.alnora.kernel.ontologies.XMOntologyLoadTarget;
import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.XMOntologyMetadataUnmarshallingException;
import org.alnora.kernel.ontologies.XMOntologyUpdateListener;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.impl.GenericOntologyReader;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IProperty;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.DatasourceException;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.ITransaction;
import org.alnora.oms.persistence.InvalidParameterException;
import org.alnora.oms.persistence.MissingParameterException;
import org.alnora.oms.persistence.OntologyDeletionException;
import org.alnora.oms.persistence.OntologyLoadException;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.BODeletionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.ComponentEnumerator;
import org.alnora.simpleimpl.utils.SetOperations;
import org.alnora.simpleimpl.utils.Utils;
import org.alnora.uris.XMURIFactory;

/**
 * Every collaborator is injected through a setter and must be set before update() runs, because
 * most private helpers use these fields without checking them.
 */
public class OntologyHandlerImpl implements XMOntologyHandler {

    private static final Log LOG = LogFactory.getLog(OntologyHandlerImpl.class);
    /**
     * Folder that update() hands to the reader. Its setter also creates the directory.
     */
    private File ontologiesFolder;
    private GenericOntologyReader ontologyReader;
    private ComponentEnumerator ontologyLoadTargetsEnumerator;
    private ComponentEnumerator ontologyUpdateListenersEnumerator;
    private ComponentEnumerator ontologiesEnumerator;
    private IOntology handlerRepository;
    private IKbConnection kbConnection;
    private ISessionFactory sessionFactory;
    private XMURIFactory uriFactory;
    /**
     * Cache of resident ontology metadata. Null means stale: update() clears it, rebuilds it at
     * the end, and getOntologies() rebuilds it on demand.
     */
    private XMOntologyMetadata[] ontologies = null;
    /**
     * Both failure lists are replaced with new lists at the start of each update(), so they only
     * ever hold failures from the latest run.
     */
    private List<XMOntologyReadException> readFailures = new ArrayList<XMOntologyReadException>();
    private List<XMOntologyLoadException> loadFailures = new ArrayList<XMOntologyLoadException>();

    public void setOntologyReader(GenericOntologyReader ontologyReader) {

        this.ontologyReader = ontologyReader;
    }

    /**
     * Rebuilds the cache from the handler repository. A session-open failure is rethrown as an
     * unmarshalling exception, so callers see only one checked type.
     */
    private void updateOntologies() throws XMOntologyMetadataUnmarshallingException {

        try {
            Set<XMOntologyMetadata> residentOntologies = getResidentOntologies();
            ontologies = new XMOntologyMetadata[residentOntologies.size()];
            // The array passed in already has the set's size, so toArray fills it and returns that
            // same array.
            ontologies = residentOntologies.toArray(ontologies);
        } catch (OpenSessionException e) {
            throw new XMOntologyMetadataUnmarshallingException(e);
        }

    }

    /**
     * Synchronized with update(), so a caller never sees the cache while an update is half done.
     * If the cache was cleared, it is reloaded from the handler repository here.
     */
    public synchronized XMOntologyMetadata[] getOntologies() throws XMOntologyMetadataUnmarshallingException {

        if (ontologies == null) {
            updateOntologies();
        }
        return ontologies;
    }

    public String getOntologiesFolder() {

        return ontologiesFolder.toString();
    }

    /**
     * Stores the path and creates the directory on disk through Utils, so the reader has a folder
     * to scan.
     */
    public synchronized void setOntologiesFolder(String ontologiesFolder) {

        this.ontologiesFolder = new File(ontologiesFolder);
        Utils.createDirectory(ontologiesFolder);
    }

    public void setOntologyLoadTargetsEnumerator(ComponentEnumerator ontologyLoadTargetsEnumerator) {

        this.ontologyLoadTargetsEnumerator = ontologyLoadTargetsEnumerator;
    }

    public void setHandlerRepository(IOntology handlerRepository) {

        this.handlerRepository = handlerRepository;
    }

    public void setKbConnection(IKbConnection kbConnection) {

        this.kbConnection = kbConnection;
    }

    public void setSessionFactory(ISessionFactory sessionFactory) {

        this.sessionFactory = sessionFactory;
    }

    public void setUriFactory(XMURIFactory uriFactory) {

        this.uriFactory = uriFactory;
    }

    /**
     * Returns a fresh array copy, so callers cannot change the internal list.
     */
    public synchronized XMOntologyReadException[] getReadFailures() {

        XMOntologyReadException[] failures = new XMOntologyReadException[readFailures.size()];
        readFailures.toArray(failures);
        return failures;
    }




    /**
     * Copies the load failures the same way as getReadFailures(), holding the same lock as
     * update().
     */
    public synchronized XMOntologyLoadException[] getLoadFailures() {

        XMOntologyLoadException[] failures = new XMOntologyLoadException[loadFailures.size()];
        loadFailures.toArray(failures);
        return failures;
    }

    /**
     * Disposes of a temporary source ontology that the reader produced. It is closed first and
     * then deleted by URI. A deletion failure is only logged, so cleanup never hides the outcome
     * of the main work. Null is skipped because the index may hold no source for a metadata entry.
     */
    private void closeAndDelete(IOntology ontology) {

        if (ontology != null) {
            kbConnection.closeOntology(ontology);
            try {
                kbConnection.deleteOntology(ontology.getUri());
            } catch (OntologyDeletionException e) {
                LOG.error(e);
            }
        }
    }

    /**
     * Closes a session only if it exists and is still open. This lets finally blocks call it after
     * a failed or partial open.
     */
    private void closeSession(ISession session) {

        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    /**
     * Every session in this class is opened through the same factory and KB connection, one
     * session per ontology.
     */
    private ISession openSession(IOntology ontology) throws OpenSessionException {

        return sessionFactory.openSession(kbConnection, ontology);
    }

    private IPropertyMemberAxiomDao getDao(ISession session) throws DaoUnavailableException {

        return session.getDaoManager().getPropertyMemberDao();
    }

    /**
     * Null-tolerant rollback, for transactions that were never begun because an earlier step
     * failed.
     */
    private void rollback(ITransaction transaction) {

        if (transaction != null) {
            transaction.rollback();
        }
    }

    /**
     * Runs a full synchronisation. The order matters: read, assign target repositories, load the
     * resident set, then add, delete and update, then rebuild the cache. For example, if the
     * reader yields {A, B} and {B, C} is resident, A is added, C is deleted and B is updated.
     * Per-ontology failures are collected in the lists instead of stopping the run. Only a failure
     * outside those per-item handlers ends the update with an exception.
     */
    public synchronized void update() throws XMOntologyLoadException {

        // Passes the six required collaborators, with their names, to Helper.checkNull before any
        // state is reset.
        Helper.checkNull(LOG, new Object[]{ontologyReader, handlerRepository, kbConnection, sessionFactory, uriFactory, ontologiesFolder}, new String[]{"ontologyReader", "handlerRepository", "kbConnection", "sessionFactory", "uriFactory", "ontologiesFolder"}, false);

        try {
            LOG.info("\n===================================\nUpdating ontologies from folder '" + ontologiesFolder + "'..." + "\n===================================");

            // Clearing the cache first means the final log reports 0 loaded ontologies when the
            // run fails before the rebuild at the end.
            ontologies = null;
            readFailures = new ArrayList<XMOntologyReadException>();
            loadFailures = new ArrayList<XMOntologyLoadException>();

            // Maps each metadata object read from the folder to the temporary ontology that holds
            // its statements. The add and update steps look up the source here.
            Hashtable<XMOntologyMetadata, IOntology> loadingOntologyIndex = new Hashtable<XMOntologyMetadata, IOntology>();
            LOG.info("Reading ontologies...");
            // The reader fills the index and returns its read failures. Ontologies that failed to
            // read are simply absent from the index.
            readFailures.addAll(ontologyReader.read(ontologiesFolder, loadingOntologyIndex));

            // Must run before the set differences below, because add() and update() iterate the
            // repositories assigned here. An ontology with no matching load target is reported,
            // but it stays in the index.
            loadFailures.addAll(setLoadTargetRepositories(loadingOntologyIndex.keySet(), getLoadTargets()));

            LOG.info("Updating ontologies...");
            Set<XMOntologyMetadata> residentOntologies = getResidentOntologies();

            // Set membership uses XMOntologyMetadata equality, so a loading entry and a resident
            // entry that compare equal are treated as the same ontology. That is why it lands in
            // the intersection.
            loadFailures.addAll(add(SetOperations.difference(loadingOntologyIndex.keySet(), residentOntologies), loadingOntologyIndex));
            loadFailures.addAll(delete(SetOperations.difference(residentOntologies, loadingOntologyIndex.keySet())));
            loadFailures.addAll(update(SetOperations.intersection(residentOntologies, loadingOntologyIndex.keySet()), loadingOntologyIndex));

            // Reads the resident metadata again after all changes, so the cache reflects what
            // actually committed.
            updateOntologies();

        } catch (Throwable e) {

            LOG.error(e, e);
            // Any unexpected error is logged and wrapped. Work that already committed for earlier
            // ontologies stays in place.
            throw new XMOntologyLoadException(e);
        } finally {
            // Runs on both success and failure. It counts read and load failures together.
            LOG.info("Updating ontologies: done. Ontologies currently loaded: #" + ((ontologies != null) ? ontologies.length : 0) + ";" + " Exceptions occurred: #" + (readFailures.size() + loadFailures.size()));
        }
    }

    /**
     * Opens a short-lived session on the handler repository and unmarshals all resident metadata.
     * The session is closed even if unmarshalling throws.
     */
    private Set<XMOntologyMetadata> getResidentOntologies() throws OpenSessionException, XMOntologyMetadataUnmarshallingException {

        ISession handlerRepositorySession = openSession(handlerRepository);
        Set<XMOntologyMetadata> residentOntologies;
        try {
            residentOntologies = XMOntologyMetadata.unmarshalResident(handlerRepositorySession);
        } finally {
            closeSession(handlerRepositorySession);
        }
        return residentOntologies;
    }

    /**
     * Builds one notification holding the ontology, its old version and the repositories that were
     * upgraded, and passes that same object to every listener in enumerator order. A listener that
     * throws stops the loop, and the exception reaches the caller's catch in update(...).
     */
    private void notifyUpdates(XMOntologyMetadata updatedOntology, String previousVersion, Set<URI> updatedRepositories) {

        Helper.checkNull(LOG, new Object[]{ontologyUpdateListenersEnumerator}, new String[]{"ontologyUpdateListenersEnumerator"}, false);

        OntologyUpdateNotification updateNotification = new OntologyUpdateNotificationImpl(updatedOntology, previousVersion, updatedRepositories);
        List<XMOntologyUpdateListener> listeners = ontologyUpdateListenersEnumerator.getComponentsList();
        if (listeners.size() > 0) {
            int i = 0;
            for (XMOntologyUpdateListener listenter : listeners) {
                // The counter starts at zero, so with two listeners the log shows #0/2 and then
                // #1/2.
                LOG.info("Notifying ontology update to listenter #" + i++ + "/" + listeners.size() + "...");
                listenter.onOntologyUpdate(updateNotification);
            }
            LOG.info("Notifying ontology update: done.");
        }
    }

    /**
     * Re-syncs ontologies that are both resident and freshly read. For each one it updates the
     * stored metadata, adds or removes target repositories, and re-copies statements only when the
     * version changed. Metadata failures go into the returned list, while the repository-level
     * results are appended straight to the loadFailures field.
     */
    private List<XMOntologyLoadException> update(Set<XMOntologyMetadata> residentOntologies, Hashtable<XMOntologyMetadata, IOntology> loadingOntologyIndex) {

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();

        IOntology sourceRepository;
        ISession handlerSession;

        for (XMOntologyMetadata residentOntology : residentOntologies) {

            // Takes the loading instance, not the resident one, because its repositories come from
            // the load targets and its version comes from the file just read.
            XMOntologyMetadata loadingOntology = getOntologyPeer(loadingOntologyIndex, residentOntology);
            sourceRepository = loadingOntologyIndex.get(loadingOntology);
            handlerSession = null;
            // Saved before residentOntology.update(...), because the upgrade log and the
            // notification below read the new version from residentOntology.
            String previousVersion = residentOntology.getVersion();
            // Plain string comparison. For example, 1.0 to 1.1 is true and triggers a statement
            // re-sync, while 1.0 to 1.0 only adjusts the repositories.
            boolean versionChanged = !previousVersion.equals(loadingOntology.getVersion());
            try {
                handlerSession = openSession(handlerRepository);
                // Persists the loading metadata over the resident record. If this fails, the
                // failure is recorded and the repository step below still runs.
                residentOntology.update(loadingOntology, handlerSession);
            } catch (Throwable e) {
                LOG.error(e, e);
                failures.add(new XMOntologyLoadException(loadingOntology, e, "Cannot update ontology metadata."));
            } finally {
                closeSession(handlerSession);
            }
            try {
                // With loading repositories {R1, R2} and resident repositories {R2, R3}: R1
                // receives a full copy, R3 is emptied, and R2 is upgraded only when the version
                // changed.
                loadFailures.addAll(add(SetOperations.difference(loadingOntology.getRepositories(), residentOntology.getRepositories()), loadingOntology, loadingOntologyIndex.get(loadingOntology)));
                loadFailures.addAll(delete(SetOperations.difference(residentOntology.getRepositories(), loadingOntology.getRepositories()), residentOntology));
                if (versionChanged) {
                    LOG.info("Upgrading ontology '" + residentOntology.getUri() + "' from version '" + previousVersion + "' to version '" + residentOntology.getVersion() + "' ...");
                    // Only repositories kept on both sides need an upgrade. New ones were just
                    // copied in full and dropped ones were just emptied.
                    Set<URI> updatedRepositories = SetOperations.intersection(residentOntology.getRepositories(), loadingOntology.getRepositories());
                    loadFailures.addAll(update(updatedRepositories, loadingOntology, residentOntology, loadingOntologyIndex.get(loadingOntology)));
                    LOG.debug("Upgrading ontology: done.");
                    notifyUpdates(residentOntology, previousVersion, updatedRepositories);
                } else {
                    LOG.info("No upgrade required for ontology '" + residentOntology.getUri() + "': version has not changed (" + residentOntology.getVersion() + ").");
                }
            } finally {
                // Runs in finally, so the temporary source ontology is removed even if an add,
                // delete or upgrade throws.
                closeAndDelete(sourceRepository);
            }
            LOG.debug("Updating ontology: done.");
        }


        return failures;
    }

    /**
     * Linear search by equals() that returns the index's own key object. It returns null when no
     * key matches.
     */
    private XMOntologyMetadata getOntologyPeer(Hashtable<XMOntologyMetadata, IOntology> ontologyIndex, XMOntologyMetadata residentOntology) {

        XMOntologyMetadata ontologyPeer = null;

        for (XMOntologyMetadata loadingOntology : ontologyIndex.keySet()) {
            if (loadingOntology.equals(residentOntology)) {
                ontologyPeer = loadingOntology;
                break;
            }
        }
        return ontologyPeer;
    }

    /**
     * System ontologies from the enumerator are shared instances, so they are left open. Only
     * ontologies that loadOntology opened through the KB connection are closed.
     */
    private void closeOntology(IOntology ontology) {

        try {
            if (findAmongSystemOntologies(new URI(ontology.getUri())) == null) {
                kbConnection.closeOntology(ontology);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the shared system ontology when its URI matches. Otherwise it opens the ontology
     * through the KB connection with a single ontology.uri parameter. Every caller pairs this with
     * closeOntology, which skips the shared instances. Parameter errors become unchecked, while
     * OntologyLoadException reaches the caller.
     */
    private IOntology loadOntology(URI ontologyUri) throws OntologyLoadException {

        IOntology ontology = null;
        try {
            if ((ontology = findAmongSystemOntologies(ontologyUri)) == null) {
                // An anonymous Hashtable with an instance initializer, so the one-entry parameter
                // map can be built inline.
                ontology = kbConnection.loadOntology(new Hashtable<String, Object>() {
                    {
                        put("ontology.uri", ontologyUri);
                    }
                });
                LOG.debug("Ontology '" + ontologyUri + "' loaded via kbConnection.");
            } else {
                LOG.debug("Ontology '" + ontologyUri + "' loaded via component enumerator.");
            }
        } catch (MissingParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidParameterException e) {
            throw new RuntimeException(e);
        }

        return ontology;
    }

    /**
     * Matches on the URI's string form against each enumerated ontology's getUri() and returns the
     * first hit, or null.
     */
    private IOntology findAmongSystemOntologies(URI ontologyUri) {

        Helper.checkNull(LOG, ontologiesEnumerator, "ontologiesEnumerator", false);

        IOntology ontology = null;
        List<IOntology> systemOntologies = ontologiesEnumerator.getComponentsList();
        String uriValue = ontologyUri.toString();
        for (IOntology systemOntology : systemOntologies) {
            if (uriValue.equals(systemOntology.getUri())) {
                ontology = systemOntology;
                break;
            }
        }

        return ontology;
    }

    /**
     * Records the failure instead of throwing, so one undeletable statement does not stop the
     * remaining deletions.
     */
    private void deleteStatement(IPropertyMember statement, IPropertyMemberAxiomDao dao, XMOntologyMetadata ontologyMetadata, List<XMOntologyLoadException> failures) {

        try {
            dao.delete(statement);
        } catch (BODeletionException e) {
            LOG.error(e, e);
            failures.add(new XMOntologyLoadException(ontologyMetadata, e, "Cannot delete statement."));
        }
    }

    /**
     * Removes every statement hanging off a repository image in the handler repository. Statement
     * links also lead to the linked copies being deleted from the target repository. Failures are
     * collected, and the first one is thrown once every deletion was tried, so that the caller
     * rolls back.
     */
    private void deleteStatements(ISession repositorySession, IPropertyMemberAxiomDao handlerDao, INamedIndividual repositoryImage, XMOntologyMetadata ontologyMetadata) throws DaoUnavailableException, XMOntologyLoadException {

        // Collects failures from each step, then throws the first one after all steps were tried.
        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();

        Set<IPropertyMember> statementsToBeDeleted = new HashSet<IPropertyMember>();

        LOG.debug("Collecting statements to be deleted...");
        // Handler-side links whose source is the image. Each link is deleted, and the ones typed
        // STATEMENT_PROPERTY name a copied statement in the target repository.
        Set<IPropertyMember> imageStatements = handlerDao.findBySourceIndividual(repositoryImage);
        IPropertyMemberAxiomDao repositoryDao = repositorySession.getDaoManager().getPropertyMemberDao();
        for (IPropertyMember imageStatement : imageStatements) {
            deleteStatement(imageStatement, handlerDao, ontologyMetadata, failures);
            if (XMOntologyMetadata.STATEMENT_PROPERTY.equals(imageStatement.getProperty().toString())) {
                // Resolves the linked statement in the target repository. A set is used so that a
                // statement linked twice is deleted only once.
                statementsToBeDeleted.add(repositoryDao.findByUri(imageStatement.getTarget().toString()));
            }
        }

        LOG.debug("Collecting statements to be deleted: done. #" + statementsToBeDeleted.size() + " collected.");
        try {
            LOG.debug("Mass deleting statements (#" + statementsToBeDeleted.size() + ")...");
            // A single batch delete after all lookups are done, so the lookups run before anything
            // is deleted from the target.
            repositoryDao.delete(statementsToBeDeleted);
            LOG.debug("Mass deleting statements: done.");
            // Then removes the links pointing at the image, which attach it to the ontology's
            // metadata. After this the image has no statements left in either direction.
            Set<IPropertyMember> ontologyImageStatements = handlerDao.findByTargetIndividual(repositoryImage);
            for (IPropertyMember ontologyImageStatement : ontologyImageStatements) {
                deleteStatement(ontologyImageStatement, handlerDao, ontologyMetadata, failures);
            }
        } catch (Exception e) {
            LOG.error(e, e);
            failures.add(new XMOntologyLoadException(ontologyMetadata, e, "Cannot delete statements."));
        }
        if (!failures.isEmpty()) {
            // Only the first failure is thrown. All of them were already logged where they were
            // recorded.
            throw failures.get(0);
        }
    }

    /**
     * Removes the ontology's own metadata statements, those whose source is the individual named
     * by the ontology URI, in one handler transaction. The exception is rethrown after rollback so
     * the caller records it.
     */
    private void delete(XMOntologyMetadata residentOntology, ISession handlerSession, IPropertyMemberAxiomDao handlerDao) throws Exception {

        LOG.info("Removing ontology '" + residentOntology.getUri() + "' ...");

        ITransaction handlerTransaction = null;
        try {
            handlerTransaction = handlerSession.beginTransaction();
            Set<IPropertyMember> ontologyStatements = handlerDao.findBySourceIndividual(handlerRepository.createNamedIndividual(residentOntology.getUri().toString()));
            for (IPropertyMember ontologyStatement : ontologyStatements) {
                handlerDao.delete(ontologyStatement);
            }
            handlerTransaction.commit();
        } catch (Exception e) {
            if (handlerTransaction != null) {
                handlerTransaction.rollback();
            }

            throw e;
        }
        LOG.debug("Removing ontology: done.");
    }

    /**
     * Removes an ontology from each given repository, using one shared handler session and a new
     * repository session for each repository. Each repository is handled by its own pair of
     * transactions, so a failure in one repository does not undo the others. When no repositories
     * remain, the metadata itself is removed.
     */
    private List<XMOntologyLoadException> delete(Set<URI> targetRepositories, XMOntologyMetadata residentOntology) {

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();

        ISession handlerSession = null;
        try {
            handlerSession = sessionFactory.openSession(kbConnection, handlerRepository);
            IPropertyMemberAxiomDao handlerDao = handlerSession.getDaoManager().getPropertyMemberDao();

            for (URI repositoryUri : targetRepositories) {
                LOG.info("Deleting ontology '" + residentOntology.getUri() + "' from repository '" + repositoryUri + "' ...");

                IOntology repository = null;
                ISession repositorySession = null;
                ITransaction repositoryTransaction = null;
                ITransaction handlerTransaction = null;
                try {
                    repository = loadOntology(repositoryUri);
                    repositorySession = sessionFactory.openSession(kbConnection, repository);
                    handlerTransaction = handlerSession.beginTransaction();
                    // The handler transaction is begun before the repository transaction, while
                    // commits run in the opposite order: repository first, then handler.
                    repositoryTransaction = repositorySession.beginTransaction();
                    deleteStatements(repositorySession, handlerDao, residentOntology.getRepositoryImage(repositoryUri).getImageAsIndividual(handlerRepository), residentOntology);
                    repositoryTransaction.commit();
                    handlerTransaction.commit();
                    // Runs only after both commits. A failed repository therefore stays listed in
                    // the metadata.
                    residentOntology.removeRepository(repositoryUri);
                } catch (Exception e) {
                    LOG.error(e, e);
                    failures.add(new XMOntologyLoadException(residentOntology, repositoryUri, e, "Cannot delete ontology from repository."));
                    if (repositoryTransaction != null) {
                        repositoryTransaction.rollback();
                    }
                    if (handlerTransaction != null) {
                        handlerTransaction.rollback();
                    }
                } finally {
                    if (repositorySession != null) {
                        repositorySession.close();
                    }
                    if (repository != null) {
                        closeOntology(repository);
                    }
                }
                LOG.debug("Deleting from repository: done.");
            }
            // For example, resident in {R1, R2} with R2 failing leaves one repository, so the
            // metadata is kept for a later retry. If both succeed, the size is 0 and it is
            // deleted.
            if (residentOntology.getRepositories().size() == 0) {
                delete(residentOntology, handlerSession, handlerDao);
            }
        } catch (Throwable e) {
            LOG.error(e, e);
            failures.add(new XMOntologyLoadException(residentOntology, e, "Cannot delete ontology."));
        } finally {
            if (handlerSession != null) {
                handlerSession.close();
            }
        }
        return failures;
    }

    /**
     * Deletes whole ontologies that are no longer read from the folder, emptying every repository
     * each one is loaded into.
     */
    private List<XMOntologyLoadException> delete(Set<XMOntologyMetadata> ontologies) throws OpenSessionException, DaoUnavailableException {

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();
        for (XMOntologyMetadata ontologyMetadata : ontologies) {
            failures.addAll(delete(ontologyMetadata.getRepositories(), ontologyMetadata));
        }
        return failures;
    }

    /**
     * Copies findAll() into a new set while the session is open, so the result can be used after
     * the session closes.
     */
    private Set<IPropertyMember> getStatements(IOntology ontology) throws OpenSessionException, DatasourceException, DaoUnavailableException {

        Set<IPropertyMember> statements = new HashSet<IPropertyMember>();

        ISession session = null;
        try {
            session = openSession(ontology);
            statements = new HashSet<IPropertyMember>(session.getDaoManager().getPropertyMemberDao().findAll());
        } finally {
            closeSession(session);
        }
        return statements;
    }

    /**
     * Upgrades the given repositories from the source ontology. The source is read once, and a
     * failed read leaves the set empty. With an empty source nothing is touched, so the kept
     * repositories keep their current statements.
     */
    private List<XMOntologyLoadException> update(Set<URI> targetRepositories, XMOntologyMetadata loadingOntology, XMOntologyMetadata residentOntology, IOntology sourceRepository) {

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();

        Set<IPropertyMember> sourceStatements = new HashSet<IPropertyMember>();

        try {
            sourceStatements = getStatements(sourceRepository);
        } catch (Throwable e) {
            LOG.error(e, e);
            failures.add(new XMOntologyLoadException(loadingOntology, e, "Cannot update ontology."));
        }

        if (sourceStatements.size() > 0) {

            for (URI targetRepositoryUri : targetRepositories) {

                IOntology targetRepository = null;
                try {
                    targetRepository = loadOntology(targetRepositoryUri);
                    // Each repository gets its own copy of the set, because the inner update
                    // removes the statements it finds already present.
                    update(targetRepositoryUri, new HashSet<IPropertyMember>(sourceStatements), targetRepository, residentOntology);
                } catch (Throwable e) {
                    LOG.error(e, e);
                    failures.add(new XMOntologyLoadException(loadingOntology, targetRepositoryUri, e, "Cannot update ontology."));
                } finally {
                    if (targetRepository != null) {
                        closeOntology(targetRepository);
                    }
                }
            }
        }
        return failures;
    }

    /**
     * Diffs one repository against the source through the recorded links. A linked statement still
     * in the source is kept and dropped from the to-copy set. A linked statement no longer in the
     * source is deleted along with its link. The remainder is copied and linked. For example,
     * linked {s1, s2} and source {s1, s3} keeps s1, deletes s2, and copies and links s3. The diff
     * depends on equals() between target-side and source-side IPropertyMember objects.
     */
    private void update(URI targetRepositoryUri, HashSet<IPropertyMember> sourceStatements, IOntology targetRepository, XMOntologyMetadata residentOntology) throws Exception {

        IProperty statementProperty = handlerRepository.createProperty(XMOntologyMetadata.STATEMENT_PROPERTY);

        ISession handlerSession = openSession(handlerRepository);
        ISession targetSession = openSession(targetRepository);
        IPropertyMemberAxiomDao handlerDao = handlerSession.getDaoManager().getPropertyMemberDao();
        IPropertyMemberAxiomDao targetDao = targetSession.getDaoManager().getPropertyMemberDao();
        ITransaction targetTransaction = null;
        ITransaction handlerTransaction = null;

        try {
            // Begins target then handler, and commits in the same order. On any error both are
            // rolled back and the exception reaches the caller, which records it per repository.
            targetTransaction = targetSession.beginTransaction();
            handlerTransaction = handlerSession.beginTransaction();

            INamedIndividual repositoryImage = residentOntology.getRepositoryImage(targetRepositoryUri).getImageAsIndividual(handlerRepository);

            Set<IPropertyMember> imageStatements = handlerDao.findBySourceIndividual(repositoryImage);
            Set<IPropertyMember> targetStatementsToBeDeleted = new HashSet<IPropertyMember>();
            for (IPropertyMember imageStatement : imageStatements) {
                if (XMOntologyMetadata.STATEMENT_PROPERTY.equals(imageStatement.getProperty().toString())) {
                    IPropertyMember targetStatement = targetDao.findByUri(imageStatement.getTarget().toString());
                    if (sourceStatements.contains(targetStatement)) {
                        sourceStatements.remove(targetStatement);
                    } else {
                        handlerDao.delete(imageStatement);
                        targetStatementsToBeDeleted.add(targetStatement);
                    }
                }
            }
            // Batch-deletes the stale target statements only after the scan, so the lookups above
            // still see them.
            targetDao.delete(targetStatementsToBeDeleted);


            // OntologyCopier returns the URIs of the new copies. Each copy gets a link from the
            // image, so the next upgrade or deletion can find it.
            List<URI> statementUris = OntologyCopier.copy(new ArrayList<IPropertyMember>(sourceStatements), targetDao, targetRepository);
            for (URI statementUri : statementUris) {
                handlerDao.insert(repositoryImage, statementProperty, handlerRepository.createNamedIndividual(statementUri.toString()));
            }

            targetTransaction.commit();
            handlerTransaction.commit();
        } catch (Exception e) {
            if (targetTransaction != null) {
                targetTransaction.rollback();
            }
            if (handlerTransaction != null) {
                handlerTransaction.rollback();
            }
            // Rethrown after rollback, so the caller reports the failure.
            throw e;
        } finally {
            closeSession(handlerSession);
            closeSession(targetSession);
        }
    }

    /**
     * Adds an ontology to each given repository. It copies all source statements, then writes the
     * metadata and links the repository image to each copied statement in the handler repository.
     * A failure is recorded for that repository and the loop moves on.
     */
    private List<XMOntologyLoadException> add(Set<URI> targetRepositories, XMOntologyMetadata loadingOntology, IOntology sourceRepository) {

        IProperty statementProperty = handlerRepository.createProperty(XMOntologyMetadata.STATEMENT_PROPERTY);

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();
        for (URI targetRepositoryUri : targetRepositories) {

            IOntology targetRespository = null;
            try {
                LOG.info("Adding ontology '" + loadingOntology.getUri() + "' to repository '" + targetRepositoryUri + "' ...");

                targetRespository = loadOntology(targetRepositoryUri);
                // The copy commits in its own transactions before the handler transaction starts.
                List<URI> statementUris = copy(sourceRepository, targetRespository);

                ISession handlerSession = sessionFactory.openSession(kbConnection, handlerRepository);
                ITransaction handlerTransaction = null;
                try {
                    // Marshals the metadata once per target repository, before the handler
                    // transaction begins.
                    loadingOntology.marshal(handlerSession);
                    INamedIndividual repositoryImage = handlerRepository.createNamedIndividual(loadingOntology.getRepositoryImage(targetRepositoryUri).getImageUri().toString());
                    IPropertyMemberAxiomDao handlerDao = handlerSession.getDaoManager().getPropertyMemberDao();
                    handlerTransaction = handlerSession.beginTransaction();
                    for (URI statementUri : statementUris) {
                        // One STATEMENT_PROPERTY link per copied statement. These are the links
                        // that deleteStatements and the upgrade diff follow.
                        handlerDao.insert(repositoryImage, statementProperty, handlerRepository.createNamedIndividual(statementUri.toString()));
                    }
                    handlerTransaction.commit();
                } catch (Exception e) {
                    if (handlerTransaction != null) {
                        handlerTransaction.rollback();
                    }
                    throw e;
                } finally {
                    handlerSession.close();
                }
                LOG.debug("Adding ontology to repository: done.");
            } catch (Exception e) {
                LOG.error(e, e);
                failures.add(new XMOntologyLoadException(loadingOntology, targetRepositoryUri, e, "Cannot add ontology to repository."));
            } finally {
                if (targetRespository != null) {
                    closeOntology(targetRespository);
                }
            }
        }
        return failures;
    }

    /**
     * Adds each new ontology to all of its assigned repositories. The temporary source is closed
     * and deleted once all repositories are done, even on failure.
     */
    private List<XMOntologyLoadException> add(Set<XMOntologyMetadata> ontologies, Hashtable<XMOntologyMetadata, IOntology> loadingOntologyIndex) {

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();
        for (XMOntologyMetadata ontologyMetadata : ontologies) {

            IOntology sourceRepository = loadingOntologyIndex.get(ontologyMetadata);
            try {
                failures.addAll(add(ontologyMetadata.getRepositories(), ontologyMetadata, sourceRepository));
            } finally {
                closeAndDelete(sourceRepository);
            }
        }
        return failures;
    }

    /**
     * Copies every statement of the source into the target within a transaction on each side.
     * Commits run source then target. On failure both are rolled back and the exception is
     * rethrown. The returned list holds the URIs of the copies, for the caller to link.
     */
    private List<URI> copy(IOntology sourceOntology, IOntology targetOntology) throws Exception {

        List<URI> reifications = new ArrayList<URI>();

        ISession sourceSession = null;
        ISession targetSession = null;
        ITransaction sourceTransaction = null;
        ITransaction targetTransaction = null;
        try {
            sourceSession = openSession(sourceOntology);
            targetSession = openSession(targetOntology);

            IPropertyMemberAxiomDao sourceDao = getDao(sourceSession);
            IPropertyMemberAxiomDao targetDao = getDao(targetSession);

            sourceTransaction = sourceSession.beginTransaction();
            targetTransaction = targetSession.beginTransaction();

            reifications = OntologyCopier.copy(sourceDao.findAll(), targetDao, targetOntology);

            sourceTransaction.commit();
            targetTransaction.commit();
        } catch (Exception e) {
            rollback(sourceTransaction);
            rollback(targetTransaction);
            throw e;
        } finally {
            closeSession(sourceSession);
            closeSession(targetSession);
        }
        return reifications;
    }

    private List<XMOntologyLoadTarget> getLoadTargets() {

        Helper.checkNull(LOG, new Object[]{ontologyLoadTargetsEnumerator}, new String[]{"ontologyLoadTargetsEnumerator"}, false);

        return ontologyLoadTargetsEnumerator.getComponentsList();
    }

    /**
     * Gives each ontology the repository of every load target whose ontology matches its URI, so
     * two matching targets mean two repositories. An ontology that ends with none gets a failure,
     * and later adding it iterates an empty repository set.
     */
    private List<XMOntologyLoadException> setLoadTargetRepositories(Set<XMOntologyMetadata> ontologies, List<XMOntologyLoadTarget> loadTargets) {

        List<XMOntologyLoadException> failures = new ArrayList<XMOntologyLoadException>();
        for (XMOntologyMetadata ontologyMetadata : ontologies) {
            for (XMOntologyLoadTarget target : loadTargets) {
                // Compared with equals(), so a match requires target.getOntology() to be equal to
                // the metadata's URI object.
                if (ontologyMetadata.getUri().equals(target.getOntology())) {
                    try {
                        ontologyMetadata.addRepository(new URI(target.getRepository().getUri()));
                    } catch (URISyntaxException e) {
                        // A malformed repository URI escapes as an unchecked exception and ends
                        // the whole update.
                        throw new RuntimeException(e);
                    }
                }
            }
            if (ontologyMetadata.getRepositories().size() == 0) {
                XMOntologyLoadException e = new XMOntologyLoadException(ontologyMetadata, "No target repositories defined for ontology '" + ontologyMetadata.getUri() + "'");
                LOG.error(e, e);
                failures.add(e);
            }
        }
        return failures;
    }

    public void setOntologiesEnumerator(ComponentEnumerator ontologiesEnumerator) {

        this.ontologiesEnumerator = ontologiesEnumerator;
    }

    public void setOntologyUpdateListenersEnumerator(ComponentEnumerator ontologyUpdateListenersEnumerator) {

        this.ontologyUpdateListenersEnumerator = ontologyUpdateListenersEnumerator;
    }

    /**
     * Scans the cached metadata, filling the cache first if it is empty, and keeps every ontology
     * whose repository set contains the URI. It returns an empty set when none match.
     */
    public Set<XMOntologyMetadata> findOntologiesByRepositoryUri(URI repositoryUri) throws XMOntologyMetadataUnmarshallingException {

        Helper.checkNull(LOG, new Object[]{repositoryUri}, new String[]{"repositoryUri"}, true);

        Set<XMOntologyMetadata> matchingOntologies = new HashSet<XMOntologyMetadata>();

        XMOntologyMetadata[] ontologies = getOntologies();
        for (int i = 0; i < ontologies.length; i++) {
            if (ontologies[i].getRepositories().contains(repositoryUri)) {
                matchingOntologies.add(ontologies[i]);
            }
        }
        return matchingOntologies;
    }

    /**
     * Reads the handler-side links from the ontology's image for that repository and returns the
     * statement URIs reached through STATEMENT_PROPERTY. Links of other properties are ignored.
     */
    public Set<URI> getStatementsReificationUris(XMOntologyMetadata ontology, URI repositoryUri) throws XMException {

        Helper.checkNull(LOG, new Object[]{ontology, repositoryUri}, new String[]{"ontology", "repositoryUri"}, true);

        Set<URI> reifications = new HashSet<URI>();

        INamedIndividual repositoryImage = null;
        try {
            repositoryImage = ontology.getRepositoryImage(repositoryUri).getImageAsIndividual(handlerRepository);
        } catch (NullPointerException e) {
            throw new XMException("Ontology '" + ontology.getUri() + "' has not been loaded into repository '" + repositoryUri);
        }
        // A null image yields an empty result without opening a session.
        if (repositoryImage != null) {

            ISession handlerSession = null;
            try {

                handlerSession = openSession(handlerRepository);
                IPropertyMemberAxiomDao handlerDao = handlerSession.getDaoManager().getPropertyMemberDao();
                Set<IPropertyMember> imageStatements = handlerDao.findBySourceIndividual(repositoryImage);
                for (IPropertyMember imageStatement : imageStatements) {
                    if (XMOntologyMetadata.STATEMENT_PROPERTY.equals(imageStatement.getProperty().toString())) {
                        // Each link target is parsed into a URI. A parse failure is wrapped in
                        // XMException along with any other error.
                        reifications.add(new URI(imageStatement.getTarget().toString()));
                    }
                }
            } catch (Exception e) {
                LOG.error(e, e);
                throw new XMException(e);
            } finally {
                closeSession(handlerSession);
            }
        }
        return reifications;
    }
}

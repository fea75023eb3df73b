/*
 * Wraps two repository connections of one store as a session, a DAO for property-member statements
 * and a SPARQL evaluator. Writes go to the data connection, while add, remove and getUri keep the
 * meta connection in step: one generated urn:uuid name per distinct triple, found by its getKey
 * string, with provenance records linked to that name. Each write either joins the transaction
 * opened by beginTransaction, tracked by inTransaction, or begins, commits and on failure rolls
 * back its own on both connections. close rolls back an open transaction, closes both connections
 * and releases the store on the shared connection.
 */
package org.alnora.oms.sesame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.alnora.oms.metaknow.IProvenance;
import org.alnora.oms.metaknow.ProvenanceUnknownException;
import org.alnora.oms.model.api.IIndividual;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IProperty;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.IResource;
import org.alnora.oms.persistence.DatasourceException;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ITransaction;
import org.alnora.oms.persistence.dao.BODeletionException;
import org.alnora.oms.persistence.dao.BOInsertionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IDaoManager;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.oms.persistence.dao.QueryEvaluatorUnavailableException;
import org.alnora.oms.query.IQueryEvaluator;
import org.alnora.oms.query.IQueryResult;
import org.alnora.oms.query.IQueryWrapper;
import org.alnora.oms.query.ITuple;
import org.alnora.oms.query.QueryException;
import org.openrdf.OpenRDFException;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.ntriples.NTriplesUtil;

/**
 * A session is also its DAO manager, its DAO and its SPARQL evaluator, so that all work on its
 * two store connections shares one lock: some holders keep a session for life and use it from
 * several threads. The data connection holds the statements; the meta connection names each
 * statement "urn:uuid:..." by a record (uri, oms:statement, key of the statement) and keeps its
 * provenances.
 */
public class SesameSession implements ISession, IDaoManager, IPropertyMemberAxiomDao, IQueryEvaluator {
    /**
     * Every meta-store predicate lives under this namespace; names and provenances already stored
     * under another namespace would no longer be found.
     */
    private static final String NS = "urn:alnora:oms#";
    private static final URI STATEMENT = Nodes.VF.createURI(NS, "statement");
    private static final URI PROVENANCE = Nodes.VF.createURI(NS, "provenance");
    private static final URI AGENT = Nodes.VF.createURI(NS, "agent");
    private static final URI CONFIDENCE = Nodes.VF.createURI(NS, "confidence");
    private static final URI DATE = Nodes.VF.createURI(NS, "date");
    private static final URI SOURCE = Nodes.VF.createURI(NS, "source");

    private final SesameOntology ontology;
    private final SesameKbConnection connection;
    private final SesameKbConnection.Store store;
    /**
     * close sets both to null, and data being null is the closed test used by isOpen, close and
     * getPropertyMemberDao.
     */
    private RepositoryConnection data;
    private RepositoryConnection meta;
    /**
     * True only between beginTransaction and end; insert and remove read it to decide whether to
     * open their own transaction.
     */
    private boolean inTransaction;

    SesameSession(SesameOntology ontology, SesameKbConnection connection, SesameKbConnection.Store store) throws RepositoryException {
        this.ontology = ontology;
        this.connection = connection;
        this.store = store;
        data = store.data.getConnection();
        try {
            meta = store.meta.getConnection();
        } catch (RepositoryException e) {
            data.close();
            throw e;
        }
    }

    // ISession

    public IDaoManager getDaoManager() {
        return this;
    }

    public synchronized ITransaction beginTransaction() {
        try {
            data.begin();
            meta.begin();
        } catch (RepositoryException e) {
            throw new DatasourceException("Cannot begin a transaction on " + store.uri, e);
        }
        // Set only after both begins succeed, so a failing begin leaves inTransaction false.
        inTransaction = true;
        // The handle only calls end, which returns at once when no transaction is open, so a
        // second commit or rollback, or one after close, does nothing.
        return new ITransaction() {
            public void commit() {
                // Locking the session rather than the anonymous handle keeps commit and rollback
                // in line with the session's other synchronized methods.
                synchronized (SesameSession.this) {
                    end(true);
                }
            }

            public void rollback() {
                synchronized (SesameSession.this) {
                    end(false);
                }
            }
        };
    }

    public IOntology getOntology() {
        return ontology;
    }

    public synchronized boolean isOpen() {
        return data != null;
    }

    public synchronized void close() {
        if (data == null) {
            return;
        }
        try {
            // end(false) first rolls back an open transaction, so uncommitted work is discarded on
            // close.
            end(false);
            data.close();
            meta.close();
        } catch (Exception e) {
            throw new DatasourceException("Cannot close the session on " + store.uri, e);
        } finally {
            data = null;
            meta = null;
            connection.release(store);
        }
    }

    // IDaoManager

    public synchronized IPropertyMemberAxiomDao getPropertyMemberDao() throws DaoUnavailableException {
        if (data == null) {
            throw new DaoUnavailableException("The session on " + store.uri + " is closed");
        }
        return this;
    }

    public IQueryEvaluator getAvailableEvaluator(int queryLanguage) throws QueryEvaluatorUnavailableException {
        // Only query language 0 is served, and evaluate runs it as SPARQL.
        if (queryLanguage != 0) {
            throw new QueryEvaluatorUnavailableException("No evaluator for query language " + queryLanguage);
        }
        return this;
    }

    // IQueryEvaluator

    public synchronized IQueryResult evaluate(IQueryWrapper query) throws QueryException {
        try {
            // The query runs on the data connection only, so meta-store names and provenances
            // never appear in results.
            TupleQueryResult result = data.prepareTupleQuery(QueryLanguage.SPARQL, query.getQuery(), query.getBaseUri()).evaluate();
            // A LinkedHashSet keeps result order but collapses tuples that Nodes.Tuple considers
            // equal.
            final Set<ITuple> tuples = new LinkedHashSet<ITuple>();
            try {
                while (result.hasNext()) {
                    tuples.add(new Nodes.Tuple(result.getBindingNames(), result.next()));
                }
            } finally {
                result.close();
            }
            // All rows are read before returning, so the result stays usable after the query
            // result is closed.
            return new IQueryResult() {
                public Set<ITuple> getResult() {
                    return tuples;
                }
            };
        } catch (OpenRDFException e) {
            throw new QueryException("Cannot evaluate query: " + e.getMessage(), e);
        }
    }

    // IPropertyMemberAxiomDao

    public List<IPropertyMember> findAll() {
        return findAll(false, false);
    }

    public synchronized List<IPropertyMember> findAll(boolean includeInferred, boolean includeBookkeeping) {
        // With all three positions null, find matches every statement of the data connection and
        // collects all of them.
        return find(null, null, null, includeInferred, false);
    }

    public Set<IPropertyMember> findBySourceIndividual(IIndividual source) {
        return findBySourceIndividual(source, false);
    }

    public Set<IPropertyMember> findBySourceIndividual(IIndividual source, boolean includeInferred) {
        // The cast to Resource requires the source to be a node that can stand as a subject.
        return new HashSet<IPropertyMember>(find((Resource) Nodes.value(source), null, null, includeInferred, false));
    }

    public Set<IPropertyMember> findByTargetIndividual(IIndividual target) {
        // Target searches never include inferred statements.
        return new HashSet<IPropertyMember>(find(null, null, Nodes.value(target), false, false));
    }

    public synchronized IPropertyMember findByUri(String uri) {
        try {
            Value key = getObject(Nodes.VF.createURI(uri), STATEMENT);
            if (key == null) {
                return null;
            }
            Statement statement = parse(key.stringValue());
            List<IPropertyMember> found = find(statement.getSubject(), statement.getPredicate(), statement.getObject(), false, true);
            return found.isEmpty() ? null : found.get(0);
        } catch (RepositoryException e) {
            throw new DatasourceException("Cannot read " + store.uri, e);
        }
    }

    public IPropertyMember find(IIndividual source, IProperty property, IResource target) {
        return find(source, property, target, false);
    }

    public IPropertyMember find(IIndividual source, IProperty property, IResource target, boolean includeInferred) {
        // firstOnly makes find stop after the first match.
        List<IPropertyMember> found = find((Resource) Nodes.value(source), (URI) Nodes.value(property), Nodes.value(target), includeInferred, true);
        return found.isEmpty() ? null : found.get(0);
    }

    public IPropertyMember insert(IIndividual source, IProperty property, IResource target) throws BOInsertionException {
        return insert(source, property, target, null);
    }

    public synchronized IPropertyMember insert(IIndividual source, IProperty property, IResource target, IProvenance provenance) throws BOInsertionException {
        Statement statement = toStatement(source, property, target);
        // own is true when no session transaction is open; the insert then begins and commits both
        // connections itself, while inside a session transaction the caller's commit or rollback
        // decides.
        boolean own = !inTransaction;
        try {
            if (own) {
                data.begin();
                meta.begin();
            }
            // add reuses the existing name when the triple is already known, so inserting the same
            // triple twice yields the same uri; each insert with a provenance still attaches a new
            // provenance record to that name.
            Resource uri = add(statement.getSubject(), statement.getPredicate(), statement.getObject());
            if (provenance != null) {
                URI provenanceUri = newUri();
                meta.add(uri, PROVENANCE, provenanceUri);
                meta.add(provenanceUri, AGENT, Nodes.value(provenance.getAgent()));
                // Confidence is stored as a double literal and the date as milliseconds since the
                // epoch, which getProvenances reads back with doubleValue and longValue.
                meta.add(provenanceUri, CONFIDENCE, Nodes.VF.createLiteral(provenance.getConfidence()));
                meta.add(provenanceUri, DATE, Nodes.VF.createLiteral(provenance.getDate().getTime()));
                meta.add(provenanceUri, SOURCE, Nodes.value(provenance.getSource()));
            }
            if (own) {
                // The data connection commits first; rollback(own) in the catch touches only
                // connections that are still active.
                data.commit();
                meta.commit();
            }
            return new Nodes.PropertyMember(statement, uri.stringValue());
        } catch (RepositoryException e) {
            rollback(own);
            throw new BOInsertionException("Cannot insert (" + source + ", " + property + ", " + target + ") into " + store.uri, e);
        }
    }

    public void delete(IPropertyMember statement) throws BODeletionException {
        // The cast requires the member's source to be an individual.
        delete((IIndividual) statement.getSource(), statement.getProperty(), statement.getTarget());
    }

    public void delete(Set<IPropertyMember> statements) throws BODeletionException {
        List<Statement> triples = new ArrayList<Statement>();
        for (IPropertyMember statement : statements) {
            // Null entries are skipped, and all triples go to remove together, so they are deleted
            // in one transaction unless a session transaction is open.
            if (statement != null) {
                triples.add(toStatement(statement.getSource(), statement.getProperty(), statement.getTarget()));
            }
        }
        remove(triples);
    }

    public void delete(IIndividual source, IProperty property, IResource target) throws BODeletionException {
        remove(Collections.singletonList(toStatement(source, property, target)));
    }

    public synchronized Set<IProvenance> getProvenances(IPropertyMember statement) throws ProvenanceUnknownException {
        Set<IProvenance> provenances = new HashSet<IProvenance>();
        try {
            // The name is found from the triple, not from the member's stored uri, so any member
            // with the same three nodes shares the same provenances.
            Resource uri = getUri(Nodes.value(statement.getSource()), Nodes.value(statement.getProperty()), Nodes.value(statement.getTarget()));
            if (uri != null) {
                RepositoryResult<Statement> result = meta.getStatements(uri, PROVENANCE, null, false);
                try {
                    while (result.hasNext()) {
                        Resource provenance = (Resource) result.next().getObject();
                        // getObject takes the first value of each property of the provenance
                        // record.
                        provenances.add(new Nodes.Provenance(
                                (INamedIndividual) Nodes.wrap(getObject(provenance, AGENT)),
                                ((Literal) getObject(provenance, CONFIDENCE)).doubleValue(),
                                new Date(((Literal) getObject(provenance, DATE)).longValue()),
                                (INamedIndividual) Nodes.wrap(getObject(provenance, SOURCE))));
                    }
                } finally {
                    result.close();
                }
            }
        } catch (RepositoryException e) {
            throw new DatasourceException("Cannot read " + store.uri, e);
        }
        // An unknown statement and a statement stored without provenance both raise
        // ProvenanceUnknownException, never an empty set.
        if (provenances.isEmpty()) {
            throw new ProvenanceUnknownException("No provenance for " + statement);
        }
        return provenances;
    }

    public IProvenance createProvenance(INamedIndividual agent, double confidence, Date date, INamedIndividual source) {
        // Only builds the object; it is stored when passed to insert.
        return new Nodes.Provenance(agent, confidence, date, source);
    }

    // used by SesameOntology

    /**
     * Adds the statements, each to the default graph, in one transaction.
     */
    synchronized void addAll(Collection<Statement> statements) throws RepositoryException {
        // Begins its own transaction without looking at inTransaction; importOntology calls it on
        // a freshly opened session.
        try {
            data.begin();
            meta.begin();
            for (Statement statement : statements) {
                add(statement.getSubject(), statement.getPredicate(), statement.getObject());
            }
            data.commit();
            meta.commit();
        } finally {
            // After a successful commit neither connection is active, so this does nothing; after
            // a failure it rolls back whichever connection is still active, so no partial import
            // stays open.
            rollback(true);
        }
    }

    synchronized void export(RDFHandler handler) throws OpenRDFException {
        data.export(handler);
    }

    // helpers

    private Resource add(Resource subject, URI predicate, Value object) throws RepositoryException {
        // The triple is added to data even if already present. The name is looked up by key and
        // created only when missing, so each distinct triple keeps one name. Callers must have
        // both connections in a transaction, as insert and addAll arrange.
        data.add(subject, predicate, object);
        Resource uri = getUri(subject, predicate, object);
        if (uri == null) {
            uri = newUri();
            meta.add(uri, STATEMENT, Nodes.VF.createLiteral(getKey(subject, predicate, object)));
        }
        return uri;
    }

    /**
     * Deletes the statements with their names and provenances, in one transaction unless the
     * session has one open.
     */
    private synchronized void remove(List<Statement> statements) throws BODeletionException {
        // own is true when no session transaction is open, and then this method begins and commits
        // its own.
        boolean own = !inTransaction;
        try {
            if (own) {
                data.begin();
                meta.begin();
            }
            for (Statement statement : statements) {
                // The data triple is removed even when it has no name in the meta store.
                data.remove(statement.getSubject(), statement.getPredicate(), statement.getObject());
                Resource uri = getUri(statement.getSubject(), statement.getPredicate(), statement.getObject());
                if (uri != null) {
                    // Provenance records are deleted first through the name's oms:provenance
                    // links, then every statement about the name itself, including those links and
                    // its key record.
                    RepositoryResult<Statement> result = meta.getStatements(uri, PROVENANCE, null, false);
                    try {
                        while (result.hasNext()) {
                            meta.remove((Resource) result.next().getObject(), null, null);
                        }
                    } finally {
                        result.close();
                    }
                    meta.remove(uri, null, null);
                }
            }
            if (own) {
                data.commit();
                meta.commit();
            }
        } catch (RepositoryException e) {
            rollback(own);
            throw new BODeletionException("Cannot delete statements from " + store.uri, e);
        }
    }

    /**
     * The matching statements with their URIs; null values match anything.
     */
    private synchronized List<IPropertyMember> find(Resource subject, URI predicate, Value object, boolean includeInferred, boolean firstOnly) {
        List<IPropertyMember> statements = new ArrayList<IPropertyMember>();
        try {
            RepositoryResult<Statement> result = data.getStatements(subject, predicate, object, includeInferred);
            try {
                // With firstOnly the loop stops once one member is collected; otherwise it drains
                // the result.
                while (result.hasNext() && !(firstOnly && statements.size() > 0)) {
                    Statement statement = result.next();
                    // Statements without a name, such as inferred ones, give members with a null
                    // uri.
                    Resource uri = getUri(statement.getSubject(), statement.getPredicate(), statement.getObject());
                    statements.add(new Nodes.PropertyMember(statement, uri == null ? null : uri.stringValue()));
                }
            } finally {
                result.close();
            }
        } catch (RepositoryException e) {
            throw new DatasourceException("Cannot read " + store.uri, e);
        }
        return statements;
    }

    private Resource getUri(Value subject, Value predicate, Value object) throws RepositoryException {
        // The key literal identifies the name; if several names carry the same key, the first
        // returned wins.
        RepositoryResult<Statement> result = meta.getStatements(null, STATEMENT, Nodes.VF.createLiteral(getKey(subject, predicate, object)), false);
        try {
            return result.hasNext() ? result.next().getSubject() : null;
        } finally {
            result.close();
        }
    }

    private Value getObject(Resource subject, URI predicate) throws RepositoryException {
        RepositoryResult<Statement> result = meta.getStatements(subject, predicate, null, false);
        try {
            return result.hasNext() ? result.next().getObject() : null;
        } finally {
            result.close();
        }
    }

    private static Statement toStatement(IResource source, IResource property, IResource target) {
        return Nodes.VF.createStatement((Resource) Nodes.value(source), (URI) Nodes.value(property), Nodes.value(target));
    }

    /**
     * The statement's key in the meta store: its three nodes in N-Triples form, one a line, but
     * blank nodes by their own label (N-Triples form may change it).
     */
    private static String getKey(Value subject, Value predicate, Value object) {
        return getKeyPart(subject) + "\n" + getKeyPart(predicate) + "\n" + getKeyPart(object);
    }

    private static String getKeyPart(Value value) {
        return value instanceof BNode ? "_:" + ((BNode) value).getID() : NTriplesUtil.toNTriplesString(value);
    }

    private static Statement parse(String key) {
        // The limit of 3 puts everything after the second line break into the object part.
        String[] parts = key.split("\n", 3);
        return Nodes.VF.createStatement((Resource) parseKeyPart(parts[0]), (URI) parseKeyPart(parts[1]), parseKeyPart(parts[2]));
    }

    private static Value parseKeyPart(String part) {
        // Inverse of getKeyPart: a leading _: gives a blank node with the same ID, so keys keep
        // blank-node identity on the way back.
        return part.startsWith("_:") ? Nodes.VF.createBNode(part.substring(2)) : NTriplesUtil.parseValue(part, Nodes.VF);
    }

    private static URI newUri() {
        // Random UUIDs give each statement name and provenance record a fresh URI.
        return Nodes.VF.createURI("urn:uuid:" + UUID.randomUUID());
    }

    /**
     * Ends the session's transaction, if any, by commit or rollback.
     */
    private void end(boolean commit) {
        if (!inTransaction) {
            return;
        }
        // The flag is cleared before committing, so even a failed commit leaves the session out of
        // transaction mode, and the catch rolls back whatever stayed active.
        inTransaction = false;
        try {
            if (commit) {
                data.commit();
                meta.commit();
            } else {
                data.rollback();
                meta.rollback();
            }
        } catch (RepositoryException e) {
            rollback(true);
            throw new DatasourceException("Cannot end the transaction on " + store.uri, e);
        }
    }

    /**
     * Rolls back whatever is still active on either connection, when the change was the
     * method's own.
     */
    private void rollback(boolean own) {
        // When own is false a session transaction holds the connections, so its commit or rollback
        // decides and nothing is undone here.
        if (!own) {
            return;
        }
        try {
            // isActive guards each rollback, so the call does nothing after a commit and handles
            // the case where only one connection had begun.
            if (data.isActive()) {
                data.rollback();
            }
            if (meta.isActive()) {
                meta.rollback();
            }
        } catch (RepositoryException e) {
            throw new DatasourceException("Cannot roll back on " + store.uri, e);
        }
    }
}

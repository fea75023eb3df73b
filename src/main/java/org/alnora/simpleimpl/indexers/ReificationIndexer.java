package org.alnora.simpleimpl.indexers;

import com.ibm.icu.util.StringTokenizer;

import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.indexers.IndexerException;
import org.alnora.kernel.indexers.XMIndexerQueryOnly;
import org.alnora.oms.model.api.IDatatype;
import org.alnora.oms.model.api.ILiteral;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.indexers.sparqlresults.Binding;
import org.alnora.simpleimpl.indexers.sparqlresults.Result;
import org.alnora.simpleimpl.indexers.sparqlresults.SparqlQueryResults;

/**
 * XMIndexer that is responsible for returning reified statements matching some
 * criteria. Input queries are given in form: <code>
 * SELECT $something
 * WHERE {$something rdf:type xm:Reification .
 *                 $something xm:oneOf {URI1, ..., URIN}}
 *</code>
 * and results are returned in form:
 *
 * <code>
 * Binding contains<br>
 *	uri  : "URI1"<br>
 *	subject	: "subject1"<br>
 *	predicate  : "predicate1"<br>
 *	object : "object1"<br>
 *	objectDataType  : "objectDataType1" (if appropriate)<br>
 *	objectLanguage : "objectLanguage1" (if appropriate)<br>
 * </code>
 * <p/>
 * etc for all bindings, according to the SPARQL query results XML format.
 *
 */
public class ReificationIndexer implements XMIndexerQueryOnly {
    private static Log log = LogFactory.getLog(ReificationIndexer.class);

    /**
     * Matched case-insensitively against the predicate of each statement pattern; its object is
     * read as the comma-separated list of reification URIs.
     */
    private static String REIFICATION_LITERAL_PREDICATE = "http://www.x.media-project.net/kernel/indexers/xm_reification_indexer#oneOf";

    private SPARQLParser parser;

    private URI uri;
    private IKbConnection kbConnection;
    private ISessionFactory kbSessionFactory;
    private IOntology ontology;
    private IPropertyMemberAxiomDao dao = null;
    private ISession kbSession = null;


    public URI getUri(XMUser user) {
        return uri;
    }

    public ReificationIndexer(IKbConnection connection, ISessionFactory sessionFactory, IOntology ontology, URI uri) {
        this.kbConnection = connection;
        this.kbSessionFactory = sessionFactory;
        this.ontology = ontology;
        this.uri = uri;

        parser = new SPARQLParser();
    }

    /**
     * Closes the lazily opened session if one was ever opened. The cached DAO is not cleared, so
     * calling search after shutdown reuses a DAO from a closed session.
     */
    public void shutdown() {
        if (this.kbSession != null) {
            this.kbSession.close();
        }
    }

    /**
     * Synchronized so concurrent searches open at most one session and one DAO. The session is
     * opened on first use, not in the constructor, and stays open until shutdown.
     */
    private synchronized IPropertyMemberAxiomDao getDao() throws OpenSessionException, DaoUnavailableException {
        if (dao == null) {
            //open kb session if not yet opened:
            if (kbSession == null)
            kbSession = kbSessionFactory.openSession(kbConnection, ontology);
            //obtain property member DAO
            dao = kbSession.getDaoManager().getPropertyMemberDao();
        }
        return dao;
    }

    /**
     * Adds a resource to an index. Does nothing in this indexer.
     *
     * @param index the URI of the index to add to
     * @param resource the URI of a resource to add to the index
     * @param metadata a String representation of data to be added (eg an xml fragment)
     * @param user the {@link XMUser} to use when connecting to underlying indexing engine
     * @throws org.alnora.kernel.handlers.InvalidUserException if the supplied {@link XMUser} is invalid
     * @throws org.alnora.kernel.indexers.IndexerException if there's a problem accessing or writing data to the index
     */
    public void addOrUpdateResourceToIndex(URI index, URI resource, String metadata, XMUser user) throws InvalidUserException, IndexerException {
    }

    /**
     * Delete a resource from an index. Does nothing in this indexer.
     *
     * @param index the index to index the resource to
     * @param resource the resource to index
     * @param user the XMUser of the index
     * @throws org.alnora.kernel.handlers.InvalidUserException if the supplied XMUser is invalid
     * @throws org.alnora.kernel.indexers.IndexerException if there's a problem accessing or writing data to the index
     */
    public void deleteResourceFromIndex(URI index, URI resource, XMUser user) throws InvalidUserException, IndexerException {
    }

    /**
     * removes an index. Does nothing in this indexer.
     *
     * @param index the index to remove
     * @param user the XMUser of the index
     * @throws org.alnora.kernel.handlers.InvalidUserException if the supplied XMUser is invalid
     * @throws org.alnora.kernel.indexers.IndexerException if there's a problem removing the index
     */
    public void removeIndex(URI index, XMUser user) throws InvalidUserException, IndexerException {
    }

    /**
     * get the query language supported by the indexer. Returns null as
     * no query language is declared.
     *
     * @param user the XMUser querying the language
     * @return the supported queryLanguage
     */

    public URI getQueryLanguage(XMUser user) {
        return null;
    }

    /**
     * creates a new index URI based on the fragment of the indexer URI
     *
     * @param user the XMUser that wants to use the index
     * @return the uri of the new index, or null if it could not be built
     * @throws org.alnora.kernel.handlers.InvalidUserException if the supplied XMUser is invalid
     * @throws org.alnora.kernel.indexers.IndexerException if there's a problem creating the index
     */
    public URI createNewIndex(XMUser user) throws InvalidUserException, IndexerException {
        URI indexUri = null;

        try {
            // Only the fragment of the indexer URI is used. If that URI has no fragment,
            // getFragment returns null and the string ends in "null".
            indexUri = new URI("http://www.x-media-project/indexers/"+uri.getFragment());
        } catch (URISyntaxException e) {
            // A malformed URI is logged and not thrown, so callers must handle a null return.
            log.error(e);
        }

        return indexUri;
    }

    /**
     * Walks one side of a join. Nested joins recurse, and a statement pattern counts only when its
     * predicate is the oneOf constant. Any other expression yields null.
     */
    private String getReificationLiteralFromJoinArgument(TupleExpr joinArgument) {
        String reificationLiteral = null;
        if (joinArgument instanceof Join) {
            reificationLiteral = getReificationLiteral((Join)joinArgument);
            }
        else if (joinArgument instanceof StatementPattern) {
            StatementPattern pattern = (StatementPattern)joinArgument;
            // A predicate given as a variable has no value, and the pattern is skipped.
            if (pattern.getPredicateVar().hasValue()
                    && REIFICATION_LITERAL_PREDICATE.equalsIgnoreCase(pattern.getPredicateVar().getValue().toString())) {
                reificationLiteral = pattern.getObjectVar().getValue().toString();
            }
        }
        return reificationLiteral;
    }

    /**
     * Searches depth-first and left before right, returning the first oneOf literal found. Any
     * later oneOf patterns are ignored.
     */
    private String getReificationLiteral(Join projectionArg) {
        String reificationLiteral = getReificationLiteralFromJoinArgument(projectionArg.getLeftArg());
        if (reificationLiteral == null) {
            reificationLiteral = getReificationLiteralFromJoinArgument(projectionArg.getRightArg());            
        }

        return reificationLiteral;
    }

    /**
     * Expects the literal's string form with its surrounding quotes, as in "\"a:x, b:y\"".
     * Stripping the first and last characters gives a:x, b:y, which splits into URIs a:x and b:y.
     * Duplicates collapse in the set.
     */
    private Set<URI> getReificationsFromLiteral(String reificationLiteral) {
        Set<URI> reifications = new HashSet<URI>();

        try {
            // A string shorter than two characters makes substring throw. That is turned into the
            // same "Invalid query." error as a bad URI.
            reificationLiteral = reificationLiteral.substring(1,reificationLiteral.length()-1); //remove quotes
            StringTokenizer tokenizer = new StringTokenizer(reificationLiteral, ",");

            while (tokenizer.hasMoreTokens()) {
                // Blank tokens, as from "a:x,,b:y", become an empty relative URI, which is added
                // to the set rather than rejected.
                reifications.add(new URI(tokenizer.nextToken().trim()));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid query.");
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException("Invalid query.");
        }

        return reifications;
    }

    /**
     * Returns a set of reification URIs specified in query
     * @param sparqlQuerySelect the SPARQL select query
     * @return the reification URIs listed in the query
     * @throws IndexerException if the query is invalid
     */
    protected Set<URI> getReifications(String sparqlQuerySelect) throws IndexerException {
        Set<URI> reifications = new HashSet<URI>();
        
        try {
            // The base URI is only needed to resolve relative IRIs in the query text.
            ParsedQuery query = parser.parseQuery(sparqlQuerySelect,"http://www.example.com");
            String reificationLiteral = "";

            // Only SELECT queries whose projection wraps a join are accepted. A single-pattern
            // WHERE clause has no join and is rejected.
            if (query instanceof ParsedTupleQuery) {
                TupleExpr tupleExpression = query.getTupleExpr();
                if (tupleExpression instanceof Projection) {
                    TupleExpr projectionArg = ((Projection)tupleExpression).getArg();
                    if (projectionArg instanceof Join) {
                        reificationLiteral = getReificationLiteral((Join)projectionArg);
                    }
                    else {
                        throw new IllegalArgumentException("Invalid query.");
                    }
                }
                else {
                    throw new IllegalArgumentException("Invalid query.");
                }
            }
            else {
               throw new IllegalArgumentException("Invalid query.");
            }

            // Null here means no oneOf pattern was found anywhere in the join tree.
            if (reificationLiteral == null || reificationLiteral.length() == 0)
            {
                throw new IllegalArgumentException("Invalid query.");
            }

            reifications = getReificationsFromLiteral(reificationLiteral);
        } catch(Exception e) {
            throw new IndexerException(e);
        }

        return reifications;
    }

    protected String serializeResults(List<Result> results) throws IndexerException {
        // An empty results list still serializes to a document with an empty results element. A
        // null list gives no results element.
        SparqlQueryResults sparqlResults = new SparqlQueryResults();
        sparqlResults.results = results;
        StringWriter writer = new StringWriter();
        try {
            sparqlResults.marshal(writer);
        } catch (JAXBException e) {
            throw new IndexerException(e);
        }
        return writer.toString();
    }

    /**
     * Bindings are anonymous Binding subclasses filled in through instance initializers. The
     * target is captured as final so the initializers can read it.
     */
    protected List<Binding> getPropertyMemberBindings(final IPropertyMember statement) {
        List<Binding> bindings = new ArrayList<Binding>();

        bindings.add(new Binding(){{
            name = "subject";
            value = statement.getSource().toString();
        }});

        bindings.add(new Binding(){{
            name = "predicate";
            value = statement.getProperty().toString();
        }});

        bindings.add(new Binding(){{
            name = "object";
            value = statement.getTarget().toString();
        }});

        // Literal objects also get a language binding, which may hold a null value, and one
        // objectDataType binding for each datatype.
        if (statement.getTarget() instanceof ILiteral) {
            final ILiteral object = (ILiteral)statement.getTarget();

            bindings.add(new Binding(){{
                name = "objectLanguage";
                value = object.getLanguage();
            }});

            final Set<IDatatype> datatypes = object.getDatatypes();

            for (final IDatatype datatype : datatypes) {
                bindings.add(new Binding(){{
                    name = "objectDataType";
                    value = datatype.getLabel();
                }});

            }
        }

        return bindings;
    }

    /**
     * Search using a given query. Each reification found yields a result
     * with bindings uri, subject, predicate, object and, for literal objects,
     * objectLanguage and objectDataType.
     *
     * @param sparqlQuerySelect the query to execute.
     * @param user The User to search as
     * @return the results serialized in the SPARQL query results XML format
     */
    public String search(String sparqlQuerySelect, XMUser user)
            throws IndexerException, InvalidUserException {
        // The set is unordered, so result order does not follow the order of URIs in the query.
        Set<URI> reifications = getReifications(sparqlQuerySelect);

        List<Result> results = new ArrayList<Result>();

        for (Iterator<URI> iterator = reifications.iterator();iterator.hasNext();) {
            try {
                Result aResult = new Result();
                List<Binding> bindings = new ArrayList<Binding>();

                String reification = iterator.next().toString();
                // A URI unknown to the store gives null and is skipped silently. A lookup failure
                // aborts the whole search, and the partial results are discarded.
                IPropertyMember statement = getDao().findByUri(reification);

                if (statement != null) {
                    // The uri binding is always first, before subject, predicate and object.
                    Binding aBinding = new Binding();
                    aBinding.name = "uri";
                    aBinding.value = reification;

                    bindings.add(aBinding);
                    bindings.addAll(getPropertyMemberBindings(statement));

                    aResult.bindings = bindings;
                    results.add(aResult);
                }
            } catch (Exception e) {
                throw new IndexerException(e);
            }
        }

        return serializeResults(results);
    }

    /**
     * Search using a given query. The index URI is ignored and the search
     * is delegated to {@link #search(String, XMUser)}.
     *
     * @param index        The URI of the index
     * @param sparqlQuerySelect The query to execute.
     * @param user The User to search as
     * @return the results serialized in the SPARQL query results XML format
     */
    public String search(URI index, String sparqlQuerySelect, XMUser user) throws IndexerException, InvalidUserException {
        return search(sparqlQuerySelect,user);
    }
}

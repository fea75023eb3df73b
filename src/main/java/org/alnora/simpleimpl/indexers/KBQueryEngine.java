package org.alnora.simpleimpl.indexers;

import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.indexers.IndexerException;
import org.alnora.kernel.indexers.XMIndexerQueryOnly;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.QueryEvaluatorUnavailableException;
import org.alnora.oms.query.IQueryEvaluator;
import org.alnora.oms.query.ITuple;
import org.alnora.oms.query.QueryWrapper;
import org.alnora.simpleimpl.indexers.sparqlresults.Binding;
import org.alnora.simpleimpl.indexers.sparqlresults.Result;
import org.alnora.simpleimpl.indexers.sparqlresults.SparqlQueryResults;

/**
 * Query-only indexer backed by a knowledge base session. The indexing operations do nothing.
 *
 */
public class KBQueryEngine implements XMIndexerQueryOnly
{

    //used for logging all events that arise from this class
    private static Log log = LogFactory.getLog(KBQueryEngine.class);

    //this is the session factory for the sessions that we maintain with the knowledge base
    private ISessionFactory kbSessionFactory = null;

    //this is the actual connection that we have with the knowledge base
    private IKbConnection kbConnection = null;

    //ontology that we are currently using
    private IOntology ontology = null;

    //this is the particular session that we maintain with the knowledgebase
    private ISession kbSession = null;

    //this is the sparql engine to be used in all the requests that come to the system
    private IQueryEvaluator theSparqlEngine = null;

    //this is the uri of the indexer engine
    private URI uri;

    /**
     * Returns the URI given to the constructor for every user.
     */
    public URI getUri(XMUser user) {
        return uri;
    }

    //this is the query language for which we acquire an engine
    private int queryLanguage = 0;

    public KBQueryEngine(IKbConnection connection, ISessionFactory sessionFactory, IOntology ontology, URI uri)
    {
        this.kbConnection   = connection;
        this.kbSessionFactory = sessionFactory;
        this.ontology       = ontology;
        this.uri            = uri;
    }

    /**
     * Closes the knowledge base session, if one was opened.
     */
    public void shutdown()
    {
        // The session exists only after getSparqlEngine has run once, so it may still be null
        // here.
        if (kbSession != null)
            kbSession.close();
    }

      /**
     * The indexer only implements the query service and does not plug into the indexer. So does not effect the
     * indexing functionality of the KI.
     * @param index            base URI of the index where the resource has to be added
     * @param resourceToIndex  resource to be indexed
     * @param metadata         serialization of structured metadata associated with the resource
     * @param user             XMUser doing the operation
     */
    public void addOrUpdateResourceToIndex(URI index, URI resourceToIndex, String metadata, XMUser user)
    { }

    /**
     * The indexer only implements the query service and does not plug into the indexer. So does not effect the
     * indexing functionality of the KI.
     * @param index
     * @param resourceToIndex
     * @param user             XMUser doing the operation
     */

    public void deleteResourceFromIndex(URI index, URI resourceToIndex, XMUser user)
    { }

     /**
     * We do not really have an index in this indexer; this only builds an index URI from the fragment of the
     * indexer URI.
     * @param user             XMUser doing the operation
     * @return the index URI, or null if it could not be built
     */
    public URI createNewIndex(XMUser user) throws InvalidUserException, IndexerException
    {
        URI indexUri = null;
        try
        {
            // A URI without a fragment makes getIndexFragment return null, which gives an index
            // URI ending in "null" rather than failing.
            indexUri = new URI("http://www.kb-indexers.example/indexers/" + getIndexFragment());
        } catch (URISyntaxException e) {
            // A malformed URI is only logged, and the method then returns null instead of
            // throwing.
            log.error(e);
        }
        return indexUri;
    }

    //this method returns the index fragment. Which is basically just the fragment part from the URI of this indexer
    private String getIndexFragment()
    {
        return uri.getFragment();
    }
        /**
     * This method actually does nothing
     * @param index
     */
    public void removeIndex(URI index, XMUser user)
    { }


    /**
     * Always returns null; the query language in use is given by getQueryLanguage().
     *
     */
    public URI getQueryLanguage(XMUser user)
    {
        // Always returns null, whatever the user; the numeric language code comes from the
        // no-argument getQueryLanguage.
        return null;
    }

    /**
     * Lazily opens the knowledge base session and acquires the query evaluator for the configured query language.
     */
    private synchronized IQueryEvaluator getSparqlEngine() throws URISyntaxException
    {
        // Synchronized so that concurrent searches open at most one session and acquire at most
        // one evaluator.
        if (theSparqlEngine == null) {
            try {
                // The session is kept even if evaluator lookup fails, so a later call retries only
                // the lookup.
                if (kbSession == null)
                    kbSession = kbSessionFactory.openSession(kbConnection, ontology);

                // The evaluator is chosen by queryLanguage as it is on the first successful call;
                // a later setQueryLanguage does not replace an evaluator that is already cached.
                theSparqlEngine = kbSession.getDaoManager().getAvailableEvaluator(queryLanguage);
            }
            catch (QueryEvaluatorUnavailableException e) {
                // Failures are logged and the method returns null, so the caller meets a
                // NullPointerException that search catches.
                log.fatal(e.getMessage(), e);
            } catch (OpenSessionException e) {
                log.fatal(e.getMessage(), e);
            }
        }

        return theSparqlEngine;
    }

     /**
     * Evaluates the query and serializes the bindings of each result tuple as XML.

     * @return xmlFormattedResult set from the query, or an empty string on error
     */
    public String search(String sparlqQuery, XMUser user)
    {

        String xmlFormattedResults = "";

        try
        {
            // The query is wrapped with a null second argument.
            Set<ITuple> theResults = getSparqlEngine().evaluate(new QueryWrapper(sparlqQuery, null)).getResult();

            //Create objects representing results.
            List<Result> results = new ArrayList<>();

            for (ITuple aTuple : theResults)
            {
                Result aResult = new Result();

                //Create a set of bindings.
                List<Binding> bindings = new ArrayList<>();
                // Each tuple position gives one binding named by its label, so a result has as
                // many bindings as the tuple's arity.
                for (int i = 0; i < aTuple.getArity(); i++)
                {
                    Binding aBinding = new Binding();
                    aBinding.name = aTuple.getLabelAt(i);
                    // Element values are serialized with toString, so the value text depends on
                    // the element type.
                    aBinding.value = aTuple.getElementAt(i).toString();
                    log.debug("Binding, name='" + aBinding.name + "' value='" + aBinding.value + "'");
                    bindings.add(aBinding);
                }
                //Set the bindings to the result and add it to the overall set of results.
                aResult.bindings = bindings;
                results.add(aResult);
            }

            SparqlQueryResults sparqlResults = new SparqlQueryResults();
            sparqlResults.results = results;

            StringWriter writer = new StringWriter();
            sparqlResults.marshal(writer);
            xmlFormattedResults = writer.toString();

        }
        catch (JAXBException e)
        {
             log.error(e.getMessage(), e);   
        }
        catch (Exception e)
        {
             // Every failure, including an evaluator that could not be acquired, ends here and the
             // method returns the empty string instead of throwing.
             log.error("Error occurred in evaluating query: '" + sparlqQuery + "'. Error : " + e.getMessage() + ".", e);
        }


        // An empty string means an error, while a query with no rows still gives marshalled XML
        // with no results.
        return xmlFormattedResults;
    }

    public String search (URI index, String sparqlQuerySelect, XMUser user) throws IndexerException, InvalidUserException
    {
        // The index is ignored, and every index is queried through the same session and evaluator.
        return search(sparqlQuerySelect, user);
   }

    public int getQueryLanguage()
    {
        return queryLanguage;
    }
    /**
     * The value is stored unchecked and is used only the first time the evaluator is acquired.
     */
    public void setQueryLanguage(int queryLanguage)
    {//we assume that whatever is given is actually an integral value corresponding to a legal
     //query language
        this.queryLanguage = queryLanguage;
    }
}

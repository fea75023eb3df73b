package org.alnora.kernel.handlers;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.indexers.IndexerException;
import org.alnora.kernel.indexers.XMIndexer;

/**
 * API namespace: searchAndIndex
 */
public interface XMSearchAndIndexHandler extends Remote {

    /**
     * Create a new index identified by indexerURI
     *
     * @param indexerURI indexer identifier
     * @return the index identifier
     * @throws RemoteException
     */
    URI newIndex(URI indexerURI, XMUser user) throws RemoteException, InvalidUserException, IndexerException, InvalidIndexerException;

    /**
     * Removes an index from the Indexer Handler
     *
     * @param iURI index identifier
     * @throws RemoteException
     */
    void removeIndex(URI iURI, XMUser user) throws RemoteException, InvalidUserException, IndexerException, InvalidIndexException, InvalidIndexerException;

    /**
     * Add resource data to the selected index
     *
     * @param iURI index identifier
     * @param resourceURI resource identifier
     * @throws RemoteException
     */
    void addOrUpdateResourceToIndex(URI iURI, URI resourceURI, XMRDFModel metadata, XMUser user) throws RemoteException, InvalidUserException, IndexerException, InvalidIndexException, InvalidIndexerException;

    //TODO define an interface for the unindex options parameter
    /**
     *
     * @param iURI index identifier
     * @param resourceURI resource identifier
     * @throws RemoteException
     */
    void deleteResourceFromIndex(URI iURI, URI resourceURI, XMUser user) throws RemoteException, InvalidUserException, IndexerException, InvalidIndexException, InvalidIndexerException;

    /**
     * Searches the input query in all the indexers using the search method of the API
     *
     * @param query
     * @return  a list of results that matches the search query in the format SPARQL XML Results
     * @throws RemoteException
     */
    String search(String query, XMUser user) throws RemoteException, IndexerException, InvalidIndexerException, InvalidUserException;

    /**
     * Searches the input query in a selected index using the search method of the API
     *
     * @param iURI index identifier
     * @param query
     * @return a list of results that matches the search query in the format SPARQL XML Results
     * @throws RemoteException
     */
    String searchByIndex(URI iURI, String query, XMUser user) throws RemoteException, IndexerException, InvalidUserException, InvalidIndexException, InvalidIndexerException;

    /**
     * Searches the query in using the construct method of the API
     *
     * @param query
     * @return
     */
    XMRDFModel construct(String query, XMUser user) throws RemoteException, IndexerException, InvalidUserException;

    /**
     * Searches the query in using the construct method of the API
     *
     * @param query
     * @param templateURI it is a URI identifying a template about data formatting.
     * @return
     */
    XMRDFModel construct(String query, XMUser user, URI templateURI) throws RemoteException, IndexerException, InvalidUserException;

    /**
     * Get the Indexers Indexes URIs [parameters in the current implementation are not used]
     * @return index identifiers
     * @throws RemoteException
     */
    URI[] getAllIndexesUris(XMUser user) throws RemoteException, IndexerException, InvalidUserException;
    
    /**
     * Get the Indexer Indexes URIs [parameters in the current implementation are not used]
     * @return index identifiers
     * @throws RemoteException
     */
    URI[] getAllIndexesByIndexerURI(URI iUri, XMUser user) throws RemoteException, InvalidIndexerException, InvalidUserException;

    /**
     * Get all the Indexers identifier. [parameters in the current implementation are not used]
     *
     * @return indexer identifiers
     * @throws RemoteException
     */
    URI[] getAllIndexersUris(XMUser user) throws RemoteException, InvalidIndexerException, InvalidUserException;

    //registration method

    void registerIndexer(XMIndexer ik, XMUser user) throws RemoteException, IndexerException, InvalidUserException;

    /**
     * Counterpart of registerIndexer. Like it, this takes the indexer object itself. Neither
     * declares InvalidIndexerException, so indexer failures on this path arrive as
     * IndexerException. Single indexes are removed through removeIndex by URI instead.
     */
    void unRegisterIndexer(XMIndexer ik, XMUser user) throws RemoteException, IndexerException, InvalidUserException;

}

package org.alnora.kernel.handlers;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;

/**
 * Interface XMCorporaHandler
 * 
 * Interface declaraing the basic behavior of all the Corpora Handlers according to the X-Media Enterprise Architecture.
 */
public interface XMCorporaHandler extends Remote {

	/**
	 * Used to request the creation of a new corpus.
	 * 
	 * @param metadata well-formed meta-data describing the corpus. Shall return error if metadata 
	 * is not empty and not well-formed.
	 * @return the corpusURI for the newly created corpus if creating was successful.
	 */
	public URI createCorpus(XMRDFModel metadata, XMUser user) 
	throws RemoteException, CorporaException, InvalidUserException;

	/**
	 * Deletes a corpus from the corpora service.
	 * 
	 * @param corpusUri the URI associated to the corpus to be deleted.
	 */
	public void removeCorpus(URI corpusUri, XMUser user) 
	throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException;
	
	/**
	 * Test existence of a corpus within the corpora service.
	 * 
	 * @param corpusUri the URI associated to the corpus for which the existence is tested.
	 */
	public boolean corpusExists(URI corpusUri, XMUser user) 
	throws RemoteException, CorporaException, InvalidUserException;

	/**
	 * Returns the corpus meta-data of a given corpus.
	 * 
	 * @param corpusUri the URI associated to the corpus for which meta-data is required.
	 * @return the meta-data of the corpus if any is available.
	 */
	public XMRDFModel getCorpusMetadata(URI corpusUri, XMUser user) 
	throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException;

	/**
	 * Updates the corpus meta-data of a given corpus.
	 * 
	 * @param corpusUri the URI associated to the corpus for which meta-data shall be updated.
	 * @param metadata new meta-data description of the corpus.
	 */
	public void updateCorpusMetadata(URI corpusUri, XMRDFModel metadata, XMUser user) 
	throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException;

	/**
	 * Adds an uploaded document to a corpus.
	 * A document does not necessarily has to be uploaded to the system for this operation to 
	 * complete successfully.
	 * 
	 * If the corpus does not have a repository associated a repository will be created as a result 
	 * of calling this method.
	 * 
	 * @param corpusUri the corpus to which the document is added.
	 * @param documentUri the document to add to the corpus.
	 * @param annotations the set of document annotations that describe the documents. Null if no 
	 * annotations are provided.
	 */
	public void addDocumentToCorpus(URI corpusUri, URI documentUri, XMRDFModel annotations, XMUser user) 
	throws RemoteException, CorpusNotFoundException, DocumentNotFoundException, DocumentAlreadyExistsInCorpusException, CorporaException, InvalidUserException;
	
	/**
	 * Removes a document from a corpus.
	 * 
	 * @param corpusUri the corpus from which the document is to be removed.
	 * @param documentUri corpus removed from the corpora.
	 */
	public void removeDocumentFromCorpus(URI corpusUri, URI documentUri, XMUser user) 
	throws RemoteException, CorpusNotFoundException, DocumentNotFoundInCorpusException, CorporaException, InvalidUserException;
	
	/**
	 * Checks if a document is already within a corpus.
	 * 
	 * @param corpusUri the corpora somewhere in when the check for the document will be done.
	 * @param documentUri the document to check.
	 */
	public boolean documentExistsInCorpus(URI corpusUri, URI documentUri, XMUser user) 
	throws RemoteException, CorpusNotFoundException, DocumentNotFoundException, CorporaException, InvalidUserException;
	
	/**
	 * message to update the annotations of a document within a corpus (annotations of a document in 
	 * the context of a corpus).
	 * 
	 * This method receives an RDF/XML string. It is required to transform it into a RDFModel with 
	 * null base uri to prevent it from urging to resolve relative uris.
	 * 
	 * @param corpusUri the corpora somewhere in when the check for the document will be done.
	 * @param documentUri the document for which annotations will change.
	 * @param annotations the new annotations of the document.
	 */
	public void updateDocumentAnnotationsInCorpus(URI corpusUri, URI documentUri, XMRDFModel annotations, XMUser user) 
	throws RemoteException, CorpusNotFoundException, DocumentNotFoundInCorpusException, CorporaException, InvalidUserException;
	
	/**
	 * Returns a list of documents URIs within the corpora.
	 * 
	 * @param corpusUri corpus for which the listing is to be obtained.
	 * @return list of URIs for the documents indexed by the corpus if any.
	 */
	public URI[] listCorpusDocuments(URI corpusUri, XMUser user) 
	throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException;
	
	/**
	 * Returns the annotations of a specific document within a corpus.
	 * @param corpusUri the corpora to obtain the document from.
	 * @param documentUri the URL of the doc we wish to retrieve.
	 * @return a class representing the specific RDF Model.
	 */
	public XMRDFModel getDocumentAnnotations(URI corpusUri, URI documentUri, XMUser user) 
	throws RemoteException, DocumentNotFoundInCorpusException, CorporaException, InvalidUserException;
	
	/**
	 * Accessor to get the URIs of all corpora within the corpora service and matching a given filter.
	 * @param filter the filter the corpora must match.
	 * @return the list of all the corpora within the service.
	 */
	public URI[] getCorpora(String filter, XMUser user) 
	throws RemoteException, CorporaException, InvalidUserException;
}

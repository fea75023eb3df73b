package org.alnora.simpleimpl.handlers;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.CorporaException;
import org.alnora.kernel.handlers.CorpusNotFoundException;
import org.alnora.kernel.handlers.DocumentAlreadyExistsInCorpusException;
import org.alnora.kernel.handlers.DocumentNotFoundException;
import org.alnora.kernel.handlers.DocumentNotFoundInCorpusException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMCorporaHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.dto.XMCorpusBean;
import org.alnora.simpleimpl.dto.XMCorpusBeanDAOImpl;
import org.alnora.simpleimpl.dto.XMCorpusDocBean;
import org.alnora.simpleimpl.dto.XMCorpusDocBeanDAOImpl;
import org.alnora.simpleimpl.dto.XMRDFModelImpl;

/**
 * 
 * XM Project Demo Implementation.
 *
 * Implementation of the XMKB Corpora Handler.
 * 
 * Corpora are uniquely identified by URIs with the form:
 * <b>"xmedia:corpus/<xmedia_id>"</b>, where xmedia_id is the ID assigned 
 * by the system. Users cannot choose the URI for a corpus.
 *
 */
public class XMCorporaHandlerImpl implements XMCorporaHandler
{
    /** Our logger. */
    private static final Log LOG =
        LogFactory.getLog(XMCorporaHandlerImpl.class);
        
    /**
     * A corpus URI is this prefix followed directly by the stored corpus id, e.g.
     * "xmedia:corpus/42" maps to id "42".
     */
    public final static String CORPUSURIPREFIX = "xmedia:corpus/";

    /** USER HANDLER. */
    private XMUserHandler userHandler;
    
    /** SOURCES HANDLER. */
    private XMSourceHandler sourceHandler;
    
    /** the corpusDao. */
    private XMCorpusBeanDAOImpl corpusDao;

    /** the corpusDocDao. */
    private XMCorpusDocBeanDAOImpl corpusDocDao;

    /**
     * Getter for the UserHandler.
     * @return the UserHandler.
     */
    public XMUserHandler getUserHandler() {
    	return userHandler;
    }

    /**
     * Setter for the UserHandler.
     * @param uh the UserHandler.
     */
    public void setUserHandler(XMUserHandler uh) {
    	userHandler = uh;
    }

    /**
     * Getter for the SourcesHandler.
     * @return the SourcesHandler.
     */
    public XMSourceHandler getSourceHandler() {
        return sourceHandler;
    }

    /**
     * Setter for the SourcesHandler.
     * @param sh the SourcesHandler.
     */
    public void setSourceHandler(XMSourceHandler sh) {
        sourceHandler = sh;
    }

    /**
     * Getter for the corpusDao.
     * @return the corpusDao.
     */
    public XMCorpusBeanDAOImpl getCorpusDao() {
        return corpusDao;
    }

    /**
     * Setter for the corpusDao.
     * @param cd the corpusDao.
     */
    public void setCorpusDao(XMCorpusBeanDAOImpl cd) {
        corpusDao = cd;
    }

    /**
     * Getter for the corpusDocDao.
     * @return the corpusDocDao.
     */
    public XMCorpusDocBeanDAOImpl getCorpusDocDao() {
        return corpusDocDao;
    }

    /**
     * Setter for the corpusDocDao.
     * @param cdd the corpusDocDao.
     */
    public void setCorpusDocDao(XMCorpusDocBeanDAOImpl cdd) {
        corpusDocDao = cdd;
    }

    
// ****************************************
// *************** CORPUS *****************
// ****************************************

    /**
     * {@inheritDoc}
     */
    public URI createCorpus(XMRDFModel corpusMetadata, XMUser user)
        throws RemoteException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);
        
        // create the corpus entry
        String metadata = null;
        String metadataLanguage = null;
		// Null metadata stores null text and language, which later makes getCorpusMetadata return
		// null.
		if (corpusMetadata != null) {
			metadata = corpusMetadata.getModelSerialization();
			metadataLanguage = corpusMetadata.getSerializationLanguage().toString();
		}
        // user is dereferenced here, so this relies on invalidUser having rejected a null user.
        XMCorpusBean corpus = new XMCorpusBean(metadata, metadataLanguage,
                                        user.getName(), System.currentTimeMillis());
        // save it
        corpusDao.saveOrUpdateCorpus(corpus);
        // The id is read after saving, so the DAO is relied on to have assigned it by then.
        LOG.info("Created new corpus - id = " + corpus.getId());
        
        // assign an XMedia URI for the corpus
        return getCorpusUriFromId(corpus.getId());
    }


    /**
     * {@inheritDoc}
     */
    public void removeCorpus(URI corpus, XMUser user)
        throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);
        
        // check and load the corpus
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);
        
        // delete ALL the documents associated to the corpus
        List<XMCorpusDocBean> corpusDocs = corpusDocDao.loadDocsByCorpusID(savedCorpus.getId());
        // Documents are deleted one at a time before the corpus itself. A failure partway leaves
        // the corpus with only some of its documents.
        for (XMCorpusDocBean corpusDocBean : corpusDocs) {
            corpusDocDao.deleteCorpusDoc(corpusDocBean);
        }
        
        // delete the corpus
        corpusDao.deleteCorpus(savedCorpus);
        
    }

    /**
     * {@inheritDoc}
     */
    public boolean corpusExists(URI corpus, XMUser user)
        throws RemoteException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);
        
        // try to load the corpus
        try {
            // Only a missing corpus yields false. A null or malformed URI still fails through
            // checkNull or a CorporaException.
            @SuppressWarnings("unused")
            XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);
        } catch (CorpusNotFoundException e) {
            return false;
        }
        
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public XMRDFModel getCorpusMetadata(URI corpus, XMUser user)
        throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);
        
        // check and load corpus
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);
        // A corpus created or updated without metadata reports null rather than an empty model.
        if (savedCorpus.getMetadata() == null) {
            return null;
        }
        
        // construct and return the RDF Model
        try {
                    // The language is stored as a string and reparsed here. A stored value that is
                    // not a valid URI surfaces as a CorporaException.
                    return new XMRDFModelImpl(new URI(savedCorpus.getMetadataLanguage()),
                                              savedCorpus.getMetadata());
        } catch (URISyntaxException e) {
            String errorMessage = "Wrong Metadata Language: " + e.getMessage();
            LOG.error(errorMessage);
            throw new CorporaException(errorMessage);
        }
    }


    /**
     * {@inheritDoc}
     */
    public void updateCorpusMetadata(URI corpus, XMRDFModel corpusMetadata, XMUser user)
        throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);
        
        // check and load corpus
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);
        
        // update metadata
        String metadata = null;
        String metadataLanguage = null;
        // Passing null clears both the stored metadata and its language.
        if (corpusMetadata != null) {
            metadata = corpusMetadata.getModelSerialization();
            metadataLanguage = corpusMetadata.getSerializationLanguage().toString();
        }
        savedCorpus.setMetadata(metadata);
        savedCorpus.setMetadataLanguage(metadataLanguage);
        corpusDao.saveOrUpdateCorpus(savedCorpus);       
    }


    /**
     * {@inheritDoc}
     */
    public URI[] getCorpora(String sparqlQuerySelect, XMUser user)
        throws CorporaException
    {
        // Always fails, whatever the query.
        throw new CorporaException("not implemented");
    }

    
// ****************************************
// ******* CORPUS DOCUMENT ****************
// ****************************************

    /**
     * {@inheritDoc}
     */
    public void addDocumentToCorpus(URI corpus, URI document, XMRDFModel annotations, XMUser user)
        throws RemoteException, CorpusNotFoundException, DocumentNotFoundException,
               DocumentAlreadyExistsInCorpusException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);

        // check and load corpus
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);
        // The document is checked for null only after the corpus lookup, so a bad corpus is
        // reported first.
        Helper.checkNull(LOG, document, "Document", true);
        
        // check that the document exists
        try {
            // A source-side error is reported the same way as a document that does not exist.
            if (!sourceHandler.docExists(document, user)) {
                throw new DocumentNotFoundException(document);
            }
        } catch (SourceException e) {
            throw new DocumentNotFoundException(document);
        }

        // check that the document does not exist in the corpus
        if (corpusDocDao.loadDocByCorpusIdAndDocId(savedCorpus.getId(), document.toString()) != null) {
            String errorMessage = "Document " + document + " already in corpus " + corpus;
            LOG.error(errorMessage);
            throw new DocumentAlreadyExistsInCorpusException(errorMessage);
        }

        String documentAnnotations = null;
        String documentAnnotationsLanguage = null;
        // Annotations are optional. Without them the corpus entry stores null text and language.
        if (annotations != null) {
            documentAnnotations = annotations.getModelSerialization();
            documentAnnotationsLanguage = annotations.getSerializationLanguage().toString();
        }
        
        // add document to the corpus
        XMCorpusDocBean corpusDoc = new XMCorpusDocBean(savedCorpus.getId(), document.toString(),
                                                    documentAnnotations, documentAnnotationsLanguage,
                                                    user.getName(), System.currentTimeMillis());

        
        corpusDocDao.saveOrUpdateCorpusDoc(corpusDoc);
        LOG.info("Document " + document + " added to corpus " + corpus);
    }


    /**
     * {@inheritDoc}
     */
    public void removeDocumentFromCorpus(URI corpus, URI document, XMUser user)
        throws RemoteException, CorpusNotFoundException, DocumentNotFoundInCorpusException,
               CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);

        // check and load corpus
        @SuppressWarnings("unused")
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);

        // check that the document exists in the corpus
        XMCorpusDocBean corpusDoc = checkAndLoadCorpusDocument(corpus, document);

        corpusDocDao.deleteCorpusDoc(corpusDoc);
    }


    /**
     * {@inheritDoc}
     */
    public boolean documentExistsInCorpus(URI corpus, URI document, XMUser user)
        throws RemoteException, CorpusNotFoundException, DocumentNotFoundException,
               CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);

        // check and load corpus
        @SuppressWarnings("unused")
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);

        // check that document exists
        try {
            // A document that exists in no source raises an exception rather than returning false.
            if (!sourceHandler.docExists(document, user)) {
                throw new DocumentNotFoundException(document);
            }
        } catch (SourceException e) {
            throw new DocumentNotFoundException(document);
        }
        
        // check the corpusdocument - this will verify if the document is in the corpus
        try {
            // Only this lookup turns into a false result. All earlier checks throw.
            checkAndLoadCorpusDocument(corpus, document);
        } catch (DocumentNotFoundInCorpusException e) {
            return false;
        }
        
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public void updateDocumentAnnotationsInCorpus(URI corpus, URI document, XMRDFModel annotations, XMUser user)
        throws RemoteException, CorpusNotFoundException, DocumentNotFoundInCorpusException,
               CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);

        // check and load corpus
        @SuppressWarnings("unused")
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);

        // check that the document exists in the corpus
        XMCorpusDocBean corpusDoc = checkAndLoadCorpusDocument(corpus, document);
        
        // update annotations
        String documentAnnotations = null;
        String documentAnnotationsLanguage = null;
        if (annotations != null) {
            documentAnnotations = annotations.getModelSerialization();
            documentAnnotationsLanguage = annotations.getSerializationLanguage().toString();
        }
        // Null annotations clear any previously stored annotation and language.
        corpusDoc.setAnnotation(documentAnnotations);
        corpusDoc.setAnnotationLanguage(documentAnnotationsLanguage);
        corpusDocDao.saveOrUpdateCorpusDoc(corpusDoc);        
    }


    /**
     * {@inheritDoc}
     */
    public URI[] listCorpusDocuments(URI corpus, XMUser user)
        throws RemoteException, CorpusNotFoundException, CorporaException, InvalidUserException
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);

        // check and load corpus
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);
        
        // load all corpus documents
        List<XMCorpusDocBean> corpusDocs = corpusDocDao.loadDocsByCorpusID(savedCorpus.getId());
        // Returns an empty array, never null.
        if (corpusDocs.size() == 0) {
            return new URI[0];
        }
        
        // generate the list of document URIs
        List<URI> corpusDocuments = new ArrayList<URI>();
        for (XMCorpusDocBean corpusDoc : corpusDocs) {
            try {
                corpusDocuments.add(new URI(corpusDoc.getDocId()));
            } catch (URISyntaxException e) {
                LOG.error("Error loading " + corpusDoc.getDocId() + " document: wrong URI");
            }
        }
        
        return corpusDocuments.toArray(new URI[0]);
    }


    /**
     * {@inheritDoc}
     */
    public XMRDFModel getDocumentAnnotations(URI corpus, URI document, XMUser user)
        throws RemoteException, DocumentNotFoundInCorpusException, CorporaException, InvalidUserException        
    {
        // check the user
		Helper.invalidUser(LOG, user, userHandler);

        // check and load corpus
        @SuppressWarnings("unused")
        XMCorpusBean savedCorpus = checkAndLoadCorpus(corpus);

        // check that the document exists in the corpus
        XMCorpusDocBean corpusDoc = checkAndLoadCorpusDocument(corpus, document);
        
        // A document added without annotations reports null rather than an empty model.
        if (corpusDoc.getAnnotation() == null) {
            return null;
        }

        // construct and return the RDF Model
        try {
            // The language is reparsed from its stored string. An invalid one becomes a
            // CorporaException.
            return new XMRDFModelImpl(new URI(corpusDoc.getAnnotationLanguage()),
                                      corpusDoc.getAnnotation());
        } catch (URISyntaxException e) {
            String errorMessage = "Wrong Annotations Language: " + e.getMessage();
            LOG.error(errorMessage);
            e.printStackTrace();
            throw new CorporaException(errorMessage);
        }       
    }


// ******************************************************************************        
// ***************************  support methods  ********************************
// ******************************************************************************        

    /**
	 * Maps an X-Media URI to a corpus Id.
     * @param corpusUri the X-Media URI of the corpus
     * @return the corpus ID
     * @throws CorporaException the system cannot return a proper corpus ID
     * */
    protected String getCorpusIdFromUri(URI corpusUri)
        throws CorporaException
    {
        // the URI must be in the form uri = xmedia:corpus/<id>
    	if (!corpusUri.toString().startsWith(CORPUSURIPREFIX)) {
    		// Any URI not starting with the exact prefix is rejected; the comparison is
    		// case-sensitive.
    		throw new CorporaException("Malformed Corpus URI: " + corpusUri);
    	}

    	// Everything after the prefix is taken as the id, possibly empty for "xmedia:corpus/".
    	return corpusUri.toString().substring(CORPUSURIPREFIX.length());
    }


    /**
	 * Maps a corpus Id into an X-Media URI.
     * @param corpusId the corpus ID
     * @return the X-Media URI of the corpus
     * @throws CorporaException the system is not able to generate a proper URI
     * */
    protected URI getCorpusUriFromId(String corpusId)
        throws CorporaException
    {
        try {
            // An id containing characters illegal in a URI makes construction fail and is reported
            // as a CorporaException.
            return new URI(CORPUSURIPREFIX + corpusId);
        } catch (URISyntaxException e) {
            String errorMessage = "Error generating X-Media URI: " + e.getMessage();
            LOG.error(errorMessage);
            e.printStackTrace();
            throw new CorporaException(errorMessage);
        }
    }


    /**
     * Checks a Corpus URI is valid and load the corpus.
     * @param corpus the corpus URI
     * @throws CorpusNotFoundException the corpus does not exist in the kb
     * @throws CorporaException the system is not able to reason about corpus URI
     */
    protected XMCorpusBean checkAndLoadCorpus(URI corpus)
        throws CorpusNotFoundException, CorporaException
    {
        // check the corpus URI
        Helper.checkNull(LOG, corpus, "Corpus", true);

        // extract the corpus id
        String corpusId = getCorpusIdFromUri(corpus);
        
        // load the corpus
        XMCorpusBean savedCorpus = corpusDao.loadCorpusById(corpusId);
        // A well-formed URI whose id has no stored corpus is a "not found" case, distinct from the
        // malformed-URI error.
        if (savedCorpus == null) {
            String errorMessage = "Corpus " + corpus + " not in persistent store";
            LOG.error(errorMessage);
            throw new CorpusNotFoundException(errorMessage);
        }
        
        return savedCorpus;
    }

    /**
     * Checks that a document is in a corpus, and load the corpus document object.
     * @param corpus the corpus URI
     * @param document the document URI
     * @throws DocumentNotFoundInCorpusException the document does not exist in the corpus
     * @throws CorporaException the system is not able to reason about corpus URI
     */
    protected XMCorpusDocBean checkAndLoadCorpusDocument(URI corpus, URI document)
        throws DocumentNotFoundInCorpusException, CorporaException
    {
        // check the document URI
        Helper.checkNull(LOG, document, "Document", true);

        // extract the corpus id
        String corpusId = getCorpusIdFromUri(corpus);
        
        // load the corpus document
        XMCorpusDocBean corpusDocument = corpusDocDao.loadDocByCorpusIdAndDocId(corpusId, document.toString());
        // The lookup uses the id parsed from the URI, so it does not itself require the corpus to
        // exist. Callers check the corpus first.
        if (corpusDocument == null) {
            String errorMessage = "Document " + document + " not in corpus " + corpus;
            LOG.error(errorMessage);
            throw new DocumentNotFoundInCorpusException(errorMessage);
        }
        
        return corpusDocument;
    }

}
// -- end of class

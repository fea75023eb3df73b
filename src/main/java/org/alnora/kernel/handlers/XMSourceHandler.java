package org.alnora.kernel.handlers;

import java.io.InputStream;
import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.sources.SourceException;
import org.alnora.kernel.sources.XMSource;
import org.alnora.kernel.sources.XMSourceCreator;

/**
 * Remote access to media sources and their documents. There are two content views:
 * getDocumentContent methods return the document in its original form, and
 * getXMediaDocumentContent methods return the form held in the store. getDocumentContentSize and
 * getXmediaDocumentContentSize measure these two views respectively, so the two sizes need not
 * match.
 */
public interface XMSourceHandler extends Remote {

    //TODO remove Remote Exception catch blocks

    //TODO review createSource method name

    /**
     * Creates a new source identified by templateURI and defined by the XMRDFModel data.
     * @param templateURI URI identifying the source template used in order to create the requested source.
     * @param sourceData source configuration data.
     *
     * @return sID URI identifying the created source.
     *
     * @throws RemoteException
     */
    URI addNewSource(URI templateURI, XMRDFModel sourceData, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Returns Metadata about the sourceURI
     *
     * @param sourceURI the source identifier
     * @return
     * @throws RemoteException
     */
    XMRDFModel getSourceMetadata(URI sourceURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * @param sourceURI the source identifier
     * @param templateURI  it is a URI identifying a template about wanted KAModule Metadata data formatting.
     * @return
     * @throws RemoteException
     */
    XMRDFModel getSourceMetadata(URI sourceURI, XMUser user, URI templateURI) throws RemoteException, SourceException, InvalidUserException;

    //TODO rename ownerURI to sourceURI and method description

    /**
     * Creates a new document in the specified document provider.
     *
     * @param ownerURI responsible of the creation of the document
     * @param externalID source identified
     * @return internal source identifier
     * @throws RemoteException
     */
    URI addDocument(URI ownerURI, String externalID, XMUser user) throws RemoteException, InvalidUserException, DocumentAlreadyExistsException, SourceException, InvalidSourceException;

    /**
     * Deletes a document from a specific document provider.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document.
     * @throws RemoteException
     */
    void deleteDocument(URI documentURI, XMUser user) throws RemoteException, DocumentNotFoundException, SourceException, InvalidUserException;

    /**
     * Get the URIs of all documents contained in a media source.
     *
     * @return documentURIs
     * @throws RemoteException
     */
    URI[] getAllDocumentsIDs(XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Get the external unique identifiers of the document (Repository identifier and identifier in the repository).
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document.
     * @return documentURIs
     * @throws RemoteException
     */
    String[] getExternalID(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Gives a document content, in its original form.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document
     * @return the document content as array of bytes
     * @throws RemoteException
     */
    byte[] getDocumentContentAsByteArray(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Gives a document content, in its original form.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document
     * @return the document content as an inputstream pointing to the beginning of the document
     *
     * @throws RemoteException
     */
    InputStream getDocumentContentAsInputStream(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Returns the document size in bytes.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document
     * @return the size in bytes of the document
     * @throws RemoteException
     */
    long getDocumentContentSize(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Gives the document content stored in the store.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document
     * @return the document content as array of bytes
     * @throws RemoteException
     */
    byte[] getXMediaDocumentContentAsByteArray(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Gives the document content stored in the store.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document
     * @return the document content as an inputstream pointing to the beginning of the document
     *
     * @throws RemoteException
     */
    InputStream getXMediaDocumentContentAsInputStream(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Returns the size of the document as stored in the store.
     *
     * @param documentURI the <code>XMediaDocumentLocator</code> of the document
     * @return the size in bytes of the document
     * @throws RemoteException
     */
    long getXmediaDocumentContentSize(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Get the metadata of the document identified by documentURI.
     *
     * @param documentURI documentURI
     * @return the metadata of the document identified by documentURI
     * @throws RemoteException
     */
    XMRDFModel getDocumentMetadata(URI documentURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Get the metadata of the document identified by documentURI, in the RDF model specified by templateURI.
     *
     * @param documentURI documentURI
     * @return the metadata of the document identified by documentURI, in the RDF model specified by templateURI
     * @throws RemoteException
     */
    XMRDFModel getDocumentMetadata(URI documentURI, XMUser user, URI templateURI) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Maps a source URI and external id, the same pair addDocument takes, to the internal document
     * URI. Since addDocument throws DocumentAlreadyExistsException for an existing document, this
     * is how to reach the URI of one already added.
     */
    URI getDocumentURI(URI sourceURI, String externalID, XMUser user) throws RemoteException, InvalidUserException, SourceException, InvalidSourceException;

    /**
     * Declares no InvalidUserException, unlike the other lookups, so a caller only handles
     * RemoteException and SourceException.
     */
    boolean docExists(URI documentURI, XMUser user) throws RemoteException, SourceException;

    /**
     * URIs of all registered sources; each can be passed to getAllDocumentsIDsBySource or
     * getSourceMetadata.
     */
    URI[] getSourcesIDs(XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Narrows getAllDocumentsIDs to the documents of a single source.
     */
    URI[] getAllDocumentsIDsBySource(URI sourceURI, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Takes the internal URI of an element, not a document URI. The whole element is returned in
     * one array.
     */
    byte[] getXMediaDocumentElementAsByteArray(URI internalID, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Stream form of getXMediaDocumentElementAsByteArray for the same element URI.
     */
    InputStream getXMediaDocumentElementAsInputStream(URI internalID, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    String getAltAccessMethod(URI uri, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    //registration method

    void registerSource(XMSource source, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    /**
     * Counterpart of registerSource. It takes the source object itself.
     */
    void unRegisterSource(XMSource source, XMUser user) throws RemoteException, SourceException, InvalidUserException;

    void registerSourceCreator(XMSourceCreator sourceCreator, XMUser user) throws SourceException, InvalidUserException, RemoteException;

    /**
     * Counterpart of registerSourceCreator.
     */
    void unRegisterSourceCreator(XMSourceCreator sourceCreator, XMUser user) throws SourceException, InvalidUserException, RemoteException;

}

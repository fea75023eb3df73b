/*
 * Declares a document source. For each document it gives the content as a stream, a byte array or
 * a size, in both plain and xmedia forms. It also gives RDF metadata for a document or for the
 * whole source, the source's own URI, and an optional alternative access method. Each call takes
 * the requesting user and can fail with remote, source or invalid-user exceptions.
 */
package org.alnora.kernel.sources;

import java.io.InputStream;
import java.net.URI;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;

// TODO: review exception handling
public interface XMSource {
	
	InputStream getDocumentContentAsInputStream(String documentUri, XMUser user) throws RemoteException, SourceException, InvalidUserException;
	byte[] 				getDocumentContentAsByteArray(String documentUri, XMUser user) throws RemoteException, SourceException, InvalidUserException;
	long 				getDocumentContentSize(String documentUri, XMUser user) throws RemoteException, SourceException, InvalidUserException;

	InputStream getXmediaDocumentContentAsInputStream(String documentUri, XMUser user) throws RemoteException, SourceException, InvalidUserException;
	byte[] 				getXmediaDocumentContentAsByteArray(String documentUri, XMUser user) throws RemoteException, InvalidUserException, SourceException;
	long 				getXmediaDocumentContentSize(String documentUri, XMUser user) throws RemoteException, InvalidUserException, SourceException;
	
	XMRDFModel	getDocumentSourceMetadata(String documentUri, XMUser user) throws RemoteException, SourceException, InvalidUserException;
	// source virtual URI metadata
	//! original / default source metadata
	XMRDFModel	getSourceMetadata(XMUser user) throws RemoteException, SourceException, InvalidUserException;
	/**
	 * Same as the one-argument form, but for the source named by the given URI instead of the
	 * default one.
	 */
	XMRDFModel	getSourceMetadata(XMUser user, URI sourceUri) throws RemoteException, SourceException, InvalidUserException;
	
	URI	getUri(XMUser user) throws RemoteException, InvalidUserException;

	/**
	 * Same document metadata lookup as the two-argument form, limited to the source named by the
	 * given URI.
	 */
	XMRDFModel	getDocumentSourceMetadata(String documentUri, XMUser user, URI sourceUri) throws RemoteException, SourceException, InvalidUserException;
	
	// returns a URL or null if no alt access is supported
	String getAltAccessMethod(String documentUri, XMUser user) throws RemoteException, InvalidUserException, SourceException;

}

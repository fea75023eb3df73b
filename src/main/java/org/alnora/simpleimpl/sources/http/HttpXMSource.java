/*
 * Retrieves documents by URL through an injected HTTP client, checking a local cache directory
 * first. getDocumentResult looks under localDataPath for a file named after the URL's hash plus
 * ".odf" and, if it is present, serves it as HTML. Otherwise it requests the URL and picks a MIME
 * type from the response. getDocumentSourceMetadata fetches the document this way only to learn
 * its MIME type and records that in an RDF model. The user handler, HTTP client and local data
 * path are set after construction and read on each request.
 */
package org.alnora.simpleimpl.sources.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.vocabulary.RDFS;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.httpclient.HttpClientException;
import org.alnora.kernel.httpclient.XMHttpClient;
import org.alnora.kernel.httpclient.XMHttpResponse;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.sources.XMAbstractSourceWithConverter;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.simpleimpl.utils.Utils;

public class HttpXMSource extends XMAbstractSourceWithConverter {
	private static final Log LOG = LogFactory.getLog(HttpXMSource.class);

	private XMUserHandler userHandler;

	private String localDataPath;

	private XMHttpClient httpClient;

	public HttpXMSource(URI uri) {
		super(uri);
		LOG.info("Instance constructed.");
	}

	public XMUserHandler getUserHandler() {
		return this.userHandler;
	}

	public void setUserHandler(XMUserHandler userHandler) {
		this.userHandler = userHandler;
	}

	public XMRDFModel getSourceMetadata(XMUser user) throws InvalidUserException {

		return getSourceMetadata(user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
	}

	public XMRDFModel getSourceMetadata(XMUser user, URI rdfSerializationLang) throws InvalidUserException {
		Helper.invalidUser(LOG, user, userHandler);
		Model m = RDF2Go.getModelFactory().createModel();
		m.open();
		org.ontoware.rdf2go.model.node.URI uuri = m.createURI(uri.toString());
		m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCEHTTP_CLASS);
		m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCE_CLASS);

		return SemUtils.getXMRDFModel(m, rdfSerializationLang);
	}

	public String getLocalDataPath() {
		return localDataPath;
	}

	/**
	 * Stores the path and creates the directory when it is non-null; a null path skips creation.
	 */
	public void setLocalDataPath(String localDataPath) {
		this.localDataPath = localDataPath;
		if (localDataPath != null) {
			Utils.createDirectory(localDataPath);
		}
	}

	public XMHttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(XMHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * After the url and user checks, a cached file takes priority over the network. With a null
	 * localDataPath, new File(null, name) resolves the name against the working directory. A
	 * hashing failure becomes IllegalArgumentException, and a cached file that exists but cannot
	 * be opened becomes SourceException.
	 */
	@Override
	protected DocumentResult getDocumentResult(String url, XMUser user) throws RemoteException, InvalidUserException,
			SourceException {
		String urlPrefixMessage = "Url";

		Helper.checkNull(LOG, url, urlPrefixMessage, true);
		Helper.checkEmpty(LOG, url, urlPrefixMessage, true);
		Helper.invalidUser(LOG, user, this.userHandler);

		LOG.info("HTTP Source starts get Document with url:" + url);

		try {
			String localDataPath = getLocalDataPath();
			File file = new File(localDataPath, Utils.getHash(url) + ".odf");
			if (file.exists()) {
				return new DocumentResult(new FileInputStream(file), MimeType.HTML.getMimeType());
			}
		} catch (NoSuchAlgorithmException e) {
			LOG.error(e);
			throw new IllegalArgumentException("External id is wrong: " + url);
		} catch (FileNotFoundException e) {
			LOG.error(e);
			throw new SourceException(e);
		}

		InputStream inputDoc = null;
		try {
			XMHttpResponse response = this.httpClient.executeRequest(url);
			String inputMime = response.getContentType();
			// A missing or unsupported content type falls back to HTML, so an empty Content-Type
			// is served as HTML instead of being rejected.
			if ((Helper.isNullOrEmpty(inputMime)) || (!MimeType.isSupportedMime(inputMime))) {
				inputMime = MimeType.HTML.getMimeType();
			}
			inputDoc = new ByteArrayInputStream(response.getBody());

			// Only HTML results carry the url as their single info string; other types get an
			// empty array.
			String[] infos = new String[] {};
			if (MimeType.HTML.getMimeType().equalsIgnoreCase(inputMime)) {
				infos = new String[] { url };
			}

			LOG.info("HTTP Source ends");

			return new DocumentResult(inputDoc, inputMime, infos);

		} catch (HttpClientException e) {
			LOG.error(e);
			throw new SourceException(e);
		} finally {
			if (inputDoc != null) {
				try {
					inputDoc.close();
				} catch (IOException e) {
					LOG.error(e);
					throw new SourceException(e);
				}
			}
		}

	}

	/**
	 * Fetches the whole document, possibly over the network, only to read its MIME type. It then
	 * builds a model that types the URL-derived document URI as document metadata and attaches
	 * that MIME type. Source, user and remote exceptions pass through unchanged; anything else is
	 * logged and wrapped in SourceException. Whenever a result was obtained, it is closed in
	 * finally and close errors are ignored.
	 */
	public XMRDFModel getDocumentSourceMetadata(String externalId, XMUser user, URI rdfSerializationLang)
			throws RemoteException,
			SourceException, InvalidUserException {

		Helper.checkNull(LOG, externalId, "External ID", true);
		
		DocumentResult documentResult = null;

		try {
			documentResult = getDocumentResult(externalId, user);
			String mime = documentResult.inputMime;

			Model m = RDF2Go.getModelFactory().createModel();
			m.open();
			org.ontoware.rdf2go.model.node.URI doc = m.createURI(InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_EXTERNALDOCS_NS, externalId).toString());
			m.addStatement(doc, RDFS.Class, InfrastructureOntologySupport.DOCMETA_CLASS);
			if (mime != null) {
				m.addStatement(doc, InfrastructureOntologySupport.DOC_MIME, mime);
			}

			XMRDFModel xmodel = new XMRDFModel();
			xmodel.setSerializationLanguage(rdfSerializationLang);
			xmodel.setModelSerialization(m.serialize(Syntax.RdfXml));
			return xmodel;
		} catch (SourceException e) {
			throw e;
		} catch (InvalidUserException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e);
			throw new SourceException(e);
		}
		finally {
			if (documentResult != null) {
				try {
					documentResult.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public XMRDFModel getDocumentSourceMetadata(String externalId, XMUser user)
		throws RemoteException,
		SourceException,
		InvalidUserException {
		return getDocumentSourceMetadata(externalId, user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
	}

	/**
	 * Returns the url unchanged, without validating the user.
	 */
	public String getAltAccessMethod(String externalId, XMUser user) throws RemoteException, InvalidUserException,
			SourceException {
		return externalId;
	}
}

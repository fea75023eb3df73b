/*
 * Source base that gets a raw document, its MIME type and extra infos from the subclass's
 * getDocumentResult. It then either hands the document back unchanged as plain content, or runs it
 * through the XMDocumentConverter as xmedia content. With ODF sharing, images go to ODT through a
 * servlet URL when one is set, and other inputs go to ODT, ODP or ODS by MIME type; any other
 * format yields HTMLZ. The converter must be set before xmedia content is requested.
 */
package org.alnora.simpleimpl.sources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.XMDocumentConverter;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.sources.servlet.XMDocumentHttpServlet;
import org.alnora.simpleimpl.utils.Utils;

public abstract class XMAbstractSourceWithConverter extends XMAbstractSource {
	private static final Log LOG = LogFactory.getLog(XMAbstractSourceWithConverter.class);

	private XMDocumentConverter documentConverter;
	private String documentServletUrl;

	protected XMAbstractSourceWithConverter(URI sourceURI) {
		super(sourceURI);
	}

	public XMDocumentConverter getDocumentConverter() {
		return documentConverter;
	}

	public void setDocumentConverter(XMDocumentConverter documentConverter) {
		this.documentConverter = documentConverter;
	}

	@Override
	public InputStream getDocumentContentAsInputStream(String externalId,
			XMUser user) throws RemoteException, SourceException, InvalidUserException {
		// The caller gets the raw stream and must close it; nothing is converted here, so the
		// inherited size and byte-array helpers count raw bytes.
		return getDocumentResult(externalId, user).document;
	}

	private boolean isImage(String mimeType) {
		// Case-insensitive match against four image types; a null MIME type gives false.
		if (MimeType.JPEG.getMimeType().equalsIgnoreCase(mimeType)
				|| MimeType.TIFF.getMimeType().equalsIgnoreCase(mimeType)
				|| MimeType.GIF.getMimeType().equalsIgnoreCase(mimeType)
				|| MimeType.PNG.getMimeType().equalsIgnoreCase(mimeType)) {
			return true;
		}
		return false;
	}

	@Override
	public InputStream getXmediaDocumentContentAsInputStream(
			String externalId, XMUser user) throws InvalidUserException,
			SourceException, RemoteException {
		DocumentResult documentResult = getDocumentResult(externalId, user);
		try {
			// A null sharedFormat falls to the HTMLZ branch instead of throwing.
			if (XMSharedFormat.ODF.equals(sharedFormat)) {
				if (isImage(documentResult.inputMime)
						&& !Helper.isNullOrEmpty(documentServletUrl)) {
					// The servlet URL is passed in place of documentResult.infos.
					String url = getServletUrlForDocument(externalId, user);
					return documentConverter
							.convertDocumentToInputStream(documentResult.document,
									documentResult.inputMime,
									MimeType.ODT.getMimeType(), user,
									url);
				} else {
					String outputMime = MimeType.ODT.getMimeType();
					// Exact, case-sensitive matches: application/vnd.ms-excel gives ODS, while an
					// unlisted type such as application/msword stays ODT.
					if ("application/vnd.ms-powerpoint".equals(documentResult.inputMime))
						outputMime = MimeType.ODP.getMimeType();
					else if ("application/vnd.ms-excel".equals(documentResult.inputMime))
						outputMime = MimeType.ODS.getMimeType();
					else if ("text/csv".equals(documentResult.inputMime))
						outputMime = MimeType.ODS.getMimeType();
					return documentConverter
							.convertDocumentToInputStream(documentResult.document,
									documentResult.inputMime, outputMime, user,
									documentResult.infos);
				}
			} else {
				String[] infos;
				// The external ID always goes first: infos {"a","b"} become {externalId,"a","b"},
				// and null or empty infos become {externalId}.
				if (documentResult.infos == null || documentResult.infos.length == 0) {
					infos = new String[] {externalId};
				} else {
					infos = new String[documentResult.infos.length + 1];
					infos[0] = externalId;
					for(int i = 0 ; i < documentResult.infos.length;i++){
						infos[i + 1] = documentResult.infos[i]; 
					}
				}
				
				return documentConverter
						.convertDocumentToInputStream(documentResult.document,
								documentResult.inputMime,
								MimeType.HTMLZ.getMimeType(), user,
								infos);
			}
		} catch (ConversionException e) {
			LOG.error(e);
			throw new SourceException(e);
		} finally {
			try {
				// Closes the input only after the converter call returns, so the converter must
				// read what it needs before returning; a failure on close replaces the converted
				// stream with SourceException.
				documentResult.close();
			} catch (IOException e) {
				LOG.error(e);
				throw new SourceException(e);
			}
		}
	}

	/**
	 * Appends five query parameters, named by XMDocumentHttpServlet constants, to the servlet URL:
	 * external ID, source URI, user name, user token and user URI. Each value goes through
	 * Utils.encode, so the user and its URI must be non-null.
	 */
	private String getServletUrlForDocument(String externalId, XMUser user) {
		return new StringBuilder()
				.append(documentServletUrl)
				.append("?")
				.append(XMDocumentHttpServlet.EXTERNAL_ID_PARAM_NAME)
				.append("=")
				.append(Utils.encode(externalId))
				.append("&")
				.append(XMDocumentHttpServlet.SOURCE_URI_PARAM_NAME)
				.append("=")
				.append(Utils.encode(uri.toString()))
				.append("&")
				.append(XMDocumentHttpServlet.USER_NAME_PARAM_NAME)
				.append("=")
				.append(Utils.encode(user.getName()))
				.append("&")
				.append(XMDocumentHttpServlet.USER_TOKEN_PARAM_NAME)
				.append("=")
				.append(Utils.encode(user.getToken()))
				.append("&")
				.append(XMDocumentHttpServlet.USER_URI_PARAM_NAME)
				.append("=")
				.append(Utils.encode(user.getUri().toString()))
				.toString();
	}

	/**
	 * Fetches the raw document, its MIME type and extra infos from the source.
	 */
	protected abstract DocumentResult getDocumentResult(String externalId, XMUser user) throws RemoteException, InvalidUserException, SourceException;

	/**
	 * Raw document bundle returned by getDocumentResult; close closes the document stream when
	 * there is one.
	 */
	protected static class DocumentResult {
		public InputStream document;
		public String inputMime;
		public String[] infos;

		public DocumentResult(InputStream document, String inputMime, String... infos) {
			this.inputMime = inputMime;
			this.document = document;
			// Cloned, so later changes to the caller's array don't reach the converter; when no
			// infos are given it is an empty array.
			this.infos = infos.clone();
		}

		public void close() throws IOException {
			if (document != null) {
				document.close();
			}
		}
	}

	public String getDocumentServletUrl() {
		return documentServletUrl;
	}

	public void setDocumentServletUrl(String documentServletUrl) {
		// When Helper.isNullOrEmpty holds for this value, images take the ordinary MIME-based
		// conversion path.
		this.documentServletUrl = documentServletUrl;
	}
}

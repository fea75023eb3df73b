/*
 * Base for document sources addressed by a URI: subclasses supply the raw and xmedia content
 * streams, and this class turns either stream into a byte array or a byte count. Each helper opens
 * a fresh stream, reads it fully and closes it in a finally block. IOExceptions from reading or
 * closing are logged and rethrown as SourceException. The shared format defaults to ODF, and
 * subclasses such as XMAbstractSourceWithConverter read it to choose how xmedia content is
 * produced.
 */
package org.alnora.simpleimpl.sources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.rmi.RemoteException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.sources.SourceException;
import org.alnora.kernel.sources.XMSource;

public abstract class XMAbstractSource implements XMSource {
	private static final Log LOG = LogFactory.getLog(XMAbstractSource.class);

	protected final URI uri;
	protected XMSharedFormat sharedFormat = XMSharedFormat.ODF;

	protected XMAbstractSource(URI sourceURI) {
		this.uri = sourceURI;
	}

	/**
	 * The same URI is returned whatever the user.
	 */
	public URI getUri(XMUser user) {
		return uri;
	}

	public byte[] getXmediaDocumentContentAsByteArray(
			String externalId, XMUser user) throws SourceException, InvalidUserException {
		InputStream inputStream = null;
		try {
			// Every call fetches a new stream, so the content is produced again for each helper; a
			// size call followed by a byte-array call reads the document twice.
			inputStream = getXmediaDocumentContentAsInputStream(externalId, user);
			return IOUtils.toByteArray(inputStream);
		} catch (IOException e) {
			LOG.error(e);
			throw new SourceException(e);
		} finally {
			// If close throws, Java discards the array already returned from the try block, and
			// the SourceException thrown here propagates instead.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.error(e);
					throw new SourceException(e);
				}
			}
		}
	}

	/**
	 * @throws RemoteException
	 */
	public long getXmediaDocumentContentSize(String externalId, XMUser user)
			throws RemoteException, SourceException, InvalidUserException {
		InputStream inputStream = null;
		try {
			inputStream = getXmediaDocumentContentAsInputStream(externalId, user);
			// Counted by reading the stream to its end: available() only counts the bytes readable
			// without blocking, less than the full size for some streams.
			return IOUtils.copyLarge(inputStream, new NullOutputStream());
		} catch (IOException e) {
			LOG.error(e);
			throw new SourceException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.error(e);
					throw new SourceException(e);
				}
			}
		}
	}

	/**
	 * @throws RemoteException
	 */
	public byte[] getDocumentContentAsByteArray(String externalId, XMUser user)
			throws RemoteException, SourceException, InvalidUserException {
		InputStream stream = null;
		try {
			// Same pattern as the xmedia helpers, but over getDocumentContentAsInputStream, which
			// in XMAbstractSourceWithConverter gives the unconverted document.
			stream = getDocumentContentAsInputStream(externalId, user);
			return IOUtils.toByteArray(stream);
		} catch (IOException e) {
			LOG.error(e);
			throw new SourceException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LOG.error(e);
					throw new SourceException(e);
				}
			}
		}

	}

	/**
	 * @throws RemoteException
	 */
	public long getDocumentContentSize(String externalId, XMUser user)
			throws RemoteException, SourceException, InvalidUserException {
		InputStream stream = null;
		try {
			stream = getDocumentContentAsInputStream(externalId, user);
			// Counted by reading, as above.
			return IOUtils.copyLarge(stream, new NullOutputStream());
		} catch (IOException e) {
			LOG.error(e);
			throw new SourceException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LOG.error(e);
					throw new SourceException(e);
				}
			}
		}
	}

	/**
	 * Sets the file sharing format in use by the source.
	 */
	public void setSharedFormat(XMSharedFormat sharedFormat) {
		// Read on each xmedia content call, so a change affects only later calls; in
		// XMAbstractSourceWithConverter any value other than ODF, null included, selects HTMLZ
		// output.
		this.sharedFormat = sharedFormat;
	}

	/**
	 * Getter for the shared format.
	 * 
	 * @return XMSharedFormat used by the source for sharing files.
	 */
	public XMSharedFormat getSharedFormat() {
		return sharedFormat;
	}

}

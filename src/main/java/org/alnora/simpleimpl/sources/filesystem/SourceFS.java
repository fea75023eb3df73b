/*
 * Serves documents and RDF metadata from a directory tree on local disk, where each external id is
 * a path appended directly to the displacement string. Both path-based operations first run
 * checkWithinDisplacement, which compares canonical paths so an id cannot climb out of that
 * directory. getDocumentResult streams the file with a MIME type taken from its extension, while
 * getDocumentSourceMetadata infers the type from the absolute path and adds size and name. The
 * displacement and user handler are set after construction, as SourceFSCreator does.
 */
package org.alnora.simpleimpl.sources.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.rmi.RemoteException;

import org.apache.commons.io.FileUtils;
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
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMRDFModelImpl;
import org.alnora.simpleimpl.sources.XMAbstractSourceWithConverter;
import org.alnora.simpleimpl.utils.MIMEUtils;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Source backed by the local file system; external ids are paths relative to the displacement.
 */

public class SourceFS extends XMAbstractSourceWithConverter{

    private static final String USER_HANDLER_PREFIX_MESSAGE = "User handler";
	
	private static final Log LOG = LogFactory.getLog(SourceFS.class);
    private static final String EXTERNAL_ID_PREFIX_MESSAGE = "External id";
    /**
     * Prefix joined to each external id with no separator added, so it needs a trailing one:
     * "docs" plus "a.txt" gives "docsa.txt". When it is empty, checkWithinDisplacement uses the
     * working directory as its base.
     */
    private String displacement = "";
	private XMUserHandler userHandler;

	public SourceFS(URI uri) {
		super(uri);
	}

	public XMRDFModel getDocumentSourceMetadata(String externalId, XMUser user) throws SourceException {
		return getDocumentSourceMetadata(externalId, user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
	}
	
	/**
	 * Builds a metadata model for one file: MIME type, size as the decimal byte count, and file
	 * name, all attached to a document URI in the external-docs namespace. The model is serialized
	 * as RDF/XML whatever rdfSerializationLang says; that value is only recorded as the declared
	 * language. Any failure, including an id outside the displacement, is logged and yields null
	 * instead of an exception.
	 */
	public XMRDFModel getDocumentSourceMetadata(String externalId, XMUser user, URI rdfSerializationLang) throws SourceException {
		
		Helper.checkNull(LOG, externalId, "External ID", true);
		try {
			checkWithinDisplacement(externalId);
			File externalFile = Utils.getFile(this.displacement + externalId);

			String mime =  MIMEUtils.inferMimetype(externalFile.getAbsolutePath());
			String size = "" + externalFile.length();
			String name = externalFile.getName();

			Model m = RDF2Go.getModelFactory().createModel();
			m.open();
			// The external id is the fragment of the document URI, quoted where needed (a space).
			org.ontoware.rdf2go.model.node.URI doc = m.createURI(InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_EXTERNALDOCS_NS, externalId).toString());
			m.addStatement(doc, RDFS.Class, InfrastructureOntologySupport.DOCMETA_CLASS);
			if (mime != null) {
				m.addStatement(doc, InfrastructureOntologySupport.DOC_MIME, mime);
			}
			if (size != null) {
				m.addStatement(doc, InfrastructureOntologySupport.DOC_SIZE, size);
			}
			if (name != null) {
				m.addStatement(doc, InfrastructureOntologySupport.DOC_NAME, name);
			}

			XMRDFModelImpl xmodel = new XMRDFModelImpl();
			xmodel.setSerializationLanguage(rdfSerializationLang);
			xmodel.setModelSerialization(m.serialize(Syntax.RdfXml));
			return xmodel;
		} catch (Exception e) {
			LOG.error(e, e);
			return null;
		}
	}

	public XMRDFModel getSourceMetadata(XMUser user) throws SourceException, InvalidUserException {
	
		return getSourceMetadata(user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
	}
	
	
	

	/**
	 * Validates the user, then types the source URI as both a file-system source and a generic
	 * source, and attaches the displacement to it as a literal.
	 */
	public XMRDFModel getSourceMetadata(XMUser user, URI rdfSerializationLang) throws SourceException,
			InvalidUserException {
		Helper.invalidUser(LOG, user, this.userHandler);
		Model m = RDF2Go.getModelFactory().createModel();
		m.open();
		org.ontoware.rdf2go.model.node.URI uuri = m.createURI(uri.toString());
		m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCEFS_CLASS);
		m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCE_CLASS);
		m.addStatement(uuri, InfrastructureOntologySupport.SOURCEFS_DISPLACEMENT, getDisplacement());

		return SemUtils.getXMRDFModel(m, rdfSerializationLang);
        
	}
	

	/**
	 * Both paths are canonicalized, so "..", "." and symbolic links are resolved before comparing.
	 * Example: displacement "/data/fs/" and id "../etc/x" give base "/data/fs" and target
	 * "/data/etc/x", which neither equals the base nor starts with "/data/fs/", so an IOException
	 * is thrown. The added separator stops "/data/fs2/x" from passing as inside "/data/fs". An
	 * empty id resolves to the base itself and is accepted.
	 */
	private void checkWithinDisplacement(String externalId) throws IOException {
		String base = this.displacement == null || this.displacement.length() == 0 ? "." : this.displacement;
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(this.displacement + externalId).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("External id is outside the displacement: " + externalId);
		}
	}

	/**
	 * Returns the text after the last dot: "a/report.pdf" gives "pdf". With no dot, lastIndexOf
	 * returns -1, so the whole id comes back; a dot that appears only in a directory name, as in
	 * "v1.2/readme", yields "2/readme".
	 */
	private String getfileExtension(String externalId) {
        return externalId.substring(externalId.lastIndexOf('.')+1);
    }

    /**
     * Returns the id's directory under the displacement, using the last "/" and falling back to
     * the last backslash only when there is no slash. An id with neither separator yields the bare
     * displacement. Example: displacement "root/" and id "docs/page.html" give "root/" + separator
     * + "docs", which is "root//docs" on Unix.
     */
    private String getfilePath(String externalId) {
        String filePath = this.displacement;
        int pathIndex = externalId.lastIndexOf("/");
        if(pathIndex == -1){
            pathIndex = externalId.lastIndexOf("\\");
        }
        if (pathIndex != -1) {
    		filePath = filePath + File.separator + externalId.substring(0, pathIndex);
            
        }
        return filePath;
    }

    /**
     * HTML documents, judged by their extension, carry their containing directory as the single
     * info string; other types carry none. The open stream goes into the result and is not closed
     * here. An IOException from the confinement check or from opening the file is logged and
     * rethrown as SourceException.
     */
    @Override
    protected DocumentResult getDocumentResult(String externalId, XMUser user) throws RemoteException,
            InvalidUserException, SourceException {
    	
        Helper.checkNull(LOG, externalId, EXTERNAL_ID_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, externalId, EXTERNAL_ID_PREFIX_MESSAGE, true);
		Helper.invalidUser(LOG, user, this.userHandler);
		
		String fileExtension = getfileExtension(externalId); 

		InputStream documentContentAsInputStream = null;
		try {
			checkWithinDisplacement(externalId);
			documentContentAsInputStream = FileUtils.openInputStream(Utils.getFile(this.displacement + externalId));
			if ("text/html".equalsIgnoreCase(MimeType.getMimeTypeFromFileExtension(fileExtension))) {
				String[] infos = new String[] { getfilePath(externalId) };
				return new DocumentResult(documentContentAsInputStream, MimeType.getMimeTypeFromFileExtension(fileExtension), infos);
			}
			else {
				return new DocumentResult(documentContentAsInputStream, MimeType.getMimeTypeFromFileExtension(fileExtension));
			}
		} catch (IOException e) {
			LOG.error(e);
			throw new SourceException(e);
		}

    }

    
	public String getDisplacement() {
		return this.displacement;
	}

	public void setDisplacement(String displacement) {
		this.displacement = displacement;
	}

	public XMUserHandler getUserHandler() {
		return this.userHandler;
	}

	public void setUserHandler(XMUserHandler userHandler) {
        Helper.checkNull(LOG, userHandler, USER_HANDLER_PREFIX_MESSAGE, true);
		this.userHandler = userHandler;
	}


    /**
     * Returns the external id unchanged, without checking the user or the displacement.
     */
    public String getAltAccessMethod(String externalId, XMUser user) throws RemoteException, InvalidUserException, SourceException {
		return externalId;
	}

}

/*
 * Serves documents and their metadata from a remote web application and keeps a file cache in
 * localCachePath, storing the document body under its external id and the metadata as a properties
 * file under the id plus "_meta". A missing cache file triggers a download through a new
 * KConnectorHTTP, logging in as the remote account mapped from the requesting user, while an
 * existing file is reused without any check. getDocumentResult pairs the cached body with its
 * "mime" property, and the metadata methods turn the cached properties or the connection settings
 * into RDF models. Host, port, protocol, context path and cache path come from setters and must be
 * set before any download.
 */
package org.alnora.simpleimpl.sources.ksource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.vocabulary.RDFS;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.httpclient.ProxyConfiguration;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMRDFModelImpl;
import org.alnora.simpleimpl.sources.XMAbstractSourceWithConverter;
import org.alnora.simpleimpl.utils.SemUtils;

/**
 * This class is a source over the K@ network.
 *
 * Documents and their meta data are downloaded through {@link KConnectorHTTP}
 * and cached in a local directory.
 */
public class SourceK extends XMAbstractSourceWithConverter {

    private static final Log LOG = LogFactory.getLog(SourceK.class);
    private String localCachePath;
    private String connProtocol;
    private String hostName;
    private int portNumber = 0;
    private String contextPath;
    /**
     * Package-visible; getSourceMetadata passes it to Helper.invalidUser when checking the
     * requesting user.
     */
    XMUserHandler userHandler;

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }

    /**
     * Resolves the remote account and password from the fragment of the user's URI. With no
     * mappings every user gets kUser and kPwd. Otherwise a "*" key maps every user to one account,
     * and failing that the fragment is looked up. An unmapped user, or a mapped account with no
     * entry in usersCredentials, raises SourceException. Example: a user URI ending "#alice",
     * mappings {alice=kalice} and credentials {kalice=pw} give {"kalice", "pw"}.
     */
    private String[] getKuserCredentialsFromXuser(XMUser user) throws SourceException {
        // we need to map each xmedia user to a corresponding k@ user.
        String kUser = getKUser(); //default k@ user
        String kPwd = getKPwd(); // and its pwd
        String xmUserId = user.getUri().getFragment();
        if (usersMappings.size() != 0) {
            if (usersMappings.containsKey("*")) {
                // shortcut
                kUser = usersMappings.get("*");
            } else {
                kUser = usersMappings.get(xmUserId);
            }

            if (kUser == null) {
                throw new SourceException("user " + xmUserId + " not  mapped");
            }
            kPwd = usersCredentials.get(kUser);
            if (kPwd == null) {
                throw new SourceException("xmedia user '" + xmUserId + "' mapped to k@ user '" + kUser + "' but no password for the latter was found in source declaration");
            }
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("xuser=" + xmUserId + " mapped to user " + kUser);
        }
        return new String[]{kUser, kPwd};
    }
    /**
     * Remote account keyed by user URI fragment, with "*" standing for every user; an empty map
     * turns mapping off.
     */
    Map<String, String> usersMappings = new HashMap<String, String>();
    /**
     * Password keyed by remote account name, consulted only when usersMappings is non-empty.
     */
    Map<String, String> usersCredentials = new HashMap<String, String>();

    /**
     * Default account, used while usersMappings is empty.
     */
    String kUser = "kagent";
    String kPwd = "CHANGE_ME";

    public SourceK(URI uri) {
        super(uri);
        LOG.debug("instantiated " + hashCode());
    }

    /**
     * Each call builds its own connector, so every download performs a full login. The body is
     * written to localCachePath/externalId, the name getDocumentResult checks.
     */
    private void saveDocumentToFile(String externalId, XMUser user) throws SourceException, KConnectorException {
        KConnectorHTTP connector = createKConnectorHTTP();
        String[] userCreds = getKuserCredentialsFromXuser(user);

        connector.downloadDoc(externalId, new File(localCachePath, externalId), connProtocol, hostName, portNumber, contextPath, userCreds[0], userCreds[1]);
    }

    /**
     * A proxy is passed on only when one is set; KConnectorHTTP itself drops one that is not
     * enabled.
     */
    private KConnectorHTTP createKConnectorHTTP() {
        KConnectorHTTP connector;
        if (proxyConfiguration != null) {
            connector = new KConnectorHTTP(proxyConfiguration);
        } else {
            connector = new KConnectorHTTP();
        }
        return connector;
    }

    /**
     * Writes to localCachePath/externalId_meta, the name both metadata readers test for existence.
     */
    private void saveMetaToFile(String externalId, XMUser user) throws SourceException, KConnectorException {
        KConnectorHTTP connector = createKConnectorHTTP();
        String[] userCreds = getKuserCredentialsFromXuser(user);
        connector.downloadMeta(externalId, new File(localCachePath, externalId + "_meta"), connProtocol, hostName, portNumber, contextPath, userCreds[0], userCreds[1]);
    }

    /**
     * Meta data of a document, read from the cached properties file, as a model.
     * @param externalId the external id of the document
     * @param user the requesting user
     * @return the meta data model
     * @throws org.alnora.kernel.sources.SourceException when the meta data cannot be downloaded
     */
    public XMRDFModel getDocumentSourceMetadata(String externalId, XMUser user) throws SourceException {
        return getDocumentSourceMetadata(externalId, user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
    }

    /**
     * Downloads the properties file only when it is absent, then reads it into a model. A STATUS
     * property that is missing or equal to "KO" raises SourceException, while an I/O failure
     * during reading prints the trace and returns null.
     */
    public XMRDFModel getDocumentSourceMetadata(String externalId, XMUser user, URI rdfSerializationLang) throws SourceException {
        if (externalId == null) {
            throw new SourceException("null external id");
        }
        File afile = new File(localCachePath, externalId + "_meta");
        if (!afile.exists()) {
            try {
                saveMetaToFile(externalId, user);
            } catch (Exception e) {
                e.printStackTrace();
                // Any download failure, including a user-mapping error, is rethrown with its
                // message only, without the cause.
                throw new SourceException(e.getMessage());
            }
        }

        afile = new File(localCachePath, externalId + "_meta");

        Properties prop = new Properties();
        try {
            FileInputStream fileInputStream = new FileInputStream(afile);
            prop.load(fileInputStream);

            fileInputStream.close();
            String status = prop.getProperty("STATUS");

            // Checked after loading, so a cached file that records a failed lookup fails on every
            // call until it is removed.
            if (status == null || "KO".equals(status)) {
                throw new SourceException("could not fin meta for " + externalId);
            }

            String mime = prop.getProperty("mime");
            String md5 = prop.getProperty("md5");
            String size = prop.getProperty("size");
            String name = prop.getProperty("name");

            Model m = RDF2Go.getModelFactory().createModel();
            m.open();
            // The document node is the fixed namespace plus the external id. Each of mime, md5,
            // size and name becomes a statement only when present, so a file holding just mime and
            // size yields three statements, counting the class one.
            org.ontoware.rdf2go.model.node.URI doc = m.createURI("http://docs.example/extdoc#" + externalId);
            m.addStatement(doc, RDFS.Class, InfrastructureOntologySupport.DOCMETA_CLASS);
            if (mime != null) {
                m.addStatement(doc, InfrastructureOntologySupport.DOC_MIME, mime);
            }
            if (md5 != null) {
                m.addStatement(doc, InfrastructureOntologySupport.DOC_MD5, md5);
            }
            if (size != null) {
                m.addStatement(doc, InfrastructureOntologySupport.DOC_SIZE, size);
            }
            if (name != null) {
                m.addStatement(doc, InfrastructureOntologySupport.DOC_NAME, name);
            }
            XMRDFModelImpl xmodel = new XMRDFModelImpl();
            // The requested language is stored as given, but the serialization itself is always
            // RDF/XML.
            xmodel.setSerializationLanguage(rdfSerializationLang);
            xmodel.setModelSerialization(m.serialize(Syntax.RdfXml));

            return xmodel;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public XMRDFModel getSourceMetadata(XMUser user) throws SourceException, InvalidUserException {
        return getSourceMetadata(user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
    }

    /**
     * Describes this source through its connection settings; a port that was never set appears as
     * "0".
     */
    public XMRDFModel getSourceMetadata(XMUser user, URI rdfSerializationLang) throws SourceException, InvalidUserException {
        // some read access to the source. Just description in fact.
        Helper.invalidUser(LOG, user, userHandler);
        Model m = RDF2Go.getModelFactory().createModel();
        m.open();
        org.ontoware.rdf2go.model.node.URI uuri = m.createURI(uri.toString());
        m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCEK_CLASS);
        m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCE_CLASS);
        m.addStatement(uuri, InfrastructureOntologySupport.SOURCEK_CONTEXTPATH, getContextPath());
        m.addStatement(uuri, InfrastructureOntologySupport.SOURCEK_HOSTNAME, getHostName());
        m.addStatement(uuri, InfrastructureOntologySupport.SOURCEK_PORTNUMBER, getPortNumber() + "");
        m.addStatement(uuri, InfrastructureOntologySupport.SOURCEK_PROTOCOL, getConnProtocol());
        return SemUtils.getXMRDFModel(m, rdfSerializationLang);
    }

    /**
     * Gets the local cache path where source documents are saved.
     */
    public String getLocalCachePath() {
        return localCachePath;
    }

    /**
     * Sets the local cache path of source documents.
     *
     * @param localCachePath the local cache path of source documents.
     */
    public void setLocalCachePath(String localCachePath) {
        this.localCachePath = localCachePath;


        // A null path only clears the field; otherwise the folder and any missing parents are
        // created at once so later downloads can write into it.
        if (localCachePath != null) {
            File cacheFolder = new File(localCachePath);

            // If the cache folder (and its parents) does not exist, create it.
            if (!cacheFolder.exists()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Creating directory=" + cacheFolder.getAbsolutePath());
                }

                cacheFolder.mkdirs();
            }
        }
    }

    public String getConnProtocol() {
        return connProtocol;
    }

    public void setConnProtocol(String connProtocol) {
        this.connProtocol = connProtocol;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }
    private ProxyConfiguration proxyConfiguration;

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    @Override
    protected DocumentResult getDocumentResult(String externalId, XMUser user) throws RemoteException, InvalidUserException, SourceException {
        File file = new File(localCachePath, externalId);
        if (!file.exists()) {
            try {
                saveDocumentToFile(externalId, user);
            } catch (Exception e) {
                LOG.error(e);
                throw new SourceException(e);
            }
        }

        File metafile = new File(localCachePath, externalId + "_meta");
        if (!metafile.exists()) {
            try {
                saveMetaToFile(externalId, user);
            } catch (Exception e) {
                LOG.error(e);
                throw new SourceException(e);
            }
        }

        Properties prop = new Properties();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(metafile);
            prop.load(fileInputStream);
        } catch (FileNotFoundException e) {
            LOG.error(e);
            throw new SourceException(e);
        } catch (IOException e) {
            LOG.error(e);
            throw new SourceException(e);
        } finally {
            // The properties stream is closed in finally, and a failure while closing is also
            // turned into SourceException.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOG.error(e);
                    throw new SourceException(e);
                }
            }
        }

        try {
            // The stream on the cached body is handed to DocumentResult still open.
            return new DocumentResult(new FileInputStream(file), prop.getProperty("mime"));
        } catch (FileNotFoundException e) {
            LOG.error(e);
            throw new SourceException(e);
        }
    }

    public String getKPwd() {
        return kPwd;
    }

    public void setKPwd(String pwd) {
        this.kPwd = pwd;
    }

    public String getKUser() {
        return kUser;
    }

    public void setKUser(String user) {
        this.kUser = user;
    }

    public Map<String, String> getUsersMappings() {
        return usersMappings;
    }

    public void setUsersMappings(Map<String, String> usersMappings) {
        this.usersMappings = usersMappings;
    }

    public Map<String, String> getUsersCredentials() {
        return usersCredentials;
    }

    public void setUsersCredentials(Map<String, String> usersCredentials) {
        this.usersCredentials = usersCredentials;
    }

    public String getAltAccessMethod(String externalId, XMUser user) throws RemoteException, InvalidUserException, SourceException {
        // No alternative address is built; the external id is returned unchanged.
        return externalId;
    }
}

package org.alnora.kernel.ontologies.reader.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.XMOntologyMetadataUnmarshallingException;
import org.alnora.kernel.ontologies.reader.XMOntologyFileParser;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyReader;
import org.alnora.kernel.ontologies.reader.XMOntologyUnsupportedFormatException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.InvalidParameterException;
import org.alnora.oms.persistence.MissingParameterException;
import org.alnora.oms.persistence.OntologyCreationException;
import org.alnora.oms.persistence.OntologyDeletionException;
import org.alnora.simpleimpl.Helper;
import org.alnora.uris.XMURIFactory;

/**
 * This class reads ontologies specified by a JAR or ZIP file object. Each entry of
 * the archive is forwarded to a file parser, except directories and entries under
 * META-INF. Other files are passed on to the next reader in the chain.
 */
public class OntologyJarReader
    extends XMOntologyReaderChain
    implements XMOntologyReader {

    /**
     * Logger interface.
     */
    private final static Log LOG = LogFactory.getLog(OntologyJarReader.class);
    /**
     * A parser to read the files contained in the JAR.
     */
    private XMOntologyFileParser fileParser;

    /**
     * Connection to OMS.
     */
    private IKbConnection connection;
    /**
     * Session factory to open sessions to OMS.
     */
    private ISessionFactory sessionFactory;
    /**
     * A factory for URIs to use as target repository names.
     */
    private XMURIFactory uriFactory;

    /**
     * Sets the connection object to use in a call to read.
     *
     * @param connection the connection to OMS.
     */
    public void setConnection(IKbConnection connection) {
        this.connection = connection;
    }

    /**
     * Sets the session factory to use in a call to read.
     *
     * @param sessionFactory the factory to open sessions to OMS.
     */
    public void setSessionFactory(ISessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Sets the URIs for imports (target repositories).
     *
     * @param uriFactory a factory of URIs.
     */
    public void setUriFactory(XMURIFactory uriFactory) {
        this.uriFactory = uriFactory;
    }

    /**
     * The apply method to return false if the file is not a JAR file
     *
     * @param fileName the file to check.
     * @return true if the file is a jar or a zip file.
     */
    private boolean apply(String fileName) {
        // A case-sensitive suffix test on the whole path: "x.JAR" is not treated as an archive.
        return (fileName.endsWith(".jar") || fileName.endsWith(".zip"));
    }

    private IOntology createRepository() throws MissingParameterException,
                                                InvalidParameterException,
                                                OntologyCreationException, URISyntaxException {
        return connection.createOntology(new Hashtable<String, Object>() {
            {
                put("ontology.type",
                    new URI(
                        "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore"));
                put("ontology.uri",
                    new URI(uriFactory.getUri()));
            }
        });
    }

    /**
     * Reads an ontology jar. The ontology is first stored into an ontology repository.
     * @param ontologyFile the file (JAR) to be read.
     * @param ontologyIndex the index to hold the ontologies read. The index is an hashtable keyed by their metadata.
     * @return the list of failures.
     */
    public List<XMOntologyReadException> read(File ontologyFile,Hashtable<XMOntologyMetadata,IOntology> ontologyIndex) {

        Helper.checkNull(LOG, new Object[] {
            ontologyFile,
            ontologyIndex
        }, new String[] {
            "ontologyFile",
            "ontologyIndex"
        }, true);

        // These checks run before the extension test, so all four dependencies must be set even
        // for files that are only passed on.
        Helper.checkNull(LOG, new Object[] {
            this.fileParser,
            this.connection,
            this.sessionFactory,
            this.uriFactory
        }, new String[] {
            "fileParser",
            "connection",
            "sessionFactory",
            "uriFactory"
        }, false);

        List<XMOntologyReadException> failures = new ArrayList<XMOntologyReadException>();
        // Files without the .jar or .zip extension are handed to the next reader untouched.
        if (!apply(ontologyFile.toString())) {
            failures = invokeNext(ontologyFile, ontologyIndex);
        } else {

            ISession session = null;
            IOntology targetRepository = null;
            JarFile jarFile = null;
            try {
                LOG.info("Reading ontologies from JAR '"+ontologyFile+"'...");

                // The archive is opened before the repository is created, so an unreadable archive
                // leaves no repository behind.
                jarFile = new JarFile(ontologyFile);
                targetRepository = createRepository();
                // Every entry of the archive is loaded into this one repository, which yields a
                // single index entry per archive.
                parseOntologies(jarFile, targetRepository);
                XMOntologyMetadata metadata = null;
                try {
                    // Metadata from the manifest is preferred. A session is opened only when the
                    // manifest lacks it.
                    metadata = XMOntologyMetadata.unmarshalLoading(jarFile.getManifest(),
                                                                   ontologyFile.toURL());
                } catch (XMOntologyMetadataUnmarshallingException e) {
                    // no metadata in the manifest: read it from the repository instead
                    session = this.sessionFactory.openSession(this.connection, targetRepository);
                    metadata = XMOntologyMetadata.unmarshalLoading(session,
                                                                   ontologyFile.toURL());
                }
                addToIndex(metadata, targetRepository, ontologyIndex);

                LOG.debug("Reading ontologies from JAR: done.");
            } catch (Exception e) {
                LOG.error(e, e);
                // Rolls back a partly loaded archive: the repository is closed and deleted, and
                // deletion errors are ignored.
                if (targetRepository != null && this.connection != null) {
                    if (session != null)
                        session.close();
                    this.connection.closeOntology(targetRepository);
                    try {
                        this.connection.deleteOntology(targetRepository.getUri());
                    } catch (OntologyDeletionException e1) {
                        //Nothing to do here...
                    }
                }
                // Errors are returned in the list with the archive file, not thrown.
                failures.add(new XMOntologyReadException(e, ontologyFile));
            } finally {
                // The archive is closed on both paths. Errors on closing are ignored.
                try {
                    if (jarFile != null)
                        jarFile.close();
                } catch (IOException e) { //do nothing here --- JAR file closure...
                }
                if (session != null)
                    session.close();
            }
        }
        return failures;
    }

    /**
     * Parses ontologies contained in a jar file.
     * @param jarFile the jar file containing ontologies.
     * @param ontology the ontology to load ontologies into.
     * @throws IOException if the jar file cannot be read.
     * @throws XMOntologyReadException if one or more failures occur during the read...
     */
    private void parseOntologies(JarFile jarFile, IOntology ontology) throws IOException, XMOntologyReadException {
        // Any XMOntologyReadException other than an unsupported format stops the loop. It
        // propagates to read, which deletes the whole repository.
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry jarEntry = jarEntries.nextElement();
            // Skips directories and every name starting with "META-INF", including the manifest.
            if (jarEntry.isDirectory() || jarEntry.getName().startsWith("META-INF"))
                continue;
            InputStream entryStream = null;
            InputStreamReader entryReader = null;
            try {
                entryStream = jarFile.getInputStream(jarEntry);
                // InputStreamReader without a charset decodes entries with the platform default
                // encoding.
                entryReader = new InputStreamReader(entryStream);
                try {
                    this.fileParser.parseFile(jarEntry.getName(), entryReader, ontology);
                } catch (XMOntologyUnsupportedFormatException e) {
                    //Entries in unsupported formats are only logged and skipped
                    LOG.error(e);
                }
            } finally {
                // Closing the reader also closes the stream. The separate stream close covers the
                // case where the reader was never created.
                if (entryReader != null)
                    entryReader.close();
                if (entryStream != null)
                    entryStream.close();
            }
        }
    }

    /**
     * Sets the parser responsible for file parsing.
     *
     * @param fileParser a parser of files.
     */
    public void setFileParser(XMOntologyFileParser fileParser) {
        this.fileParser = fileParser;
    }
}

package org.alnora.kernel.ontologies.reader.impl;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.reader.XMOntologyFileParser;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyReader;
import org.alnora.kernel.ontologies.reader.XMOntologyUnsupportedFormatException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.OntologyImportException;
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
 * This class reads a ontology specified by a file object. The file can be in any
 * language that is recognised by the configured format guesser.
 */
public class OntologyFileReader
    extends
    XMOntologyReaderChain
    implements
    XMOntologyFileParser,
    XMOntologyReader {

    /**
     * Logger interface.
     */
    private final static Log LOG = LogFactory.getLog(OntologyFileReader.class);
    /**
     * A guesser to guess the serialisation language of an ontology file.
     */
    private XMOntologyFileFormatGuesser formatGuesser;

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
     * One new native-store repository per file read, named by the next URI from uriFactory.
     */
    private IOntology createRepository() throws MissingParameterException,
                                                InvalidParameterException,
                                                OntologyCreationException,
                                                URISyntaxException {
        // The anonymous Hashtable's instance initializer may throw the checked URISyntaxException.
        // The Java language propagates it to this method's caller.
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
     * Accepts any file and never calls invokeNext, so readers placed after this one in the chain
     * are never reached through it.
     */
    public List<XMOntologyReadException> read(File ontologyFile, Hashtable<XMOntologyMetadata,IOntology> ontologyIndex) {

        Helper.checkNull(null, new Object[] {
            ontologyFile,
            ontologyIndex
        }, new String[] {
            "ontologyFile",
            "ontologyIndex"
        }, true);

        // These are set through setters rather than the constructor, so they are checked on every
        // call.
        Helper.checkNull(null, new Object[] {
            connection,
            sessionFactory,
            uriFactory
        }, new String[] {
            "connection",
            "sessionFactory",
            "uriFactory"
        }, false);

        List<XMOntologyReadException> failures = new ArrayList<XMOntologyReadException>();
        IOntology targetRepository = null;
        ISession session = null;
        FileReader fileReader = null;
        try {
            LOG.info("Reading ontologies from file '" + ontologyFile + "'...");
            
            // Order matters. The repository must exist before parsing fills it, and the session is
            // opened only afterwards so metadata is read from the loaded content.
            targetRepository = createRepository();
            fileReader = new FileReader(ontologyFile);
            parseFile(ontologyFile.getPath(), fileReader, targetRepository);
            session = this.sessionFactory.openSession(this.connection, targetRepository);
            // The repository enters the index only after parsing and metadata reading both
            // succeed.
            addToIndex(XMOntologyMetadata.unmarshalLoading(session,
                                                           ontologyFile.toURL()),
                       targetRepository,
                       ontologyIndex);

            LOG.info("Reading ontologies from file: done.");

        } catch (Exception e) {
            LOG.error(e, e);
            if (targetRepository != null && this.connection != null) {
                if (session != null && session.isOpen())
                    session.close();
                this.connection.closeOntology(targetRepository);
                try {
                    this.connection.deleteOntology(targetRepository.getUri());
                } catch (OntologyDeletionException e1) {
                    // Nothing to do here...
                }
            }
            failures.add(new XMOntologyReadException(e, ontologyFile));
        } finally {
            // The isOpen guard skips a session the catch block already closed.
            if (session != null && session.isOpen())
                session.close();

            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    // We don't care...
                }
            }
        }
        return failures;
    }


    /**
     * Guesses the language that the file is in.
     * @param fileName the name of the file to guess the format of.
     * @return the file format. An empty string signals that the format of the file is unknown.
     */
    private String getLanguage(String fileName) {
        // A format guesser must be set through setFormatGuesser before any parse.
        Helper.checkNull(this.formatGuesser, false);
        return this.formatGuesser.guessFormat(fileName);
    }


    public void parseFile(String fileName, Reader fileReader, IOntology targetRepository) throws XMOntologyUnsupportedFormatException, XMOntologyReadException {

        Helper.checkNull(null, new Object[] {
            fileName,
            fileReader,
            targetRepository
        }, new String[] {
            "fileName",
            "fileReader",
            "targetRepository"
        }, true);

        String language = getLanguage(fileName);


        // An unknown format is rejected before anything is imported into the repository.
        if (language.length() == 0)
            throw new XMOntologyUnsupportedFormatException();

        try {
            targetRepository.importOntology(language, "", fileReader);
        } catch (OntologyImportException e) {
            // Keeps the file name in the message and the import error as the cause.
            throw new XMOntologyReadException("Cannot import ontology from file: " + fileName, e);
        }
    }

    /**
     * Sets the guesser to guess the serialisation language of the ontology file.
     *
     * @param formatGuesser the guesser.
     */
    public void setFormatGuesser(XMOntologyFileFormatGuesser formatGuesser) {
        this.formatGuesser = formatGuesser;
    }
}

/*
 * Manages named RDF repositories on disk. Create, load and loadOrCreate check the parameters, find
 * or write the repository folder and its properties file, and then open the repository; delete
 * removes the folder of a repository that is not open. An open repository is cached by URI with a
 * user count: open reuses a cached entry, release drops and shuts it down when the count reaches
 * zero, and close shuts every open one down. The methods that touch the cache synchronize on this
 * object, and open, exists and the count changes rely on that lock.
 */
package org.alnora.oms.sesame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.InvalidParameterException;
import org.alnora.oms.persistence.MissingParameterException;
import org.alnora.oms.persistence.OntologyCreationException;
import org.alnora.oms.persistence.OntologyDeletionException;
import org.alnora.oms.persistence.OntologyLoadException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.inferencer.fc.ForwardChainingRDFSInferencer;
import org.openrdf.sail.memory.MemoryStore;
import org.openrdf.sail.nativerdf.NativeStore;

/**
 * Keeps each repository in a folder of the data directory: "data" holds its statements,
 * "meta" (a native store) the URIs naming them and their provenance, and a properties file its
 * URI and type. A repository is opened once and shared by every ontology and session using it;
 * it is shut down when the last of them is closed.
 */
public class SesameKbConnection implements IKbConnection {
    private static final Log LOG = LogFactory.getLog(SesameKbConnection.class);

    /**
     * The only two type values getType accepts; the type is written to the properties file, and
     * open reads it back from there.
     */
    public static final String NATIVE_STORE = "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore";
    public static final String RDFS_MEMORY_STORE = "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent";

    private static final String URI_PARAMETER = "ontology.uri";
    private static final String TYPE_PARAMETER = "ontology.type";
    private static final String PROPERTIES_FILE = "repository.properties";

    private File dataDirectory;
    /**
     * Open repositories keyed by the URI string from getUri, read and changed only under this
     * object's lock.
     */
    private final Map<String, Store> stores = new HashMap<String, Store>();

    /**
     * An open repository and the number of ontologies and sessions using it.
     */
    static class Store {
        final String uri;
        final Repository data;
        final Repository meta;
        /**
         * Raised by open and acquire and lowered by release; the store is shut down when the count
         * drops to zero.
         */
        int users;

        Store(String uri, Repository data, Repository meta) {
            this.uri = uri;
            this.data = data;
            this.meta = meta;
        }
    }

    /**
     * The folder holding one folder per repository.
     */
    public void setDataDirectory(String dataDirectory) {
        // getFolder resolves every repository folder against this directory.
        this.dataDirectory = new File(dataDirectory);
    }

    public synchronized IOntology createOntology(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException, OntologyCreationException {
        String uri = getUri(parameters);
        String type = getType(parameters);
        // Refuses a repository that already exists, whether it is open or only present on disk.
        if (exists(uri)) {
            throw new OntologyCreationException("Repository " + uri + " already exists");
        }
        try {
            File folder = getFolder(uri);
            FileUtils.forceMkdir(folder);
            Properties properties = new Properties();
            properties.setProperty(URI_PARAMETER, uri);
            properties.setProperty(TYPE_PARAMETER, type);
            // exists looks for this file and open reads the type from it, so it has to be written
            // before open is called.
            OutputStream out = new FileOutputStream(new File(folder, PROPERTIES_FILE));
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
            LOG.info("Created repository " + uri + " (" + type + ")");
            return open(uri);
        } catch (Exception e) {
            throw new OntologyCreationException("Cannot create repository " + uri, e);
        }
    }

    public synchronized IOntology loadOntology(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException, OntologyLoadException {
        String uri = getUri(parameters);
        // The type parameter is not read here, because open takes the type from the properties
        // file.
        if (!exists(uri)) {
            throw new OntologyLoadException("No repository " + uri);
        }
        try {
            return open(uri);
        } catch (Exception e) {
            throw new OntologyLoadException("Cannot load repository " + uri, e);
        }
    }

    public synchronized IOntology loadOrCreateOntology(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException, OntologyCreationException {
        String uri = getUri(parameters);
        // Delegates to createOntology when the repository is missing, so the type parameter is
        // needed only then; the nested synchronized call reenters the same lock.
        if (!exists(uri)) {
            return createOntology(parameters);
        }
        try {
            return open(uri);
        } catch (Exception e) {
            throw new OntologyCreationException("Cannot load repository " + uri, e);
        }
    }

    /**
     * Not synchronized itself; the ontology must be a SesameOntology made here, or the cast throws
     * ClassCastException.
     */
    public void closeOntology(IOntology ontology) {
        ((SesameOntology) ontology).close();
    }

    /**
     * The URI is used as given, so it has to match the string getUri produced at creation for both
     * the in-use check and the folder name.
     */
    public synchronized void deleteOntology(String uri) throws OntologyDeletionException {
        if (stores.containsKey(uri)) {
            throw new OntologyDeletionException("Repository " + uri + " is still in use");
        }
        if (!exists(uri)) {
            throw new OntologyDeletionException("No repository " + uri);
        }
        try {
            FileUtils.deleteDirectory(getFolder(uri));
            LOG.info("Deleted repository " + uri);
        } catch (IOException e) {
            throw new OntologyDeletionException("Cannot delete repository " + uri, e);
        }
    }

    /**
     * Shuts down every repository still open (for the end of the application).
     */
    public synchronized void close() {
        // Shuts each store down whatever its user count; the map is then cleared, so later loads
        // reopen the repositories from disk.
        for (Store store : stores.values()) {
            shutDown(store);
        }
        stores.clear();
    }

    synchronized void acquire(Store store) {
        store.users++;
    }

    synchronized void release(Store store) {
        // At zero the store leaves the map before it is shut down, so the next open builds a fresh
        // store from disk.
        if (--store.users == 0) {
            stores.remove(store.uri);
            shutDown(store);
        }
    }

    /**
     * Failures are logged and not thrown, so release and close return normally.
     */
    private void shutDown(Store store) {
        try {
            store.data.shutDown();
            store.meta.shutDown();
        } catch (RepositoryException e) {
            LOG.error("Cannot shut down repository " + store.uri, e);
        }
    }

    private SesameOntology open(String uri) throws IOException, RepositoryException {
        // Reuses a cached store; otherwise it builds one from the type stored in the properties
        // file, and a missing file throws FileNotFoundException.
        Store store = stores.get(uri);
        if (store == null) {
            File folder = getFolder(uri);
            Properties properties = new Properties();
            InputStream in = new FileInputStream(new File(folder, PROPERTIES_FILE));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            File dataFolder = new File(folder, "data");
            Repository data;
            // Any stored type other than the RDFS memory store, NATIVE_STORE included, gives a
            // native store; the memory store persists to the data folder and adds RDFS
            // forward-chaining inference.
            if (RDFS_MEMORY_STORE.equals(properties.getProperty(TYPE_PARAMETER))) {
                MemoryStore memoryStore = new MemoryStore(dataFolder);
                memoryStore.setPersist(true);
                data = new SailRepository(new ForwardChainingRDFSInferencer(memoryStore));
            } else {
                data = new SailRepository(new NativeStore(dataFolder));
            }
            Repository meta = new SailRepository(new NativeStore(new File(folder, "meta")));
            // Data is initialized before meta, and a failure of meta shuts data down again, so no
            // half-open store is left.
            data.initialize();
            try {
                meta.initialize();
            } catch (RepositoryException e) {
                data.shutDown();
                throw e;
            }
            // The store is cached only once both repositories are up.
            store = new Store(uri, data, meta);
            stores.put(uri, store);
        }
        // Every call adds one user, whether the store is new or cached, and release takes it away
        // again.
        store.users++;
        return new SesameOntology(this, store);
    }

    private boolean exists(String uri) {
        // A repository exists when it is open or when its folder holds a properties file.
        return stores.containsKey(uri) || new File(getFolder(uri), PROPERTIES_FILE).exists();
    }

    private File getFolder(String uri) {
        try {
            return new File(dataDirectory, URLEncoder.encode(uri, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * "ontology.uri" may be given as a URI or as its string form.
     */
    private static String getUri(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException {
        Object uri = parameters.get(URI_PARAMETER);
        if (uri == null) {
            throw new MissingParameterException("Missing parameter " + URI_PARAMETER);
        }
        try {
            // The round trip through java.net.URI only validates the string: for example "a b"
            // fails on the space and gives InvalidParameterException.
            return new URI(uri.toString()).toString();
        } catch (URISyntaxException e) {
            throw new InvalidParameterException("Invalid " + URI_PARAMETER + ": " + uri);
        }
    }

    private static String getType(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException {
        Object type = parameters.get(TYPE_PARAMETER);
        if (type == null) {
            throw new MissingParameterException("Missing parameter " + TYPE_PARAMETER);
        }
        // The string form must equal one of the two constants exactly; anything else, a value
        // differing only in case included, is rejected.
        if (!NATIVE_STORE.equals(type.toString()) && !RDFS_MEMORY_STORE.equals(type.toString())) {
            throw new InvalidParameterException("Unknown repository type: " + type);
        }
        return type.toString();
    }
}

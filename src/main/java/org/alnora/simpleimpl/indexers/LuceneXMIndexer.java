package org.alnora.simpleimpl.indexers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StaleReaderException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.XMDocumentConverter;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.indexers.IndexerException;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.indexers.sparqlresults.Binding;
import org.alnora.simpleimpl.indexers.sparqlresults.Result;
import org.alnora.simpleimpl.indexers.sparqlresults.SparqlQueryResults;

/**
 * The implementation of the XMIndexer to index the text documents. Note: ODT
 * format is natively supported.
 */
public class LuceneXMIndexer extends XMIndexerEventListener {
    /**
     * Separator between prefix and suffix in the name of directory containing
     * indexes.
     */
    public static final String PREFIX_SUFFIX_DIRECTORY_URI_SEPARATOR = "_";

    /**
     * Name of the field which holds the text content in the Lucene Index.
     */
    public static final String CONTENT_FIELD_NAME = "content";

    /**
     * Name of the field which is used to store the URI in the Lucene Index.
     */
    public static final String URI_FIELD_NAME = "URI";

    /**
     * The logger used to log information on the class.
     */
    private static final Log log = LogFactory.getLog(LuceneXMIndexer.class);

    /**
     * The indexesDirectory where Lucene indexes are created.
     */
    private File indexesDirectory;

    /**
     * The prefix added to the index directory when new index is created.
     */
    private String prefixIndexDirectory;

    /**
     * The Lucene Analyzer to use when indexing text.
     */
    private Analyzer analyzer;

    /**
     * The Document Converter to convert ODF to TEXT format.
     */
    private XMDocumentConverter documentConverter;

    /**
     * The Source Handler which provides the content of the resources to index.
     */
    private XMSourceHandler sourceHandler;

    /**
     * The URI of this indexer.
     */
    private URI uri;

    /**
     * The format of sources indexed. Default is Open Document Format
     */
    protected XMSharedFormat sharedFormat = XMSharedFormat.ODF;

    /**
     * Create a new implementation of XMIndexer with the given URI.
     * 
     * @param uri
     *            the URI of the indexer to create
     */
    public LuceneXMIndexer(URI uri) {
	this.uri = uri;
    }

    /**
     * Get the uri of this indexer.
     * 
     * @param user
     *            the user who wants to access the indexer
     */
    public URI getUri(XMUser user) {
	return uri;
    }

    /**
     * Add or update an existing resource into the specified indexer.
     * 
     * @param indexerDirectory
     *            the URI of the indexer directory
     * @param resourceToIndex
     *            the URI of the resource to index
     * @param metadata
     *            the metadata to add
     * @param user
     *            the user who wants to add a document to index
     */
    public synchronized void addOrUpdateResourceToIndex(URI indexerDirectory, URI resourceToIndex,
	    String metadata, XMUser user) throws InvalidUserException, IndexerException {
	log.info("Begin add or update resource toIndex: Indexer Directory=" + indexerDirectory
	        + " resource to index=" + resourceToIndex + " user=" + user);

	// Check some parameters
	Helper.checkNull(log, new Object[] { indexerDirectory, resourceToIndex, user }, new String[] {
	        "Indexer URI", "Resource to index URI", "User" }, true);

	// Check the user
	Helper.invalidUser(log, user, this.userHandler);

	// With the HTML shared format nothing is indexed at all. The call returns normally after the
	// user check, without touching the index.
	if (XMSharedFormat.HTML.equals(sharedFormat)) {
	    return;
	}

	IndexWriter indexWriter = null;
	StringReader reader = null;
	InputStream resource = null;
	try {

	    // Get the resource content, before the old entry is removed: a resource that cannot be
	    // fetched or converted keeps its old entry.
	    resource = sourceHandler.getXMediaDocumentContentAsInputStream(resourceToIndex, user);
	    // The source content is assumed to be ODT whatever the resource is. Only ODT to TEXT
	    // conversion is requested.
	    byte[] resourceTXT;

	    // Convert the document to TEXT format

	    resourceTXT = this.documentConverter.convertDocumentToBytes(resource,
		    MimeType.ODT.getMimeType(), MimeType.TEXT.getMimeType(), user);

	    // Remove the old resource (if exists).
	    File indexerDirectoryFile = getDirectory(indexerDirectory);
	    // The old entry is deleted through an IndexReader, and that reader is closed before the
	    // IndexWriter below is opened. Both take the index write lock, so opening the writer first
	    // would make the delete fail with LockObtainFailedException. The returned count only
	    // decides whether the log says "updated" or "added".
	    int removedDocuments = removeResource(resourceToIndex, indexerDirectoryFile);

	    // the whole text of the resource is indexed, not only its first 10,000 words
	    indexWriter = new IndexWriter(indexerDirectoryFile, this.analyzer, IndexWriter.MaxFieldLength.UNLIMITED);

	    // Create the Document to also store the metadata
	    Document document = new Document();

	    // Add text content to index
	    reader = new StringReader(new String(resourceTXT, "UTF-8"));
	    // A Field built from a Reader is tokenized and indexed but not stored. A search hit can
	    // therefore give back only the stored URI field, never the text.
	    Fieldable content = new Field(CONTENT_FIELD_NAME, reader);

	    String resourceUri = resourceToIndex.toString();
	    // The URI is stored and left untokenized so that the exact Term match in removeResource
	    // finds it. Tokenizing it would break updates and deletes, because old entries would no
	    // longer be removed.
	    Fieldable uri = new Field(URI_FIELD_NAME, resourceUri, Field.Store.YES,
		    Field.Index.UN_TOKENIZED);

	    document.add(content);
	    document.add(uri);

	    // Index the document
	    indexWriter.addDocument(document);
	    if (removedDocuments > 0) {
		log.info("resource=" + resourceToIndex + " is updated to index");
	    } else {
		log.info("resource=" + resourceToIndex + " is added to index");
	    }

	    // Segments are merged after every single add. This keeps the index compact, but each call
	    // costs time that grows with the size of the index.
	    indexWriter.optimize();
	    log.info("index optimized");

	} catch (LockObtainFailedException e) {
	    final String message = "Failed to obtain the lock.";
	    LuceneXMIndexer.log.error(message);
	    throw new IndexerException(message, e);
	} catch (IOException e) {
	    final String message = "I/O error when creating the Indexer.";
	    LuceneXMIndexer.log.error(message);
	    throw new IndexerException(message, e);
	} catch (SourceException e) {
	    log.error(e);
	    throw new IndexerException(e);

	} catch (ConversionException e) {
	    final String message = "An error occurs when convert the resource "
	            + "into TEXT format during the creation the Indexer.";
	    LuceneXMIndexer.log.error(message);
	    throw new IndexerException(message, e);
	} finally {
	    // The writer is closed first, which commits the added document. An IOException from any
	    // close is rethrown as IndexerException, and if one close throws, the later streams are
	    // not closed.
	    try {
		if (indexWriter != null) {
		    indexWriter.close();
		}

		if (reader != null) {
		    reader.close();
		}

		if (resource != null) {
		    resource.close();
		}

	    } catch (IOException e) {
		log.error(e);
		throw new IndexerException(e);
	    }
	}

	log.info("add or update resource to index is over");

    }

    /**
     * Return the Directory URI converted in File and check that the file is
     * exist. If the directory does not exist, an IllegalArgumentException is
     * thrown.
     * 
     * @param directory
     *            the indexer directory URI
     * @return the Directory URI converted in File
     * @throws IndexerException
     * @throws IOException
     */
    private File getDirectory(URI directory) throws IndexerException, IOException {
	// new File(URI) accepts only an absolute, hierarchical "file:" URI. Any other URI throws
	// IllegalArgumentException here.
	File indexerDirectoryFile = new File(directory);
	// A missing path and a plain file are both rejected, with IllegalArgumentException rather than
	// IndexerException.
	if (indexerDirectoryFile.exists() && indexerDirectoryFile.isDirectory()) {
	    return indexerDirectoryFile;
	} else {
	    throw new IllegalArgumentException("Directory URI doesn't exist: "
		    + indexerDirectoryFile.getAbsolutePath());
	}
    }

    /**
     * Remove the resource indexed in a index directory.
     * 
     * @param resourceToRemove
     *            the resource to remove
     * @param indexerDirectoryFile
     *            the index in which the resource is removed
     * @return the number of resources removed
     * @throws CorruptIndexException
     * @throws IOException
     * @throws StaleReaderException
     * @throws LockObtainFailedException
     */
    private int removeResource(URI resourceToRemove, File indexerDirectoryFile)
	    throws CorruptIndexException, IOException, StaleReaderException, LockObtainFailedException {
	IndexReader indexReader = null;

	try {
	    indexReader = IndexReader.open(indexerDirectoryFile);

	    // Delete the document
	    int documents = indexReader.deleteDocuments(new Term(URI_FIELD_NAME, resourceToRemove
		    .toString()));

	    if (documents > 0) {
		LuceneXMIndexer.log.info("resource=" + resourceToRemove + " deleted");

	    }

	    return documents;
	} finally {
	    if (indexReader != null) {
		indexReader.close();
	    }
	}
    }

    /**
     * Delete a resource from an existing indexer.
     * 
     * @param index
     *            the indexer in which to delete the resource
     * @param resource
     *            the resource to delete
     * @param user
     *            the user who wants to delete a specified resource
     */
    public void deleteResourceFromIndex(URI index, URI resource, XMUser user)
	    throws InvalidUserException, IndexerException {
	// Check some parameters
	Helper.checkNull(log, new Object[] { index, resource }, new String[] { "Index",
	        "Resource to index" }, true);

	// Check the user
	Helper.invalidUser(log, user, this.userHandler);

	// Try to remove the resource
	try {

	    log.info("Delete resource starts: uri=" + resource + ", index=" + index);
	    // The number of removed documents is ignored. Deleting a resource that is not indexed is
	    // not an error.
	    removeResource(resource, getDirectory(index));
	    log.info("Delete resource is over: uri=" + resource + ", index=" + index);

	} catch (CorruptIndexException e) {
	    log.error(e.getMessage(), e);
	    throw new IndexerException(e);
	} catch (StaleReaderException e) {
	    log.error(e.getMessage(), e);
	    throw new IndexerException(e);
	} catch (LockObtainFailedException e) {
	    log.error(e.getMessage(), e);
	    throw new IndexerException(e);
	} catch (IOException e) {
	    log.error(e.getMessage(), e);
	    throw new IndexerException(e);
	}
    }

    /**
     * This handler doesn't support any query language, so return null.
     * 
     * @param user
     *            the user who wants to get the query language
     * @return null, since no query language is supported
     */
    public URI getQueryLanguage(XMUser user) {
	// Callers must handle a null query language.
	return null;
    }

    /**
     * Create an empty index with Lucene and return the URI of the directory
     * where is located the index.
     * 
     * @param user
     *            the user who wants to create a new index
     */
    public URI createNewIndex(XMUser user) throws InvalidUserException, IndexerException {
	// Some checks
	Helper.checkNull(log, new Object[] { user }, new String[] { "User" }, true);

	// Check the user
	Helper.invalidUser(log, user, this.userHandler);

	log.info("Create new index starts");

	final File[] files = indexesDirectory.listFiles();

	boolean isPresent = true;
	int i = 0;
	String newIndex = null;

	// Candidate names are prefix + "_" + i. For example, with prefix "idx" the first candidate is
	// "idx_0". If a directory with that name exists (compared case-insensitively), its URI is
	// returned at once and nothing is created. Otherwise the loop ends after one pass with
	// isPresent false, and "idx_0" is created below.
	while (isPresent) {
	    isPresent = false;
	    newIndex = this.prefixIndexDirectory + LuceneXMIndexer.PREFIX_SUFFIX_DIRECTORY_URI_SEPARATOR
		    + i;
	    for (int j = 0; j < files.length && !isPresent; j++) {
		if (files[j].isDirectory() && files[j].getName().equalsIgnoreCase(newIndex)) {
		    isPresent = true;
		    return new File(indexesDirectory + File.separator + newIndex).toURI();
		}
	    }
	    i++;
	}

	String newIndexPath = indexesDirectory + File.separator + newIndex;

	// Create the index
	IndexWriter indexWriter = null;
	try {
	    // Passing true creates a new, empty index and overwrites any index already at that path.
	    indexWriter = new IndexWriter(newIndexPath, analyzer, true);
	} catch (LockObtainFailedException e) {
	    final String message = "Failed to obtain the lock.";
	    LuceneXMIndexer.log.error(message);
	    throw new IndexerException(message, e);
	} catch (IOException e) {
	    final String message = "I/O error when creating the Indexer.";
	    LuceneXMIndexer.log.error(message);
	    throw new IndexerException(message, e);
	} finally {
	    if (indexWriter != null) {
		try {
		    indexWriter.close();
		} catch (CorruptIndexException e) {
		    final String message = "Index Writer is corrupted in close method.";
		    LuceneXMIndexer.log.error(message);
		    throw new IndexerException(message, e);
		} catch (IOException e) {
		    final String message = "I/O error when closing the Index Writer.";
		    LuceneXMIndexer.log.error(message);
		    throw new IndexerException(message, e);
		}
	    }
	}

	URI newIndexUri = new File(newIndexPath).toURI();
	log.info("Create new index over");
	return newIndexUri;
    }

    /**
     * Remove an entirely indexer from the repository.
     * 
     * @param index
     *            the indexer to remove
     * @param user
     *            The user who wants to remove the specified indexer
     */
    public void removeIndex(URI index, XMUser user) throws InvalidUserException, IndexerException {
	// Some checks
	Helper
	        .checkNull(log, new Object[] { index, user }, new String[] { "Index", "User" }, true);

	// Check the user
	Helper.invalidUser(log, user, this.userHandler);

	log.info("Remove new index starts: uri=" + index);
	try {
	    // Get the index directory
	    File indexerDirectory = getDirectory(index);
	    // This guard ensures that the recursive delete below only removes a directory Lucene can
	    // open as an index. Without it, any existing directory could be wiped.
	    if (!(checkIndexDirectory(indexerDirectory))) {
		throw new IllegalArgumentException("The index URI: " + index
		        + " is not a URI of a indexer directory.");
	    }
	    FileUtils.deleteDirectory(indexerDirectory);
	} catch (Exception e) {
	    log.error(e);
	    throw new IndexerException(e);
	}

	log.info("Remove new index is over: uri=" + index);
    }

    /**
     * Search a query in the first created index that can be opened.
     * 
     * @param query
     *            the query to search
     * @param user
     *            the user who wants to run the query
     */
    public String search(String query, XMUser user) throws IndexerException, InvalidUserException {
	// Some checks
	Helper.checkNull(log, new Object[] { query, user }, new String[] { "Query", "User" }, true);

	// Check the user
	Helper.invalidUser(log, user, this.userHandler);

	log.info("Searching starts: query=" + query);

	// Only this fixed form of query is accepted: PREFIX xm_lucene_indexer, then SELECT ?document
	// WHERE { ?document xm_lucene_indexer:contains "..." . }. Anything else is rejected with
	// IllegalArgumentException, not IndexerException.
	Pattern pattern = Pattern
	        .compile("PREFIX(\\s)+(xm_lucene_indexer)(\\s)*(:)(\\s)+(<http://indexer-ns.example/kernel/indexers/xm_lucene_indexer#>)(\\s)+"
	                + "(SELECT)(\\s)+(\\?document)(\\s)+(WHERE)(\\s)+(\\{)(\\s)*(\\?document)(\\s)+(xm_lucene_indexer)(\\s)*(:)(\\s)*(contains)"
	                + "(\\s)+(\"(.*)\")(\\s)*(\\.)(\\s)*(\\})(\\s)*");
	Matcher matcher = pattern.matcher(query);
	if (!matcher.find()) {
	    throw new IllegalArgumentException("Query format not supported");
	}

	// The Lucene query is the text between the first and the last double quote in the whole query.
	// For example, `contains "foo AND bar" .` gives `foo AND bar`. It is parsed with "content" as
	// the default field.
	String queryLucene = query.substring(query.indexOf('"') + 1, query.lastIndexOf('"'));
	File[] indexes = indexesDirectory.listFiles();
	IndexSearcher indexSearcher = null;
	// Only the first directory that opens as an index is searched, and its results are returned.
	// Later directories are never consulted. The order is whatever listFiles gives, which File
	// does not specify.
	for (File index : indexes) {
	    if (index.isDirectory()) {
		try {
		    indexSearcher = null;

		    // The index directory can't be opened if the index has just
		    // been created using an IndexWriter
		    try {
			indexSearcher = new IndexSearcher(FSDirectory.getDirectory(index));
		    } catch (Exception e) {
			// Directories that cannot be opened are skipped silently. If none opens, null is
			// returned after the loop.
			continue;
		    }

		    // Search the query

		    QueryParser parser = new QueryParser(LuceneXMIndexer.CONTENT_FIELD_NAME, analyzer);
		    Hits hits = indexSearcher.search(parser.parse(queryLucene));

		    List<String> uris = new ArrayList<String>();
		    // Every hit is collected, with no limit on the number of results.
		    for (int i = 0; i < hits.length(); i++) {
			uris.add(hits.doc(i).get(LuceneXMIndexer.URI_FIELD_NAME));
		    }

		    // The searcher is closed only on this success path. When parsing or searching throws,
		    // it stays open.
		    indexSearcher.close();
		    List<Result> results = new ArrayList<Result>();
		    // Each hit becomes one result with a single binding named "document", matching the
		    // ?document variable required by the pattern.
		    for (String uri : uris) {
			Result aResult = new Result();
			List<Binding> bindings = new ArrayList<Binding>();
			Binding aBinding = new Binding();
			aBinding.name = "document";
			aBinding.value = uri;
			bindings.add(aBinding);
			aResult.bindings = bindings;
			results.add(aResult);
		    }
		    SparqlQueryResults sparqlResults = new SparqlQueryResults();
		    sparqlResults.results = results;
		    StringWriter writer = new StringWriter();
		    sparqlResults.marshal(writer);

		    String xmlFormattedResults = writer.toString();

		    log.info("Searching is over: query=" + query);

		    return xmlFormattedResults;

		} catch (CorruptIndexException e) {
		    final String message = "The searcher can't search";
		    LuceneXMIndexer.log.error(message, e);
		    throw new IndexerException(message, e);

		} catch (IOException e) {
		    final String message = "The searcher can't load the index directory.";
		    LuceneXMIndexer.log.error(message, e);
		    throw new IndexerException(message, e);

		} catch (ParseException e) {
		    final String message = "The query is not in Lucene format.";
		    LuceneXMIndexer.log.error(message, e);
		    throw new IndexerException(message, e);
		} catch (JAXBException e) {
		    final String message = "Error in XML result";
		    LuceneXMIndexer.log.error(message, e);
		    throw new IndexerException(message, e);
		}
	    }
	}

	return null;

    }

    /**
     * @return the indexesDirectory
     */
    public String getIndexesDirectory() {
	return indexesDirectory.getAbsolutePath();
    }

    /**
     * @param indexesDirectory
     *            the indexesDirectory to set
     */
    public void setIndexesDirectory(String indexesDirectory) {
	// A missing directory is created together with its parents. An existing path that is not a
	// directory is rejected.
	Helper.checkNull(log, indexesDirectory, "Indexes directory", true);
	File file = new File(indexesDirectory);
	if (!file.exists()) {
	    file.mkdirs();
	} else // Check whether it is a directory
	if (!file.isDirectory()) {
	    throw new IllegalArgumentException("The indexes directory set: " + indexesDirectory
		    + " isn't a directory.");

	}

	this.indexesDirectory = file;
    }

    /**
     * Get the prefix to add to the name of indexer directory created.
     * 
     * @return the prefix to add to the name of indexer directory created.
     */
    public String getPrefixIndexDirectory() {
	return prefixIndexDirectory;
    }

    /**
     * Set the prefix to add to the name of indexer directory created.
     * 
     * @param prefixIndexDirectory
     *            the prefix to add to the name of indexer directory created.
     */
    public void setPrefixIndexDirectory(String prefixIndexDirectory) {
	Helper.checkNull(log, prefixIndexDirectory, "Prefix index directory", true);
	// An empty prefix is rejected, so generated names never start with the separator alone.
	Helper.checkEmpty(log, prefixIndexDirectory, "Prefix index directory", true);
	this.prefixIndexDirectory = prefixIndexDirectory;
    }

    /**
     * Gets the Lucene Analyzer to use when index text.
     * 
     * @return the Lucene Analyzer to use when index text.
     */
    public Analyzer getAnalyzer() {
	return analyzer;
    }

    /**
     * Sets the Lucene Analyzer to use when index text.
     * 
     * @param analyzer
     *            the Lucene Analyzer to use when index text.
     */
    public void setAnalyzer(Analyzer analyzer) {
	Helper.checkNull(log, analyzer, "Lucene analyzer", true);
	this.analyzer = analyzer;
    }

    @Override
    protected URI getIndexForOnEvent(XMUser user) throws IndexerException, InvalidUserException {
	Helper.checkNull(log, this.indexesDirectory, "Indexes directory", false);
	File[] indexes = this.indexesDirectory.listFiles();

	// Get the first index
	for (File file : indexes) {
	    try {
		// The first entry that opens as a Lucene index is used for events. The order among several
		// indexes depends on listFiles.
		if (checkIndexDirectory(file)) {
		    return file.toURI();
		}
	    } catch (CorruptIndexException e) {
		log.error(e);
		throw new IndexerException(e);
	    } catch (IOException e) {
		log.error(e);
		throw new IndexerException(e);
	    }
	}
	// When no existing index opens, a new one is created for this user, which repeats the null and
	// user checks.
	return createNewIndex(user);
    }

    /**
     * Check whether the file is an Lucene index directory or not. Returns true
     * if it is an Lucene index along with false. The "try - finally" in the
     * method is just to close eventually opened searcher at the end of method.
     * 
     * @param indexDirectory
     *            the file to check
     * @return true if this file is an Lucene index, false along
     * @throws CorruptIndexException
     * @throws IOException
     */
    private boolean checkIndexDirectory(File indexDirectory) throws CorruptIndexException,
	    IOException {
	IndexSearcher indexSearcher = null;
	try {
	    // Any failure to open a searcher counts as "not an index", including plain files and
	    // missing directories. Only an exception from close propagates.
	    indexSearcher = new IndexSearcher(indexDirectory.getAbsolutePath());
	} catch (Exception e) {

	    return false;
	} finally {
	    if (indexSearcher != null) {
		indexSearcher.close();
	    }
	}

	return true;
    }

    public String search(URI index, String sparqlQuerySelect, XMUser user) throws IndexerException,
	    InvalidUserException {
	// The index argument is ignored. The search runs over the first openable index under
	// indexesDirectory.
	return search(sparqlQuerySelect, user);
    }

    /**
     * @return the sourceHandler
     */
    public XMSourceHandler getSourceHandler() {
	return sourceHandler;
    }

    /**
     * @param sourceHandler
     *            the sourceHandler to set
     */
    public void setSourceHandler(XMSourceHandler sourceHandler) {
	this.sourceHandler = sourceHandler;
    }

    /**
     * @param documentConverter
     *            the documentConverter to set
     */
    public void setDocumentConverter(XMDocumentConverter documentConverter) {
	this.documentConverter = documentConverter;
    }

    /**
     * @return the documentConverter
     */
    public XMDocumentConverter getDocumentConverter() {
	return documentConverter;
    }

    /**
     * @return the sharedFormat
     */
    public XMSharedFormat getSharedFormat() {
	return sharedFormat;
    }

    /**
     * @param sharedFormat
     *            the sharedFormat to set
     */
    public void setSharedFormat(XMSharedFormat sharedFormat) {
	this.sharedFormat = sharedFormat;
    }
}

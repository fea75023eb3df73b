package org.alnora.kernel.ontologies;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.jar.Manifest;

import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.dao.QueryEvaluatorUnavailableException;
import org.alnora.oms.query.QueryException;
import org.alnora.simpleimpl.Helper;
import org.alnora.uris.impl.XMURIFactoryInsulated;

/**
 * Identity is the ontology URI alone: equals and hashCode use only uri, while deepEquals also
 * compares every attribute and the repository set.
 */
public class XMOntologyMetadata {
	/**
	 * One marshaller is shared by all instances and by the static unmarshal methods.
	 */
	private static final XMOntologyMetadataMarshaller marshaller = new XMOntologyMetadataMarshaller();

	private static final String OWL_NS = "http://www.w3.org/2002/07/owl#";
	public static final String ONTOLOGY_TYPE = OWL_NS + "Ontology";
	public static final String VERSION_PROPERTY = OWL_NS + "versionInfo";
	public static final String TITLE_PROPERTY = "http://www.w3.org/2000/01/rdf-schema#label";
	public static final String DESCRIPTION_PROPERTY = "http://www.w3.org/2000/01/rdf-schema#comment";
	public static final String AUTHOR_PROPERTY = "http://purl.org/dc/elements/1.1/creator";
	public static final String SOURCE_PROPERTY = "http://purl.org/dc/elements/1.1/source";
	public static final String REPOSITORY_IMAGE_PROPERTY = "http://www.x-media-project.org/ontologies/kernel/ontologies#repository_image";
	public static final String REPOSITORY_PROPERTY = "http://www.x-media-project.org/ontologies/kernel/ontologies#repository";
	public static final String STATEMENT_PROPERTY = "http://www.x-media-project.org/ontologies/kernel/ontologies#statement";
	
	private URI uri;
	private String version = "";
	private String title = "";
	private String description = "";
	private String author = "";
	private URL source;
	private Hashtable<URI, RepositoryImage> repositoryImagesIndex;
	
	/**
	 * Creates a new instance with given uri. The rest of attributes will be initialized with an
	 * empty string. 
	 * 
	 * @param uri the ontology resource URI that uniquely identifies this resource.
	 */
	protected XMOntologyMetadata(URI uri) {
		// uri must be non-null, since equals and hashCode dereference it without a check.
		repositoryImagesIndex = new Hashtable<URI, RepositoryImage>();
		Helper.checkNull(null, uri, "uri", true);
		this.uri = uri;
	}

	/**
	 * Creates a new instance with given attributes.
	 * 
	 * @param uri the URI that uniquely identifies the associated ontology in the knowledge base.
	 * @param version the version as retrieved from the metadata stored in manifest files or database.
	 * @param title the title as retrieved from the metadata stored in manifest files or database.
	 * @param description the description as retrieved from the metadata stored in manifest files or database.
	 * @param author the author name as retrieved from the metadata stored in manifest files or database.
	 */
	protected XMOntologyMetadata(URI uri, String version, String title, String description,
			String author) {
		repositoryImagesIndex = new Hashtable<URI, RepositoryImage>();
		Helper.checkNull(null, uri, "uri", true);		
		this.uri = uri;
		// The remaining attributes are stored as given, nulls included. deepEquals tolerates nulls
		// through the private equals.
		this.description = description;
		this.version = version;
		this.title = title;
		this.author = author;
	}

	/**
	 * Methods touching the index hold the instance lock, which makes the check-then-put in
	 * addRepository atomic. Returns null for an unknown repository.
	 */
	public synchronized RepositoryImage getRepositoryImage(URI repository) {
		return repositoryImagesIndex.get(repository);
	}

	public synchronized void addRepository(URI repository, URI repositoryImage) {
		// The first image registered for a repository wins. A later call with a different image
		// URI is ignored, so remove the repository first to replace its image.
		if (!repositoryImagesIndex.keySet().contains(repository)) {
			repositoryImagesIndex.put(repository, new RepositoryImage(repositoryImage, repository));
		}
	}

	public synchronized void addRepository(URI repository) {
		try {
			// A fresh image URI is generated on every call, even when the repository is already
			// present and the URI is then discarded. A syntax failure becomes an unchecked
			// RuntimeException.
			addRepository(repository, new URI(new XMURIFactoryInsulated().getUri()));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	public synchronized void removeRepository(URI repository) {
		repositoryImagesIndex.remove(repository);
	}

	public synchronized Set<URI> getRepositories() {
		// Returns a copy so callers can iterate without holding the lock or seeing later changes.
		return new HashSet<URI>(repositoryImagesIndex.keySet());
	}

	public synchronized URI[] getRepositoriesAsArray() {		
		URI[] repositories = new URI[repositoryImagesIndex.keySet().size()]; 
		repositories = repositoryImagesIndex.keySet().toArray(repositories);
		
		return repositories;
	}

	/**
	 * @return the uri
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Updates the metadata associated to this instance to be the same to another.
	 * 
	 * @param update the metadata instance used in the update.
	 * @throws XMOntologyMetadataMarshallingException 
	 */
	public void update(XMOntologyMetadata update, ISession session) throws XMOntologyMetadataMarshallingException {
		// Copies the descriptive attributes but neither uri nor repository images, then persists
		// through the session. A null source in the update leaves the current source unchanged.
		setTitle(update.getTitle());
		setDescription(update.getDescription());
		setAuthor(update.getAuthor());
		setVersion(update.getVersion());
		setSource(update.getSource());
		marshal(session);
	}
	
	public void marshal(ISession session) throws XMOntologyMetadataMarshallingException {
		marshaller.marshal(this, session);
	}
	
	public static Set<XMOntologyMetadata> unmarshalResident(ISession session) throws XMOntologyMetadataUnmarshallingException  {
		Set<XMOntologyMetadata> metadata = new HashSet<XMOntologyMetadata>();

		try {			
			// The empty set assigned above is always replaced by the marshaller's result.
			metadata = marshaller.unmarshalResident(session);
		} catch (QueryEvaluatorUnavailableException e1) {
			throw new XMOntologyMetadataUnmarshallingException(e1);
		} catch (QueryException e1) {
			throw new XMOntologyMetadataUnmarshallingException(e1);
		}
		
		return metadata;
	}
	
	public static XMOntologyMetadata unmarshalLoading(ISession session, URL source) throws XMOntologyMetadataUnmarshallingException {
		XMOntologyMetadata metadata = null;

		try {			
			metadata = marshaller.unmarshalLoading(session);
			// The source is set after unmarshalling. If source is null, no source is set on the
			// returned metadata.
			metadata.setSource(source);
		} catch (QueryEvaluatorUnavailableException e1) {
			throw new XMOntologyMetadataUnmarshallingException(e1);
		} catch (QueryException e1) {
			throw new XMOntologyMetadataUnmarshallingException(e1);
		}
		
		return metadata;
	}
	
	public static XMOntologyMetadata unmarshalLoading(Manifest manifest, URL source) throws XMOntologyMetadataUnmarshallingException {
		XMOntologyMetadata metadata = null;

		metadata = marshaller.unmarshalLoading(manifest);
		metadata.setSource(source);	
		
		return metadata;
	}
	
	/**
	 * Null-aware comparison: two nulls are equal, and null never equals a non-null value.
	 */
	private boolean equals(Object obj1, Object obj2) {
		if (obj1 != null) {
			return obj1.equals(obj2);
		}
		
		return obj2 == null;
	}

	/**
	 * The two {@link XMOntologyMetadata} instances are considered equal if all of their attributes
	 * match. We consider repositories equal if they have the same URIs.	
	 * 
	 * @param obj the object used in comparisson
	 * @return <code>true</code> if all attributes are equal, <code>false</code> otherwise.
	 */
	public boolean deepEquals(Object obj) {
		boolean equals = false;
		
		// The instanceof check in equals ensures the cast below succeeds.
		if (equals(obj)) {
			XMOntologyMetadata target = ((XMOntologyMetadata) obj);
			
			equals = equals(getTitle(), target.getTitle()) &&
					 equals(getDescription(), target.getDescription()) &&
					 equals(getAuthor(), target.getAuthor()) &&
					 equals(getVersion(), target.getVersion()) &&
					 equals(getSource(), target.getSource()) &&
					 equals(getRepositories(), target.getRepositories());
		}
		
		return equals;
	}	
	
	public boolean equals(Object obj) {
		boolean equals = false;
		
		if (obj instanceof XMOntologyMetadata) {
			equals = uri.equals(((XMOntologyMetadata) obj).getUri());
		}
		
		return equals;
	}
	
	public int hashCode() {
		return uri.hashCode();
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	protected void setAuthor(String author) {
		this.author = author;
	}
	
	public URL getSource() {
		return source;
	}

	protected void setSource(URL source) {
		// A null source is ignored, so an existing source is never cleared. A non-null source is
		// rebuilt from its string form, and a malformed result becomes a RuntimeException.
		if (source != null) {
			try {
				this.source = new URL(source.toString());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

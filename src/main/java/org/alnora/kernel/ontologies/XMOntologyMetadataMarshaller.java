package org.alnora.kernel.ontologies;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ITransaction;
import org.alnora.oms.persistence.dao.BODeletionException;
import org.alnora.oms.persistence.dao.BOInsertionException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.oms.persistence.dao.QueryEvaluatorUnavailableException;
import org.alnora.oms.query.IQueryEvaluator;
import org.alnora.oms.query.IQueryWrapper;
import org.alnora.oms.query.ITuple;
import org.alnora.oms.query.QueryException;
import org.alnora.oms.query.QueryWrapper;
import org.alnora.simpleimpl.Helper;

/**
 * Utility methods for marshalling and unmarshalling instances of class XMOntologyMetadata from JAR file manifests
 * (unmarshalLoading()), or from/to an ontology that has been (or is to be) loaded into a repository
 * (unmarshalResident(), unmarshalLoading() and marshal()).
 */
public class XMOntologyMetadataMarshaller {
    private static final String ONTOLOGY_VAR_NAME = "?ontology";

    private static final String VERSION_VAR_NAME = "?version";

    private static final String TITLE_VAR_NAME = "?title";

    private static final String DESCRIPTION_VAR_NAME = "?description";

    private static final String AUTHOR_VAR_NAME = "?author";

    private static final String SOURCE_VAR_NAME = "?source";

    private static final String REPOSITORY_IMAGE_VAR_NAME = "?repository_image";

    private static final String REPOSITORY_VAR_NAME = "?repository";

    /**
     * JAR attribute corresponding to the ontology IRI.
     */
    public static final String ONTOLOGY_MANIFEST_ATTR = "Ontology-Uri";

    /**
     * JAR attribute corresponding to the ontology author.
     */
    public static final String AUTHOR_MANIFEST_ATTR = "Ontology-Author";

    /**
     * JAR attribute corresponding to the ontology title.
     */
    public static final String TITLE_MANIFEST_ATTR = "Ontology-Title";

    /**
     * JAR attribute corresponding to the ontology description.
     */
    public static final String DESCRIPTION_MANIFEST_ATTR = "Ontology-Description";

    /**
     * JAR attribute corresponding to the ontology version.
     */
    public static final String VERSION_MANIFEST_ATTR = "Ontology-Version";

    /**
     * Error message used when metadata were not found in a JAR manifest.
     */
    private static final String NO_METADATA_FOUND_IN_MANIFEST_MSG = "No metadata found (there should be at least a Ontology-Uri and a Ontology-Version attributes).";

    /**
     * Error message used when metadata were not found in a ontology loaded into a repository.
     */
    private static final String NO_METADATA_FOUND_IN_REPOSITORY_MSG = "No metadata found (there should be at least a owl:versionInfo statement).";

    /**
     * Creates a new XMOntologyMetadataMarshaller instance.
     */
    protected XMOntologyMetadataMarshaller() {
    }

    /**
     * Returns a label without the leading question mark.
     * 
     * @param varName
     *            a query variable name (such as ?varName).
     * @return the corresponding label (the first character of the name is removed).
     */
    private String getLabel(final String varName) {
        // Labels in tuples carry no leading question mark, e.g. "?version" is compared as
        // "version".
        return varName.substring(1);
    }

    /**
     * Returns the element corresponding to a given query variable name from a tuple.
     * 
     * @param result
     *            a tuple.
     * @param varName
     *            a variable name (such as ?varName).
     * @return the corresponding element (null if no matching variable name was found).
     */
    private String getElement(final ITuple result, final String varName) {
        String element = null;
        // The first tuple position whose label matches wins; null is returned when the variable is
        // unbound in the tuple.
        for (int i = 0; i < result.getArity(); i++) {
            if (getLabel(varName).equals(result.getLabelAt(i))) {
                element = result.getElementAt(i).toString();
                break;
            }
        }
        return element;
    }

    /**
     * Convenience method. Builds a URI from its string form, encapsulating the {@link URISyntaxException} into a
     * {@link RuntimeException}.
     * 
     * @param uriValue
     *            the string form of a URI.
     * @return the corresponding {@link URI} instance.
     */
    private URI buildUri(final String uriValue) {
        try {
            return new URI(uriValue);
        } catch (final URISyntaxException e) {
            // Repository and ontology URIs come from query results, so a malformed one aborts
            // unmarshalling with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience method. Filters out an element from a tuple and returns a {@link URI} built from its value.
     * 
     * @param result
     *            a tuple.
     * @param varName
     *            a variable name (such as ?varName).
     * @return the corresponding {@link URI}.
     */
    private URI getElementAsUri(final ITuple result, final String varName) {
        // If the variable is missing, buildUri is passed null, and that fails outside the
        // URISyntaxException path.
        return buildUri(getElement(result, varName));
    }

    /**
     * Returns the URI of the ontology being unmarshalled, used to bootstrap a new instance of
     * {@link XMOntologyMetadata}.
     * 
     * @param result
     *            a tuple.
     * @return the corresponding {@link URI}.
     */
    private URI getOntologyUri(final ITuple result) {
        return getElementAsUri(result, ONTOLOGY_VAR_NAME);
    }

    /**
     * Sets a (simple) metadata on an ontology metadata instance. Only handles simple metadata (if found in the result
     * of a query, of course), such as ?version or ?title.
     * 
     * @param metadata
     *            an {@link XMOntologyMetadata} instance.
     * @param varName
     *            a label (such as version or title).
     * @param value
     *            the corresponding metadata value (only simple metadata such as ?version or ?title should be supplied
     *            here).
     * @throws XMOntologyMetadataUnmarshallingException
     *             thrown when source is not a proper URL.
     */
    private void setMetadataProperty(final XMOntologyMetadata metadata, final String varName, final String value)
	    throws XMOntologyMetadataUnmarshallingException {
	if (getLabel(VERSION_VAR_NAME).equals(varName)) {
	    metadata.setVersion(value);
	}
	if (getLabel(TITLE_VAR_NAME).equals(varName)) {
	    metadata.setTitle(value);
	}
	if (getLabel(DESCRIPTION_VAR_NAME).equals(varName)) {
	    metadata.setDescription(value);
	}
	if (getLabel(AUTHOR_VAR_NAME).equals(varName)) {
	    metadata.setAuthor(value);
	}
	if (getLabel(SOURCE_VAR_NAME).equals(varName)) {
	    try {
		// Only the source is converted to a URL; a malformed value is reported as an unmarshalling
		// failure instead of being skipped.
		metadata.setSource(new URL(value));
	    } catch (final MalformedURLException e) {
		throw new XMOntologyMetadataUnmarshallingException(e);
	    }
	}
    }

    /**
     * Adds a new repository of interest to an ontology (as well as the corresponding image).
     * 
     * @param metadata
     *            an ontology metadata structure.
     * @param repositoryImage
     *            the repository image (specific to the ontology).
     * @param repositoryUri
     *            the URI of the repository the ontology will be (or has been) loaded into.
     */
    private void addRepositoryImage(final XMOntologyMetadata metadata, final URI repositoryImage,
	    final URI repositoryUri) {
	metadata.addRepository(repositoryUri, repositoryImage);
    }

    /**
     * Unmarshalls an ontology from a loaded JAR file manifest. Only basic metadata are initialised in that case.
     * 
     * @param manifest
     *            a JAR file manifest.
     * @return an instance of {@link XMOntologyMetadata} corresponding to the information found in the supplied manifest
     *         (never {@code null}).
     * @throws XMOntologyMetadataUnmarshallingException
     *             if no relevant information was found in the manifest or an incomplete information was found.
     */
    public XMOntologyMetadata unmarshalLoading(final Manifest manifest) throws XMOntologyMetadataUnmarshallingException {
	XMOntologyMetadata metadata = null;
	URI ontologyUri = null;
	// an archive without a manifest (a zip, say) has no metadata in it
	if (manifest == null) {
	    throw new XMOntologyMetadataUnmarshallingException(NO_METADATA_FOUND_IN_MANIFEST_MSG);
	}

	String value;
	final Attributes mainAttributes = manifest.getMainAttributes();
	// The ontology URI and the version are both mandatory, and an empty string counts as missing
	// for them; title, description and author are optional and kept even when empty.
	if ((value = mainAttributes.getValue(ONTOLOGY_MANIFEST_ATTR)) == null || value.length() == 0) {
	    throw new XMOntologyMetadataUnmarshallingException(NO_METADATA_FOUND_IN_MANIFEST_MSG);
	} else {
	    try {
		ontologyUri = new URI(value);
		metadata = new XMOntologyMetadata(ontologyUri);
	    } catch (final URISyntaxException e) {
		throw new XMOntologyMetadataUnmarshallingException(e);
	    }
	    if ((value = mainAttributes.getValue(VERSION_MANIFEST_ATTR)) == null || value.length() == 0) {
		throw new XMOntologyMetadataUnmarshallingException(NO_METADATA_FOUND_IN_MANIFEST_MSG);
	    } else {
		metadata.setVersion(value);
	    }
	    if ((value = mainAttributes.getValue(TITLE_MANIFEST_ATTR)) != null) {
		metadata.setTitle(value);
	    }
	    if ((value = mainAttributes.getValue(DESCRIPTION_MANIFEST_ATTR)) != null) {
		metadata.setDescription(value);
	    }
	    if ((value = mainAttributes.getValue(AUTHOR_MANIFEST_ATTR)) != null) {
		metadata.setAuthor(value);
	    }

	    return metadata;
	}
    }

    /**
     * Returns the SPARQL query used to extract metadata from an ontology.
     * 
     * @param loadedIntoRepository
     *            if {@code true}, the query also retrieves the repositories, repository images and source of the
     *            ontology; if {@code false}, only the basic metadata are retrieved.
     * @return the corresponding query.
     */
    private String getUnmarshalQuery(final boolean loadedIntoRepository) {
	// The WHERE clause requires only owl:versionInfo, so an ontology without a version statement
	// yields no tuple at all; label, comment, creator, repository and source are optional and may
	// be absent from a tuple.
	return new StringBuilder("select ").append(ONTOLOGY_VAR_NAME).append(" ").append(VERSION_VAR_NAME).append(" ")
		.append(TITLE_VAR_NAME).append(" ").append(DESCRIPTION_VAR_NAME).append(" ")
		.append(AUTHOR_VAR_NAME).append(" ")
		.append(loadedIntoRepository ? REPOSITORY_VAR_NAME + " " + REPOSITORY_IMAGE_VAR_NAME + " "
			+ SOURCE_VAR_NAME + " " : "")
		.append("where { ").append(ONTOLOGY_VAR_NAME).append(" <").append(
			XMOntologyMetadata.VERSION_PROPERTY).append("> ").append(VERSION_VAR_NAME)
		.append(" ").append("optional { ").append(ONTOLOGY_VAR_NAME).append(" <").append(
			XMOntologyMetadata.TITLE_PROPERTY).append("> ").append(TITLE_VAR_NAME).append(" } ")
		.append("optional { ").append(ONTOLOGY_VAR_NAME).append(" <").append(
			XMOntologyMetadata.DESCRIPTION_PROPERTY).append("> ").append(DESCRIPTION_VAR_NAME)
		.append(" } ").append("optional { ").append(ONTOLOGY_VAR_NAME).append(" <").append(
			XMOntologyMetadata.AUTHOR_PROPERTY).append("> ").append(AUTHOR_VAR_NAME).append(" } ")
		.append(loadedIntoRepository ? "optional { " + ONTOLOGY_VAR_NAME + " <" + XMOntologyMetadata.REPOSITORY_IMAGE_PROPERTY + "> " + REPOSITORY_IMAGE_VAR_NAME + ".  "
			+ REPOSITORY_IMAGE_VAR_NAME + "  <" + XMOntologyMetadata.REPOSITORY_PROPERTY + "> " + REPOSITORY_VAR_NAME + ". } optional { "
			+ ONTOLOGY_VAR_NAME + " <" + XMOntologyMetadata.SOURCE_PROPERTY + "> " + SOURCE_VAR_NAME + " } " : "").append("}").toString();
    }

    /**
     * Unmarshalls a set of ontologies loaded into a repository.
     * 
     * @param session
     *            a session.
     * @return a set of {@link XMOntologyMetadata} instances corresponding to the ontologies loaded into the underlying
     *         repository for a given session (the set may be empty, but never {@code null}).
     * @throws QueryEvaluatorUnavailableException
     *             if no query evaluator is available for the session.
     * @throws QueryException
     *             if a low-level exception occurred when evaluating a SPARQL query.
     * @throws XMOntologyMetadataUnmarshallingException
     *             if a source found in the repository is not a proper URL.
     */
    public Set<XMOntologyMetadata> unmarshalResident(final ISession session)
	    throws QueryEvaluatorUnavailableException, QueryException, XMOntologyMetadataUnmarshallingException {
	final Hashtable<URI, XMOntologyMetadata> residentMetadata = new Hashtable<URI, XMOntologyMetadata>();
	XMOntologyMetadata metadata;
	ITuple result;
	URI ontologyUri;

	Helper.checkNull(null, session, "session", true);
	// Always the evaluator at index 0 is used.
	final IQueryEvaluator evaluator = session.getDaoManager().getAvailableEvaluator(0);
	final IQueryWrapper query = new QueryWrapper(getUnmarshalQuery(true), null);
	final Set<ITuple> results = evaluator.evaluate(query).getResult();
	for (final Iterator<ITuple> iterator = results.iterator(); iterator.hasNext();) {
	    result = iterator.next();
	    ontologyUri = getOntologyUri(result);
	    metadata = residentMetadata.get(ontologyUri);
	    // Which tuple counts as first depends on set iteration order, so with several titles the
	    // one kept is not fixed.
	    boolean newMetadata = false;
	    if (metadata == null) {
		metadata = new XMOntologyMetadata(ontologyUri);
		residentMetadata.put(ontologyUri, metadata);
		newMetadata = true;
	    }
	    // An ontology with several repositories, titles or authors comes back as several tuples,
	    // so simple values are read only from the first tuple seen and later tuples contribute
	    // only repository pairs.
	    setMetadata(result, metadata, newMetadata);
	}

	// The table is keyed by ontology URI, so each ontology appears exactly once in the returned
	// set.
	return new HashSet<XMOntologyMetadata>(residentMetadata.values());
    }

    /**
     * Sets metadata on an ontology metadata tuple (following a SPARQL query).
     * 
     * @param result
     *            a tuple returned to evaluate the SPARQL query generated by getUnmarshalQuery().
     * @param metadata
     *            an ontology metadata structure.
     * @param newMetadata
     *            a boolean indicating whether the metadata structure was created from scratch (in that case, simple
     *            metadata, such as ?version or ?title are also retrieved from the tuple).
     * @throws XMOntologyMetadataUnmarshallingException
     *             if ?source is not a proper URL.
     */
    private void setMetadata(final ITuple result, final XMOntologyMetadata metadata, final boolean newMetadata)
	    throws XMOntologyMetadataUnmarshallingException {
	URI repositoryImage = null;
	URI repositoryUri = null;
	String label;
	// Both repository values must be collected before either is used, because the label order
	// inside a tuple is not fixed.
	for (int i = 0; i < result.getArity(); i++) {
	    label = result.getLabelAt(i);
	    // repository image and URI have to be fetched in a first stage, because the
	    // returned tuple
	    // doesn't guarantee in which order he data matching ?repository, ?repository_image
	    // or ?source will be returned
	    if (getLabel(REPOSITORY_VAR_NAME).equals(label)) {
		repositoryUri = buildUri(result.getElementAt(i).toString());
	    } else if (getLabel(REPOSITORY_IMAGE_VAR_NAME).equals(label)) {
		repositoryImage = buildUri(result.getElementAt(i).toString());
	    } else if (newMetadata) {
		setMetadataProperty(metadata, label, result.getElementAt(i).toString());
	    }
	}

	// A tuple from an ontology without a repository binding has neither value, and nothing is
	// added for it.
	if (repositoryImage != null && repositoryUri != null) {
	    addRepositoryImage(metadata, repositoryImage, repositoryUri);
	}
    }

    /**
     * Unmarshalls an ontology from everything found in a session (wrapped into an {@link IOntology}).
     * 
     * @param session
     *            a session.
     * @return an instance of {@link XMOntologyMetadata} corresponding to the ontology wrapped into the supplied
     *         session's IOntology (never {@code null}).
     * @throws QueryEvaluatorUnavailableException
     *             if no query evaluator is available for the session.
     * @throws QueryException
     *             if a low-level exception occurred when evaluating a SPARQL query.
     * @throws XMOntologyMetadataUnmarshallingException
     *             if no metadata or more than one ontology was found, or if the source is not a proper URL.
     */
    public XMOntologyMetadata unmarshalLoading(final ISession session) throws QueryEvaluatorUnavailableException,
	    QueryException, XMOntologyMetadataUnmarshallingException {
	XMOntologyMetadata metadata = null;
	ITuple result;

	Helper.checkNull(null, session, "session", true);
	final IQueryEvaluator evaluator = session.getDaoManager().getAvailableEvaluator(0);
	final IQueryWrapper query = new QueryWrapper(getUnmarshalQuery(false), null);
	final Set<ITuple> results = evaluator.evaluate(query).getResult();
	// A result of zero tuples means no owl:versionInfo statement was found, since that is the only
	// required pattern.
	if (results == null || results.size() == 0) {
	    throw new XMOntologyMetadataUnmarshallingException(NO_METADATA_FOUND_IN_REPOSITORY_MSG);
	}
	// Two labels or two versions for one ontology already produce more than one tuple, so this
	// rejects duplicate statements as well as several ontologies.
	if (results.size() > 1) {
	    throw new XMOntologyMetadataUnmarshallingException(
		    "Found more than one ontology (there should be only one ontology defined"
			    + " with exactly one statement per property).");
	}
	for (final Iterator<ITuple> iterator = results.iterator(); iterator.hasNext();) {
	    result = iterator.next();
	    metadata = new XMOntologyMetadata(getOntologyUri(result));
	    for (int i = 0; i < result.getArity(); i++) {
		setMetadataProperty(metadata, result.getLabelAt(i), result.getElementAt(i).toString());
	    }
	    // Only one tuple can reach this point, so the loop body runs at most once.
	    break; // there is a single result
	}

	return metadata;
    }

    /**
     * Updates a basic metadata as extracted from the metadata properties associated to a bean instance (IOntology).
     * 
     * @param metadataIndividual
     *            a named individual representing the ontology (IOntology).
     * @param propertyUri
     *            the URI of the property to update.
     * @param newValue
     *            the new value of the ontology metadata.
     * @param dao
     *            an instance of class {@link IPropertyMemberAxiomDao}.
     * @param ontology
     *            the {@link IOntology} factory.
     * @param existingMetadata
     *            a set of {@link IPropertyMember} representing the metadata statements already existing in the
     *            repository.
     * @throws BODeletionException
     *             if a property must be deleted but associated bean (ontology metadata) couldn't be deleted.
     * @throws BOInsertionException
     *             if a property must be added but corresponding bean (ontology metadata) couldn't be created.
     */
    private void updateBasicMetadata(final INamedIndividual metadataIndividual, final String propertyUri,
	    final String newValue, final IPropertyMemberAxiomDao dao, final IOntology ontology,
	    final Set<IPropertyMember> existingMetadata) throws BODeletionException, BOInsertionException {
	// Properties are matched case-insensitively, and every existing statement for the property is
	// deleted, so a repeated property collapses to at most one value.
	for (final Iterator<IPropertyMember> iterator = existingMetadata.iterator(); iterator.hasNext();) {
	    final IPropertyMember existing = iterator.next();
	    // let's just get rid of any existing metadata
	    if (propertyUri.equalsIgnoreCase(existing.getProperty().toString())) {
		dao.delete(existing);
	    }
	}
	// now create new metadata instances
	if (newValue.length() > 0) {
	    dao.insert(metadataIndividual, ontology.createProperty(propertyUri), ontology.createStringLiteral(newValue,
		    ""));
	}
    }

    /**
     * Marshalls the base metadata (such as versionInfo, label, ...) as extracted from an {@link XMOntologyMetadata}
     * into a named individual pointing to the ontology.
     * 
     * @param ontologyMetadata
     *            a structure describing an ontology.
     * @param metadataIndividual
     *            the named individual representing the ontology.
     * @param dao
     *            an instance of class {@link IPropertyMemberAxiomDao}.
     * @param ontology
     *            the {@link IOntology} factory.
     * @throws BOInsertionException
     *             if a property must be added but corresponding bean (ontology metadata) couldn't be created.
     * @throws BODeletionException
     *             if an existing property couldn't be deleted.
     */
    private void marshalBasicMetadata(final XMOntologyMetadata ontologyMetadata,
	    final INamedIndividual metadataIndividual, final IPropertyMemberAxiomDao dao, final IOntology ontology)
	    throws BOInsertionException, BODeletionException {
	// The existing statements are read once before any update, so each update only sees statements
	// that existed before this marshal call.
	final Set<IPropertyMember> existingMetadata = dao.findBySourceIndividual(metadataIndividual);

	// The rdf:type statement is inserted on every call without checking first whether it already
	// exists.
	dao.insert(metadataIndividual, ontology.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"), ontology
		.createNamedIndividual(XMOntologyMetadata.ONTOLOGY_TYPE));
	updateBasicMetadata(metadataIndividual, XMOntologyMetadata.VERSION_PROPERTY, ontologyMetadata
		.getVersion(), dao, ontology, existingMetadata);
	updateBasicMetadata(metadataIndividual, XMOntologyMetadata.TITLE_PROPERTY, ontologyMetadata.getTitle(),
		dao, ontology, existingMetadata);
	updateBasicMetadata(metadataIndividual, XMOntologyMetadata.DESCRIPTION_PROPERTY, ontologyMetadata
		.getDescription(), dao, ontology, existingMetadata);
	updateBasicMetadata(metadataIndividual, XMOntologyMetadata.AUTHOR_PROPERTY, ontologyMetadata.getAuthor(),
		dao, ontology, existingMetadata);
	// getSource() must not be null here, otherwise the toString call throws and the transaction
	// rolls back.
	updateBasicMetadata(metadataIndividual, XMOntologyMetadata.SOURCE_PROPERTY, ontologyMetadata.getSource()
		.toString(), dao, ontology, existingMetadata);
    }

    /**
     * Marshalls metadata past as an argument into the knowledge-base attached to the supplied session, within a
     * single transaction.
     * 
     * @param ontologyMetadata
     *            an ontology metadata, describing the various facets of the ontology, and basic information used to load
     *            the ontology into the underlying repository accessed by the session.
     * @param session
     *            a session.
     * @throws XMOntologyMetadataMarshallingException
     *             if an exception occurred when storing beans into the knowledge-base attached to the supplied session.
     */
    public void marshal(final XMOntologyMetadata ontologyMetadata, final ISession session) throws XMOntologyMetadataMarshallingException {
	try {
	    final IOntology ontology = session.getOntology();
	    final IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
	    final INamedIndividual metadataIndividual =  ontology.createNamedIndividual(ontologyMetadata
			.getUri().toString());
	    // Individuals and the DAO are obtained before the transaction begins, so failures there
	    // are wrapped without any rollback.
	    final ITransaction transaction = session.beginTransaction();
	    try {
		marshalBasicMetadata(ontologyMetadata, metadataIndividual, dao, ontology);		
		for (final URI repository : ontologyMetadata.getRepositories()) {	    
		    final INamedIndividual repositoryImage = ontology.createNamedIndividual(ontologyMetadata
			    .getRepositoryImage(repository).getImageUri().toString());
		    dao.insert(metadataIndividual, ontology.createProperty(XMOntologyMetadata.REPOSITORY_IMAGE_PROPERTY), repositoryImage);
		    dao.insert(repositoryImage, ontology.createProperty(XMOntologyMetadata.REPOSITORY_PROPERTY), ontology
			    .createNamedIndividual(repository.toString()));
		}
		transaction.commit();
	    } catch(final Exception e2) {
		transaction.rollback();
		throw e2;
	    }			
	} catch (final Exception e) {
	    // Every failure, including one already rethrown after rollback, is wrapped in a single
	    // exception type.
	    throw new XMOntologyMetadataMarshallingException(e);
	} 
    }
}

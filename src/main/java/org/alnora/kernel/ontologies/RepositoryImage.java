package org.alnora.kernel.ontologies;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;

/**
 * 
 * Represents an XMedia stored resource, ie a repository, as described in the Ontology package. This is a 'mere' DTO, ie is populated externally.
 * 
 */
public class RepositoryImage {
	private URI imageUri;
	private URI repositoryUri;
	private List<URI> statementUris;
	
	public RepositoryImage(URI imageUri, URI repositoryUri) {
		statementUris = new ArrayList<URI>();
		this.imageUri = imageUri;
		this.repositoryUri = repositoryUri;
	}
	
	public URI getImageUri() {
		return imageUri;
	}

	public INamedIndividual getImageAsIndividual(IOntology ontology) {
		return ontology.createNamedIndividual(imageUri.toString());
	}

	public URI getRepositoryUri() {
		return repositoryUri;
	}

	/**
	 * Returns the live list, not a copy, so callers add statement URIs to this image directly.
	 */
	public List<URI> getStatementUris() {
		return statementUris;
	}
}

package org.alnora.kernel.ontologies;

import java.net.URI;
import java.util.Set;

import org.alnora.kernel.XMException;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;

/**
 * 
 * The main entry point into XMKernel's ontology handling facilities.
 * 
 */
public interface XMOntologyHandler {
	/**
	 * Updates this registry with any changes to the installed ontologies.
	 * 
	 * @throws XMOntologyLoadException 
	 */
	public void update() throws XMOntologyLoadException;
	
	public Set<XMOntologyMetadata> findOntologiesByRepositoryUri(URI repositoryUri) throws XMException;
	
	/**
	 * Returns the URIs of the statements recorded for the given ontology metadata in the given
	 * repository.
	 */
	public Set<URI> getStatementsReificationUris(XMOntologyMetadata metadata, URI repositoryUri) throws XMException;
	
	/**
	 * Problems reading stored metadata surface as XMOntologyMetadataUnmarshallingException.
	 */
	public XMOntologyMetadata[] getOntologies() throws XMOntologyMetadataUnmarshallingException;
	
	/**
	 * Retrieves the local path where installed ontologies can be stored.
	 * 
	 * @return a path on the local drive where installed ontologies are stored.
	 */
	public String getOntologiesFolder();
	
	/**
	 * When updating the ontology data on this instance, some errors may occur due to missing or corrupt
	 * data. 
	 * 
	 * @return the read failures that may have occurred during previous update operations.
	 */
	public XMOntologyReadException[] getReadFailures();
	
	/**
	 * When updating the ontology data on this instance, some errors may occur due to data storing 
	 * problems. 
	 * 
	 * @return the load failures that may have occurred during previous update operations.
	 */
	public XMOntologyLoadException[] getLoadFailures();
}

/*
 * An XMException that also records the ontology metadata and the target repository a load failed
 * for. The shorter constructors pass null for the parts they lack, and all but one delegate to the
 * four-argument form.
 */
package org.alnora.kernel.ontologies;

import java.net.URI;

import org.alnora.kernel.XMException;

public class XMOntologyLoadException extends XMException {
	private static final long serialVersionUID = 6994113173178031588L;
	private XMOntologyMetadata ontologyMetadata;
	private URI targetRepository;
	
	public XMOntologyLoadException(Throwable t) {
		// Wrapping only a cause leaves metadata and repository null and sets an empty message.
		this(null, null, t, "");
	}
	
	/**
	 * Takes no cause and leaves targetRepository null.
	 */
	public XMOntologyLoadException(XMOntologyMetadata ontologyMetadata, String message) {
		super(message);
		
		this.ontologyMetadata = ontologyMetadata; 
	}
	
	public XMOntologyLoadException(XMOntologyMetadata ontologyMetadata, Throwable cause, String message) {
		this(ontologyMetadata, null, cause, message);
	}
	
	public XMOntologyLoadException(XMOntologyMetadata ontologyMetadata, URI targetRepository, Throwable cause, String message) {
		super(message, cause);
		
		this.targetRepository = targetRepository;
		this.ontologyMetadata = ontologyMetadata;
	}
	
	public XMOntologyMetadata getOntologyMetadata() {
		return ontologyMetadata;
	}
	
	public URI getTargetRepository() {
		return targetRepository;
	}
}

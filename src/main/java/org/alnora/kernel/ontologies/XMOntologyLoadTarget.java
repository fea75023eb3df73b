/*
 * Pairs an ontology URI with a repository ontology, both set through setters after construction,
 * and compares such pairs by value.
 */
package org.alnora.kernel.ontologies;

import java.net.URI;

import org.alnora.oms.model.api.IOntology;

public class XMOntologyLoadTarget {
	private URI ontology;
	private IOntology repository;
	
	public XMOntologyLoadTarget() {}

	public URI getOntology() {
		return ontology;
	}

	public void setOntology(URI ontology) {
		this.ontology = ontology;
	}

	public IOntology getRepository() {
		return repository;
	}

	public void setRepository(IOntology repository) {
		this.repository = repository;
	}
	
	public boolean equals(Object obj) {
		boolean equals = this == obj; 
		
		if (!equals && obj != null && obj instanceof XMOntologyLoadTarget) {
			XMOntologyLoadTarget target = (XMOntologyLoadTarget) obj;
			// Equal only when both ontology URIs match and are non-null and both repositories are
			// non-null with equal getUri() values, so two distinct targets with any null part
			// never compare equal.
			equals = ontology != null && ontology.equals(target.getOntology()) && repository != null && target.getRepository() != null && repository.getUri().equals(target.getRepository().getUri());
		}
		
		return equals;
	}
	
	public int hashCode() {
		// With a null repository the identity hash is used, which stays consistent because equals
		// then holds only for the same instance.
		return (ontology != null? ontology.hashCode() : 0) + (repository != null? repository.getUri().hashCode() : super.hashCode());
	}
}

package org.alnora.oms.persistence;

import java.util.Map;

import org.alnora.oms.model.api.IOntology;

/**
 * A registry of repositories. The parameter maps name a repository by the key "ontology.uri"
 * (a URI, or its string form) and its kind by "ontology.type"; the type is kept with the
 * repository, so loading needs the URI alone.
 */
public interface IKbConnection {

    /**
     * Needs both URI and type; the type is stored with the repository, and an existing URI fails.
     */
    IOntology createOntology(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException, OntologyCreationException;

    IOntology loadOntology(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException, OntologyLoadException;

    /**
     * An existing repository keeps its stored type; the given type counts only when creating.
     */
    IOntology loadOrCreateOntology(Map<String, Object> parameters) throws MissingParameterException, InvalidParameterException, OntologyCreationException;

    /**
     * Gives the ontology back; the repository itself stays open while other ontologies or
     * sessions still use it.
     */
    void closeOntology(IOntology ontology);

    /**
     * Removes a repository and its data; it must not be in use.
     */
    void deleteOntology(String uri) throws OntologyDeletionException;
}

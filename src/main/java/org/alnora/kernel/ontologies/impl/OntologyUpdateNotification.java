package org.alnora.kernel.ontologies.impl;

import java.net.URI;
import java.util.Set;

import org.alnora.kernel.ontologies.XMOntologyMetadata;

/**
 * An object modelling the update of an ontology. The following information is represented: <br/>
 * - the new ontology, instance of {@link XMOntologyMetadata} <br/>
 * - the list of archive repositories in the session where the ontology has been loaded, in which
 *   the ontology has changed. Note that if during an ontology loading in a session there are no
 *   archive repositories in which the ontology exists, then the list is empty. <br/>
 * - the previous version of the ontology. <br/>
 * An {@link OntologyUpdateNotification} is said to be equal to another if it contains the
 * same ontology, the same previous version and the same set of archive repositories updated.
 */
public interface OntologyUpdateNotification {

    /**
     * The new ontology loaded.
     * @return the ontology loaded.
     */
    XMOntologyMetadata getOntologyUpdated();

    /**
     * The previous version of the updated ontology.
     * @return the previous version.
     */
    String getPreviousVersion();

    /**
     * The archive repositories updated. If there are no archive repositories in which the ontology
     * previously existed, then an empty set of repositories is returned.
     * @return the updated repositories.
     */
    Set<URI> getRepositoriesUpdated();
}

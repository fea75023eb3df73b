/*
 * Holds the updated ontology's metadata, its previous version and the set of updated repository
 * URIs, all given once to the constructor and exposed by the getters. Equality, hash code and the
 * text form are built through the getters, and equals accepts any OntologyUpdateNotification, not
 * only this class.
 */
package org.alnora.kernel.ontologies.impl;

import java.net.URI;
import java.util.Set;

import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.simpleimpl.Helper;

/**
 * Basic implementation of {@link OntologyUpdateNotification}.
 */
public class OntologyUpdateNotificationImpl implements OntologyUpdateNotification {

    private XMOntologyMetadata ontologyUpdated;

    private String previousVersion;

    private Set<URI> repositoriesUpdated;
    /**
     * Instantiates an OntologyUpdateNotification.
     * @param ontologyUpdated the updated ontology.
     * @param previousVersion the previous version of the ontology.
     * @param repositoriesUpdated the updated repositories.
     */
    protected OntologyUpdateNotificationImpl(XMOntologyMetadata ontologyUpdated, String previousVersion, Set<URI> repositoriesUpdated) {
        // The three arguments are passed to the checker together with the names it reports them
        // by.
        Helper.checkNull(null, new Object[]{ontologyUpdated, previousVersion, repositoriesUpdated}, new String[]{"ontologyUpdated", "previousVersion", "repositoryUpdated"}, true);
        this.ontologyUpdated = ontologyUpdated;
        this.previousVersion = previousVersion;
        this.repositoriesUpdated = repositoriesUpdated;
    }

    public XMOntologyMetadata getOntologyUpdated() {
        return ontologyUpdated;
    }

    public String getPreviousVersion() {
        return previousVersion;
    }

    public Set<URI> getRepositoriesUpdated() {
        return repositoriesUpdated;
    }

    /**
     * Two nulls count as equal, a null against a non-null does not, and otherwise the first
     * object's equals decides.
     */
    private boolean equals(Object obj1, Object obj2) {
        if (obj1 != null) {
            return obj1.equals(obj2);
        }
        return obj2 == null;
    }

    public boolean equals(Object obj) {
        // Identity settles it at once; otherwise the two are compared field by field through their
        // getters, previous version first.
        boolean equals = this == obj;
        if (!equals && obj instanceof OntologyUpdateNotification) {
            OntologyUpdateNotification target = (OntologyUpdateNotification)obj;
            equals = equals(getPreviousVersion(), target.getPreviousVersion()) &&
                equals(getOntologyUpdated(), target.getOntologyUpdated()) &&
                equals(getRepositoriesUpdated(), target.getRepositoriesUpdated());
        }
        return equals;
    }

    public int hashCode() {
        // Sums the three field hash codes, so notifications equal in all three fields get the same
        // hash; int overflow simply wraps.
        return getPreviousVersion().hashCode() + getOntologyUpdated().hashCode() + getRepositoriesUpdated().hashCode();
    }

    public String toString() {
        return
        "Ontology update notification:\n" +
            "Ontology uri: " + getOntologyUpdated().getUri() + "\n" +
            "Ontology current version: " + getOntologyUpdated().getVersion() + "\n" +
            "Ontology previous version: " + getPreviousVersion() + "\n" +
            "Repositories updated: " + getRepositoriesUpdated();
    }

}

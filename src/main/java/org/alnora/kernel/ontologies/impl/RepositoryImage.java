package org.alnora.kernel.ontologies.impl;

import java.util.List;

import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IResource;

/**
 * Helper class that is to used to store the image storage of a {@link org.alnora.oms.model.api.IOntology}
 * inside a {@link org.alnora.oms.persistence.ISession}.
 */
class RepositoryImage {

    /**
     * Subject of the repository.
     */
    public INamedIndividual subject;
    /**
     * List of statements in the repository image.
     */
    public List<IResource> statements;
}

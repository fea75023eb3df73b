package org.alnora.oms.model.api;

/**
 * An individual; when it is not an {@link INamedIndividual} it is a blank node.
 */
public interface IIndividual extends IResource {

    /**
     * The blank node label, or the URI of a named individual.
     */
    String getLabel();
}

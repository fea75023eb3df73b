package org.alnora.oms.model.api;

/**
 * A statement. Two statements are equal when source, property and target are equal, whatever
 * ontology they come from; the URI does not take part.
 */
public interface IPropertyMember {

    /**
     * The URI naming (reifying) this statement in its ontology; null for an inferred statement.
     */
    String getUri();

    IResource getSource();

    IProperty getProperty();

    /**
     * May be an individual or a literal; check the type before casting.
     */
    IResource getTarget();
}

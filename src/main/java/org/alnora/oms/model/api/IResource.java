package org.alnora.oms.model.api;

/**
 * A node of a statement. toString() gives its plain form: the URI of a named node, the label of a
 * blank node, the lexical value of a literal. Nodes are values: they may be used with any ontology.
 */
public interface IResource {
}

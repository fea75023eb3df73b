package org.alnora.simpleimpl.indexers.sparqlresults;

/**
 * Head element of SPARQL query results; currently has no content.
 */
public class Head {
}

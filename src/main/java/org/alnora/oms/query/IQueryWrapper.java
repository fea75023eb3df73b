package org.alnora.oms.query;

public interface IQueryWrapper {

    /**
     * The query text, in the language the evaluator was obtained for.
     */
    String getQuery();

    /**
     * Base URI to resolve relative URIs in the query; may be null.
     */
    String getBaseUri();
}

/*
 * Immutable pair of a query string and the base URI for resolving relative URIs; neither value is
 * checked, so either may be null.
 */
package org.alnora.oms.query;

public class QueryWrapper implements IQueryWrapper {
    private final String query;
    private final String baseUri;

    public QueryWrapper(String query, String baseUri) {
        this.query = query;
        this.baseUri = baseUri;
    }

    public String getQuery() {
        return query;
    }

    public String getBaseUri() {
        return baseUri;
    }
}

package org.alnora.oms.query;

/**
 * Thrown when a query cannot be parsed or evaluated.
 */
public class QueryException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor keeps the parser or store failure as the cause.
     */
    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}

package org.alnora.oms.persistence.dao;

/**
 * Thrown when no query evaluator exists for the requested query language.
 */
public class QueryEvaluatorUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryEvaluatorUnavailableException(String message) {
        super(message);
    }
}

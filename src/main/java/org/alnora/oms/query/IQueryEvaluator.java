/*
 * Runs a wrapped query and returns its solutions, or throws QueryException.
 */
package org.alnora.oms.query;

public interface IQueryEvaluator {

    IQueryResult evaluate(IQueryWrapper query) throws QueryException;
}

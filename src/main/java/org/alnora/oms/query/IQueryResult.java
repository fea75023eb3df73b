package org.alnora.oms.query;

import java.util.Set;

/**
 * Result of one IQueryEvaluator.evaluate call; the solutions are read through getResult.
 */
public interface IQueryResult {

    /**
     * One tuple per solution, in the order the store gives them.
     */
    Set<ITuple> getResult();
}

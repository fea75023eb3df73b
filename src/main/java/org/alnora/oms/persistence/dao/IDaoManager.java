package org.alnora.oms.persistence.dao;

import org.alnora.oms.query.IQueryEvaluator;

public interface IDaoManager {

    /**
     * Fails while the session cannot hand out a DAO, for instance once it is closed.
     */
    IPropertyMemberAxiomDao getPropertyMemberDao() throws DaoUnavailableException;

    /**
     * @param queryLanguage 0 for SPARQL, the only one there is.
     */
    IQueryEvaluator getAvailableEvaluator(int queryLanguage) throws QueryEvaluatorUnavailableException;
}

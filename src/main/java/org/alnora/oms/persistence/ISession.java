package org.alnora.oms.persistence;

import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.dao.IDaoManager;

/**
 * Work on one ontology. Outside a transaction every change is committed at once.
 */
public interface ISession {

    IDaoManager getDaoManager();

    /**
     * Changes stay pending until commit; closing the session rolls them back.
     */
    ITransaction beginTransaction();

    IOntology getOntology();

    boolean isOpen();

    /**
     * Rolls back an open transaction; closing twice does nothing.
     */
    void close();
}

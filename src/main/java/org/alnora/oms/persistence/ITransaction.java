package org.alnora.oms.persistence;

/**
 * Both methods throw DatasourceException on store failures; rollback after commit does nothing.
 */
public interface ITransaction {

    /**
     * Rollback after commit does nothing, so rolling back in a finally block after commit is
     * harmless.
     */
    void commit();

    void rollback();
}

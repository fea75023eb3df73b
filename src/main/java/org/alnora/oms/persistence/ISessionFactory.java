/*
 * Opens a session for one ontology of the given connection.
 */
package org.alnora.oms.persistence;

import org.alnora.oms.model.api.IOntology;

public interface ISessionFactory {

    ISession openSession(IKbConnection connection, IOntology ontology) throws OpenSessionException;
}

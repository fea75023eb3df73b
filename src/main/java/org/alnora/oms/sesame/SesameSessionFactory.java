package org.alnora.oms.sesame;

import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OpenSessionException;

/**
 * Opens sessions on ontologies of a SesameKbConnection; the ontology knows its connection.
 */
public class SesameSessionFactory implements ISessionFactory {

    public ISession openSession(IKbConnection connection, IOntology ontology) throws OpenSessionException {
        // Only the ontology is consulted. An ontology that is not a SesameOntology fails here with
        // ClassCastException.
        return ((SesameOntology) ontology).openSession();
    }
}

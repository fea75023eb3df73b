/*
 * Checks how the Sesame connection tracks who holds a repository. A repository loaded twice stays
 * readable after one holder closes it and cannot be deleted while any holder remains. Once all
 * holders close, it reloads with its data intact, and after deletion it can no longer be loaded.
 */
package org.alnora.oms.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.OntologyDeletionException;
import org.alnora.oms.persistence.OntologyLoadException;
import org.junit.Rule;
import org.junit.Test;

public class SesameKbConnectionTest {
    @Rule
    public OmsFixture oms = new OmsFixture();

    @Test
    public void repositoryStaysOpenForOtherHoldersAndIsDeletedOnceClosed() throws Exception {
        IOntology first = oms.create("urn:test:r", OmsFixture.RDF_XML);
        // Loading by URI alone, with no type, makes a second holder of the same repository.
        IOntology second = oms.connection.loadOntology(OmsFixture.parameters("urn:test:r", null));
        oms.connection.closeOntology(first);
        // Two statements: the type and the name from RDF_XML.
        assertEquals(2, oms.statements(second).size());
        try {
            oms.connection.deleteOntology("urn:test:r");
            fail("deleted while in use");
        } catch (OntologyDeletionException e) {
            // still held by second
        }
        oms.connection.closeOntology(second);
        // Reloading after every holder has closed shows that closing does not drop the stored
        // data.
        IOntology reloaded = oms.connection.loadOntology(OmsFixture.parameters("urn:test:r", null));
        assertEquals(2, oms.statements(reloaded).size());
        oms.connection.closeOntology(reloaded);
        oms.connection.deleteOntology("urn:test:r");
        try {
            oms.connection.loadOntology(OmsFixture.parameters("urn:test:r", null));
            fail("loaded a deleted repository");
        } catch (OntologyLoadException e) {
            // gone
        }
    }

}

package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;

import org.alnora.kernel.XMException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.InvalidParameterException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.oms.sesame.OmsFixture;
import org.junit.Rule;
import org.junit.Test;

public class SemUtilsTest {
    private static final String EX = OmsFixture.EX;

    @Rule
    public OmsFixture oms = new OmsFixture();

    @Test
    public void copiesAndRemovesStatementsBetweenRepositories() throws Exception {
        IOntology source = oms.create("urn:test:source", OmsFixture.RDF_XML);
        ISession session = oms.sessionFactory.openSession(oms.connection, source);
        IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
        IPropertyMember named = dao.find(source.createNamedIndividual(EX + "a"), source.createProperty(EX + "name"), source.createStringLiteral("Alpha", null));
        dao.insert(source.createNamedIndividual(EX + "a"), source.createProperty(EX + "name"), source.createStringLiteral("Alpha", null),
                dao.createProvenance(source.createNamedIndividual(EX + "agent"), 0.5, new Date(), source.createNamedIndividual(EX + "doc")));
        session.close();
        oms.connection.closeOntology(source);
        oms.connection.closeOntology(oms.create("urn:test:target", null));

        HashMap<String, String> copied = SemUtils.copyStatements(oms.connection, oms.sessionFactory, new URI("urn:test:source"), new URI("urn:test:target"));

        assertEquals(2, copied.size());
        IOntology target = oms.connection.loadOntology(OmsFixture.parameters("urn:test:target", null));
        assertTrue(SemUtils.isInstance(EX + "a", EX + "Thing", target, oms.connection, oms.sessionFactory));
        assertFalse(SemUtils.isInstance(EX + "a", EX + "Other", target, oms.connection, oms.sessionFactory));
        assertTrue(SemUtils.statementExists(EX + "a", "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", EX + "Thing", target, oms.connection, oms.sessionFactory));
        session = oms.sessionFactory.openSession(oms.connection, target);
        dao = session.getDaoManager().getPropertyMemberDao();
        IPropertyMember copy = dao.findByUri(copied.get(named.getUri()));
        assertEquals(named, copy);
        assertEquals(0.5, dao.getProvenances(copy).iterator().next().getConfidence(), 0);
        session.close();

        HashMap<String, String> removed = SemUtils.removeStatements(oms.connection, oms.sessionFactory, new URI("urn:test:source"), target);

        assertEquals(copied, removed);
        assertEquals(0, oms.statements(target).size());
        session = oms.sessionFactory.openSession(oms.connection, target);
        assertNull(session.getDaoManager().getPropertyMemberDao().findByUri(copy.getUri()));
        session.close();
    }

    @Test
    public void unknownRepositoryTypeFails() throws Exception {
        try {
            SemUtils.createEmptyRepository(oms.connection, new URI("urn:test:r"), "urn:sesame2/repository_types/unknown");
            fail("created a repository of an unknown type");
        } catch (XMException e) {
            assertTrue(e.getCause() instanceof InvalidParameterException);
        }
    }
}

package org.alnora.kernel.kbfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Date;
import java.util.List;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.kbfacade.dto.XMRDFProvenance;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.OntologyLoadException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.oms.sesame.OmsFixture;
import org.alnora.oms.sesame.SesameKbConnection;
import org.alnora.simpleimpl.utils.Ontoloader;
import org.alnora.simpleimpl.utils.SemUtils;
import org.junit.Rule;
import org.junit.Test;

public class XMKBFacadeImplTest {
    private static final String EX = OmsFixture.EX;

    @Rule
    public OmsFixture oms = new OmsFixture();

    /**
     * A local domain repository with one statement carrying provenance, and a local COMM
     * repository annotating that statement by its URI.
     */
    private void createLocalRepositories(URI domain, URI comm) throws Exception {
        IOntology local = SemUtils.createRepository(oms.connection, domain, SesameKbConnection.RDFS_MEMORY_STORE);
        ISession session = oms.sessionFactory.openSession(oms.connection, local);
        IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
        String statement = dao.insert(local.createNamedIndividual(EX + "a"), local.createProperty(EX + "name"), local.createStringLiteral("Alpha", null),
                dao.createProvenance(local.createNamedIndividual(EX + "agent"), 1.0, new Date(), local.createNamedIndividual(EX + "doc"))).getUri();
        session.close();
        oms.connection.closeOntology(local);
        SemUtils.createAndImportRepository(oms.connection, comm, SesameKbConnection.NATIVE_STORE, new XMRDFModel(new URI(Ontoloader.DEFAULTFORMAT),
                "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"" + EX + "annotation\">"
                + "<about xmlns=\"" + EX + "\" rdf:resource=\"" + statement + "\"/></rdf:Description></rdf:RDF>"));
    }

    @Test
    public void addsThenRemovesAnnotations() throws Exception {
        IOntology shared = oms.connection.createOntology(OmsFixture.parameters("urn:test:shared", SesameKbConnection.RDFS_MEMORY_STORE));
        IOntology comm = oms.create("urn:test:comm", null);
        URI localDomain = new URI("urn:test:local-domain");
        URI localComm = new URI("urn:test:local-comm");
        createLocalRepositories(localDomain, localComm);
        XMKBFacadeImpl facade = new XMKBFacadeImpl(shared, oms.connection, oms.sessionFactory);

        facade.addAnnotations(localDomain, localComm, shared, comm);

        List<IPropertyMember> annotations = oms.statements(comm);
        assertEquals(1, annotations.size());
        ISession session = oms.sessionFactory.openSession(oms.connection, shared);
        IPropertyMember annotated = session.getDaoManager().getPropertyMemberDao().findByUri(annotations.get(0).getTarget().toString());
        session.close();
        assertEquals("Alpha", annotated.getTarget().toString());
        XMRDFProvenance[] provenances = facade.getProvenanceLiteral(EX + "a", EX + "name", "Alpha", null, null, null);
        assertEquals(1, provenances.length);
        assertEquals(EX + "agent", provenances[0].getAgent());

        facade.removeAnnotations(localDomain, localComm, shared, comm);

        assertEquals(0, oms.statements(shared).size());
        assertEquals(0, oms.statements(comm).size());
        try {
            facade.getProvenanceLiteral(EX + "a", EX + "name", "Alpha", null, null, null);
            fail("found a removed statement");
        } catch (XMKBFacadeException e) {
            // non existent statement
        }
        facade.shutdown();
        try {
            oms.connection.loadOntology(OmsFixture.parameters(localComm + "_synchronized", null));
            fail("the synchronized COMM copy was kept");
        } catch (OntologyLoadException e) {
            // deleted by removeAnnotations
        }
    }
}

/*
 * Stores one literal statement with its provenance directly through a session on the shared KB,
 * then reads that provenance back through the KB facade. The random namespace of each test
 * instance keeps statements from other runs over the same data folder out of the results.
 */
package org.alnora.kernel.kbfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.UUID;

import org.alnora.KernelContext;
import org.alnora.kernel.handlers.XMKBFacade;
import org.alnora.kernel.kbfacade.dto.XMRDFProvenance;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.junit.Test;

/** Provenance of a literal statement of the shared knowledge base, through the context's KB facade. */
public class XMKBFacadeImplTest {

	private final String ex = "http://example.org/" + UUID.randomUUID() + "#";

	@Test
	public void provenanceOfALiteral() throws Exception {
		IOntology kb = KernelContext.bean("sharedKb");
		ISession session = KernelContext.session(kb);
		try {
			IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
			dao.insert(kb.createNamedIndividual(ex + "a"), kb.createProperty(ex + "name"), kb.createStringLiteral("Alpha", null),
					dao.createProvenance(kb.createNamedIndividual(ex + "agent"), 0.5, new Date(), kb.createNamedIndividual(ex + "doc")));
		} finally {
			// The session is closed in finally even if the insert fails.
			session.close();
		}
		XMKBFacade facade = KernelContext.bean("kbFacade");

		// With the last three arguments null, the one stored statement must give exactly one
		// provenance, with the agent inserted above.
		XMRDFProvenance[] provenances = facade.getProvenanceLiteral(ex + "a", ex + "name", "Alpha", null, null, null);
		assertEquals(1, provenances.length);
		assertEquals(ex + "agent", provenances[0].getAgent());
		try {
			// A value that was never stored makes the facade throw XMKBFacadeException rather than
			// return an empty array.
			facade.getProvenanceLiteral(ex + "a", ex + "name", "Beta", null, null, null);
			fail("found a statement never stored");
		} catch (XMKBFacadeException expected) {
		}
	}
}

package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.alnora.kernel.XMException;
import org.alnora.oms.persistence.InvalidParameterException;
import org.alnora.oms.sesame.OmsFixture;
import org.junit.Rule;
import org.junit.Test;

public class SemUtilsTest {
    @Rule
    public OmsFixture oms = new OmsFixture();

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

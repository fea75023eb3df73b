package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    private static int compare(String a, String b) {
        return Version.parseVersion(a).compareTo(Version.parseVersion(b));
    }

    @Test
    public void missingPartsAreZeroAndNumbersCompareNumerically() {
        assertEquals("1.0.0", Version.parseVersion(" 1 ").toString());
        assertEquals("1.2.3.rc-1_b", Version.parseVersion("1.2.3.rc-1_b").toString());
        assertEquals(0, compare("1.2", "1.2.0"));
        assertTrue(compare("1.10", "1.9") > 0);
        assertTrue(compare("1.2.3", "1.2.3.a") < 0);
        assertTrue(compare("2.0.0.a", "2.0.0.b") < 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedVersionIsRejected() {
        Version.parseVersion("1..2");
    }
}

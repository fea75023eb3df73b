package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.StringReader;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void zipThenUnzipRestoresTheTree() throws Exception {
        File source = Utils.createTempDirectory();
        File target = Utils.createTempDirectory();
        try {
            Utils.writeFile(new File(source, "content.xml"), new StringReader("<a>\u00e9</a>"));
            new File(source, "Pictures/sub").mkdirs();
            FileUtils.writeByteArrayToFile(new File(source, "Pictures/sub/p.bin"), new byte[] { 0, 1, 2 });

            Utils.unzip(Utils.zip(source.getAbsolutePath()), target.getAbsolutePath());

            assertEquals("<a>\u00e9</a>", FileUtils.readFileToString(new File(target, "content.xml"), "UTF-8"));
            assertEquals(3, FileUtils.readFileToByteArray(new File(target, "Pictures/sub/p.bin")).length);
        } finally {
            Utils.deleteDirectory(source);
            Utils.deleteDirectory(target);
        }
        assertFalse(source.exists());
    }
}

/*
 * Wraps one image in a zipped HTML page. It first checks that the input mime matches the image
 * extension set by a subclass and that the output mime matches the zipped-HTML extension. It then
 * writes a page whose IMG tag names the image, and the image itself, into a fresh temp directory,
 * zips that directory and removes it. When infos[0] is given, both file names come from its hash,
 * so the same infos[0] always yields the same names. Subclasses supply the extension and the
 * logger.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

public abstract class FromImageToHtmlZippedConverter implements DocumentConverterStrategy {

    /**
     * Extension that the input mime must match and that the image file name ends with; a subclass
     * constructor sets it before convertDocument runs its mime checks.
     */
    protected String imageFileExtension;

    /**
     * @inheritDoc
     */
    public InputStream convertDocument(InputStream inputDocument, String inputMime, String outputMime, String... infos)
            throws ConversionException {
        Helper.checkNull(getLogger(), new Object[]{inputDocument, inputMime, outputMime},
                new String[]{Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE, Messages.OUTPUT_MIME_PREFIX_MESSAGE}, true);
        Helper.checkEmpty(getLogger(), inputMime, Messages.INPUT_MIME_PREFIX_MESSAGE, true);
        Helper.checkEmpty(getLogger(), outputMime, Messages.OUTPUT_MIME_PREFIX_MESSAGE, true);
        HelperConverters.checkMime(inputMime, imageFileExtension);
        HelperConverters.checkMime(outputMime, MimeType.HTMLZ.getFileExtension());
        getLogger().info("running converter");
        try {
            // creates a temp directory to zip the html file
            File tempDirConverted = File.createTempFile("xmedia_html_", "");
            // createTempFile only reserves a unique name; deleting that file and making a
            // directory with the same name yields a fresh, empty working directory.
            tempDirConverted.delete();
            tempDirConverted.mkdir();
            // creates the html file new and unique even the temporary directory
            File tempFileConverted = null;
            if (infos != null && infos.length >= 1) {
                try {
                    // Hashing infos[0] gives a stable html name, so repeated calls with the same
                    // value produce the same entry name inside the zip.
                    tempFileConverted = new File(tempDirConverted, "xmedia_" + Utils.getHash(infos[0]) + ".html");
                } catch (NoSuchAlgorithmException e) {
                    getLogger().error(e, e);
                    // falls back to a temporary html file name
                    tempFileConverted = File.createTempFile("xmedia_", ".html", new File(tempDirConverted.getAbsolutePath()));
                }
            } else {
                tempFileConverted = File.createTempFile("xmedia_", ".html", new File(tempDirConverted.getAbsolutePath()));
            }
            // creates the image file name by hash
            String imageId = null;
            if (infos != null && infos.length >= 1) {
                try {
                    imageId = "xmedia_" + Utils.getHash(infos[0]) + "." + imageFileExtension;
                } catch (NoSuchAlgorithmException e) {
                    getLogger().error(e, e);
                    // in anyway we try to generate always the same image
                    imageId = "xmedia_001." + imageFileExtension;
                }
            } else {
                // Without infos[0] the image is always named xmedia_001 plus the extension, while
                // the html name stays random from createTempFile.
                imageId = "xmedia_001." + imageFileExtension;
            }
            // creates the html file
            String html = getHtml(imageId);
            // writes the html file
            Utils.writeFile(tempFileConverted, new StringReader(html));
            // adds the image file to the same temp directory
            File tempImage = new File(tempDirConverted, imageId);
            // writes the image file
            Utils.writeFile(tempImage, inputDocument);
            // zips the directory
            InputStream retIS = Utils.zip(tempDirConverted.getAbsolutePath());
            // removes the directory
            if (!Utils.deleteDirectory(tempDirConverted.getAbsoluteFile())) {
                // A failed removal is only logged; the zip has already been made from the
                // directory, and that stream is still returned.
                getLogger().warn("could not remove temp folder: " + tempDirConverted.getAbsolutePath());
            }
            // returns the zipped directory
            return retIS;
        } catch (IOException e) {
            getLogger().error(e, e);
            throw new ConversionException(e);
        }
    }

    /**
     * SRC holds only the bare imageId, which resolves against the html file's own directory, the
     * same zip directory where the image is written.
     */
    protected String getHtml(String imageId) {
        String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">";
        html += "\n<HTML>";
        html += "\n<HEAD>";
        html += "\n</HEAD>";
        html += "\n<BODY>";
        html += "\n</BODY>";
        html += "\n\t<IMG SRC=\"" + imageId + "\" NAME=\"image1\" ALIGN=LEFT BORDER=0>";
        html += "\n</HTML>";
        return html;
    }

    /**
     * Lets each subclass log under its own class name; every check, info and error in
     * convertDocument goes through it.
     */
    protected abstract Log getLogger();
}

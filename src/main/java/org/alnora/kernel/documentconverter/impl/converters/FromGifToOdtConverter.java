/*
 * Builds an ODT package around a GIF, either embedding the image bytes or inserting a link to the
 * image. Each call copies the unpacked ODT skeleton under odfResourcesPath/imageOdt into a fresh
 * temporary directory. It then writes content.xml there from the contentImageTemp.xml template, so
 * that the picture's xlink:href points at the embedded file or at the link in infos[0], and
 * finally zips and deletes the directory. A link in infos takes precedence over the image bytes;
 * the bytes are embedded only when no infos are given and the image is not empty.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Converter from Gif document to OdtDocument.
 *
 */
public class FromGifToOdtConverter implements DocumentConverterStrategy {

    /** The xPath path for the image. */
    private static final String XLINK_HREF_PICTURE_XPATH =
        "//*[@xlink:href='Pictures/image.jpg']/@xlink:href";

    /** The logger. */
    private static final Log LOG = LogFactory.getLog(FromGifToOdtConverter.class);

    /** The name of the image file. */
    private static final String IMAGE_FILE_NAME = "image.gif";

    /** The image in ODT path. */
    private static final String IMAGE_ODT_UNZIPPED_PATH = "imageOdt";

    /** The images in ODT path. */
    private static final String IMAGES_IN_ODT_PATH = "Pictures";

    /** The "Odf resources path" String. */
    private static final String ODF_RESOURCES_PATH_PREFIX_MESSAGE = "Odf resources path";

    /** The "Information" String. */
    private static final String INFOS_PREFIX_MESSAGE = "Information";

    /** The "Gif link" String. */
    private static final String GIF_LINK_PREFIX_MESSAGE = "Gif link";

    /** The content image temp file name. */
    private static final String CONTENT_IMAGE_TEMP_FILE_NAME = "contentImageTemp.xml";

    /** The content file name. */
    private static final String CONTENT_FILE_NAME = "content.xml";

    /**
     * Root of both the skeleton directory and the content template; it stays null after the
     * no-argument constructor, so setOdfResourcesPath must be called before convertDocument.
     */
    private String odfResourcesPath;

    /**
     * It instantiates a FromGifToOdtConverter.
     */
    public FromGifToOdtConverter() {
    }

    /**
     * It instantiates a FromGifToOdtConverter.
     *
     * @param odfResourcesPath the path of the odf resources.
     *
     * @throws NullPointerException if <code>odfResourcesPath</code> is <code>null</code>
     * @throws IllegalArgumentException if <code>odfResourcesPath</code> is empty
     */
    public FromGifToOdtConverter(final String odfResourcesPath) {
        // Same checks as the setter, so a value stored through either path is a non-null,
        // non-empty string.
        Helper.checkNull(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        this.odfResourcesPath = odfResourcesPath;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream convertDocument(InputStream inputDocument,
            final String inputMime, final String outputMime, final String ... infos)
    throws ConversionException {
        Helper.checkNull(LOG, new Object[]{inputDocument, inputMime, outputMime},
                new String[]{Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE,
                Messages.OUTPUT_MIME_PREFIX_MESSAGE}, true);
        // The mime types are checked by HelperConverters against the GIF and ODT file extensions.
        HelperConverters.checkMime(inputMime, MimeType.GIF.getFileExtension());
        HelperConverters.checkMime(outputMime, MimeType.ODT.getFileExtension());

        LOG.info("Gif --> ODT conversion begins.");
        String odtImageDir = this.odfResourcesPath + File.separator + IMAGE_ODT_UNZIPPED_PATH;
        File odtImageCopy = null;
        try{
            // each conversion works on its own copy of the unpacked ODT skeleton, so that concurrent
            // conversions do not write into each other's files
            odtImageCopy = Utils.createTempDirectory();
            FileUtils.copyDirectory(new File(odtImageDir), odtImageCopy);
            // From here on all writes go to the copy, while the template contentImageTemp.xml is
            // still read from odfResourcesPath itself.
            odtImageDir = odtImageCopy.getAbsolutePath();
            // read whole, so that available() tells an empty image from one not yet arrived
            inputDocument = new ByteArrayInputStream(IOUtils.toByteArray(inputDocument));
            InputStream res = null;
            // Choice of output: any info means a link from infos[0]; otherwise a non-empty image
            // is embedded; with neither, insertLink gets the empty infos and throws
            // IllegalArgumentException, which is not wrapped into a ConversionException.
            if (infos.length != 0){
                res = this.insertLink(odtImageDir, infos);
            }else if (inputDocument.available() > 0){
                res = this.embedImage(inputDocument, odtImageDir);
            }else{
                res = this.insertLink(odtImageDir, infos);
            }
            LOG.info("Gif --> ODT conversion is over.");
            return res;
        }catch (final FileNotFoundException e) {
            LOG.error(e);
            throw new ConversionException(e);
        }catch (final IOException e) {
            LOG.error(e);
            throw new ConversionException(e);
        }catch (final DocumentException e) {
            LOG.error(e);
            throw new ConversionException(e);
        }finally{
            // Removes the working copy on every path; deleteQuietly does nothing for a null copy
            // when the temp directory could not be created.
            FileUtils.deleteQuietly(odtImageCopy);
        }
    }

    /**
     * Writes content.xml in the working copy so that the picture's href is the given link, then
     * zips the copy; the GIF bytes are not used. Example: with infos[0] = images/a.gif, the
     * template's href Pictures/image.jpg becomes images/a.gif.
     */
    private InputStream insertLink(final String odtImageDir, final String ... infos)
    throws FileNotFoundException, DocumentException, IOException{
        File contentTemp = null;
        File content = null;
        FileReader contentReader = null;
        FileWriter contentWriter = null;
        XMLWriter writer = null;
        try{
            Helper.checkNull(LOG, infos, INFOS_PREFIX_MESSAGE, true);
            if (infos.length < 1){
                throw new IllegalArgumentException("Gif link is not present in information.");
            }
            Helper.checkNull(LOG, infos[0], GIF_LINK_PREFIX_MESSAGE, true);
            Helper.checkEmpty(LOG, infos[0], GIF_LINK_PREFIX_MESSAGE, true);

            contentTemp = new File(this.odfResourcesPath + File.separator +
                    FromGifToOdtConverter.CONTENT_IMAGE_TEMP_FILE_NAME);
            content = new File(odtImageDir + File.separator + FromGifToOdtConverter.CONTENT_FILE_NAME);
            final SAXReader xmlReader = new SAXReader(false);
            contentReader = new FileReader(contentTemp);
            final Document doc = xmlReader.read(contentReader);
            // The XPath finds the xlink:href attribute whose value is the placeholder
            // Pictures/image.jpg, and setText replaces that attribute's value.
            final Node node = doc.selectSingleNode(FromGifToOdtConverter.XLINK_HREF_PICTURE_XPATH);
            node.setText(infos[0]);

            contentWriter = new FileWriter(content);
            writer = new XMLWriter(contentWriter);
            writer.write(doc);
            // Closing the writer flushes content.xml to disk before the directory is zipped.
            writer.close();
            return Utils.zip(odtImageDir);
        } finally{
            if (contentReader != null){
                contentReader.close();
            }
            if (contentWriter != null){
                contentWriter.close();
                // After the zip call, the template is copied over content.xml in the working copy,
                // so the directory again holds the template's content.
                FileUtils.copyFile(contentTemp, content);
            }
            if (writer != null){
                writer.close();
            }
        }
    }

    /**
     * Copies the GIF to Pictures/image.gif in the working copy, points the placeholder href at
     * that relative path, and zips the directory.
     */
    private InputStream embedImage(final InputStream inputDocument, final String odtImageDir)
    throws FileNotFoundException,
    IOException, DocumentException{
        File fileImageOut = null;
        FileOutputStream imageOut = null;
        XMLWriter writer = null;
        FileReader contentReader = null;
        FileWriter contentWriter = null;
        File contentTemp = null;
        File content = null;
        try{
            final String imageOutPath = odtImageDir + File.separator + IMAGES_IN_ODT_PATH +
            File.separator + FromGifToOdtConverter.IMAGE_FILE_NAME;
            fileImageOut = new File(imageOutPath);
            imageOut = new FileOutputStream(imageOutPath);
            // The whole stream is copied; the caller has already buffered it in memory.
            IOUtils.copy(inputDocument, imageOut);

            contentTemp = new File(this.odfResourcesPath + File.separator +
                    FromGifToOdtConverter.CONTENT_IMAGE_TEMP_FILE_NAME);
            content = new File(odtImageDir + File.separator + FromGifToOdtConverter.CONTENT_FILE_NAME);
            final SAXReader xmlReader = new SAXReader(false);
            contentReader = new FileReader(contentTemp);
            final Document doc = xmlReader.read(contentReader);
            final Node node = doc.selectSingleNode(FromGifToOdtConverter.XLINK_HREF_PICTURE_XPATH);
            node.setText(IMAGES_IN_ODT_PATH + "/" + IMAGE_FILE_NAME);

            contentWriter = new FileWriter(content);
            writer = new XMLWriter(contentWriter);
            writer.write(doc);
            writer.close();
            return Utils.zip(odtImageDir);
        } finally{
            if (imageOut != null){
                imageOut.close();
            }
            if (fileImageOut != null && fileImageOut.exists()){
                // The copied image is removed after the zip call has returned, and also when an
                // earlier step failed.
                FileUtils.forceDelete(fileImageOut);
            }
            if (contentReader != null){
                contentReader.close();
            }
            if (contentWriter != null){
                contentWriter.close();
                FileUtils.copyFile(contentTemp, content);
            }
            if (writer != null){
                writer.close();
            }
        }
    }

    /**
     * Return the path of the odf resources.
     *
     * @return the path of the odf resources.
     */
    public String getOdfResourcesPath() {
        return this.odfResourcesPath;
    }

    /**
     * Set the path of the odf resources.
     *
     * @param odfResourcesPath the path of the odf resources.
     *
     * @throws NullPointerException if <code>odfResourcesPath</code> is <code>null</code>
     * @throws IllegalArgumentException if <code>odfResourcesPath</code> is empty
     */
    public void setOdfResourcesPath(final String odfResourcesPath) {
        // Only later conversions see the new value, since each conversion reads the field when it
        // builds its paths.
        Helper.checkNull(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        this.odfResourcesPath = odfResourcesPath;
    }
}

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
 * <p>&nbsp;This strategy takes in input a Jpeg image than it produces an odt
 * document, inserting such a Jpeg image into it.</p>
 * <p>&nbsp;If in <em>infos</em> it is defined the link to a Jpeg resource,
 * this is used as link. Otherwise the inner document without any modification
 * is inserted into the output odt.</p>
 */
public class FromJpegToOdtConverter implements DocumentConverterStrategy {

    /**
     * XPath expression
     */
    private static final String XLINK_HREF_PICTURE_XPATH =
            "//*[@xlink:href='Pictures/image.jpg']/@xlink:href";

    private static final Log LOG = LogFactory.getLog(FromJpegToOdtConverter.class);

    /**
     * Jpeg image file name inside both odt packet and file system
     */
    private static final String IMAGE_FILE_NAME = "image.jpg";

    /**
     * Directory of the unzipped odt, relative to the odf resources path
     */
    private static final String IMAGE_ODT_UNZIPPED_PATH = "imageOdt";

    /**
     * File system name representing the images inside odt document
     */
    private static final String IMAGES_IN_ODT_PATH = "Pictures";

    /**
     * Prefix constant message to print in exception when Odf resources path is not present
     */
    private static final String ODF_RESOURCES_PATH_PREFIX_MESSAGE = "Odf resources path";

    /**
     * Prefix constant message to print in exception when informations are not present
     */
    private static final String INFOS_PREFIX_MESSAGE = "Information";

    /**
     * Prefix constant message to print in exception when jpeg link is not present
     */
    private static final String JPEG_LINK_PREFIX_MESSAGE = "Jpeg link";


    /**
     * Template content file used when inserting a link to the jpeg image
     */
    private static final String CONTENT_IMAGE_TEMP_FILE_NAME = "contentImageTemp.xml";

    /**
     * Content file name inside odt resources directory
     */
    private static final String CONTENT_FILE_NAME = "content.xml";

    /**
     * File system absolute path where the resources necessary for converting a odt document
     * into odf and vice versa are stored.
     */
    private String odfResourcesPath;

    /**
     * Constructor used only for setter injection later.<br>
     * The <code>odfResourcesPath</code> property must be injected.
     */
    public FromJpegToOdtConverter() {
    }

    /**
     * This constructor allows to specify the directory where the resources for building
     * an odt file are stored.
     *
     * @param odfResourcesPath file system absolute path of the Odf resources directory
     */
    public FromJpegToOdtConverter(String odfResourcesPath) {
        Helper.checkNull(LOG,
                odfResourcesPath,
                ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG,
                odfResourcesPath,
                ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        this.odfResourcesPath = odfResourcesPath;
    }

    /**
     * @inheritDoc The only <i>inMime</i> and <i>outMime</i> accepted are <em>jpeg</em>
     *             and <em>odt</em> respectively
     */
    public InputStream convertDocument(InputStream inputDocument,
                                       String inputMime,
                                       String outputMime, String... infos) throws ConversionException {
        // checks
        Helper.checkNull(LOG, new Object[]{inputDocument, inputMime, outputMime},
                new String[]{Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE, Messages.OUTPUT_MIME_PREFIX_MESSAGE}, true);
        HelperConverters.checkMime(inputMime, MimeType.JPEG.getFileExtension());
        HelperConverters.checkMime(outputMime, MimeType.ODT.getFileExtension());
        LOG.info("Jpeg --> ODT conversion begins.");
        // fields
        String odtImageDir = odfResourcesPath + File.separator + IMAGE_ODT_UNZIPPED_PATH;
        File odtImageCopy = null;
        try {
            // each conversion works on its own copy of the unpacked ODT skeleton, so that concurrent
            // conversions do not write into each other's files
            odtImageCopy = Utils.createTempDirectory();
            FileUtils.copyDirectory(new File(odtImageDir), odtImageCopy);
            odtImageDir = odtImageCopy.getAbsolutePath();
            // read whole, so that available() tells an empty image from one not yet arrived
            inputDocument = new ByteArrayInputStream(IOUtils.toByteArray(inputDocument));
            InputStream res = null;
            // infos must not be null here, since length is read without a check. Any non-empty
            // infos means a link is inserted and the image data is ignored.
            if (infos.length != 0) {
                // some informations are available. the first one is the link to the jpeg image
                res = insertLink(odtImageDir, infos);
            } else if (inputDocument.available() > 0) {
                // inner document available and there is no reference
                // inside it to a jpeg resource
                // embedding the image in the odt
                res = embedImage(inputDocument, odtImageDir);
            } else {
                // neither a link nor image data: the missing link is reported by insertLink
                res = insertLink(odtImageDir, infos);
            }
            LOG.info("Jpeg --> ODT conversion is over.");
            return res;
        } catch (FileNotFoundException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } catch (IOException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } catch (DocumentException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } finally {
            FileUtils.deleteQuietly(odtImageCopy);
        }
    }

    /**
     * Inserts the informations into the odt document.
     *
     * @param odtImageDir file system location of the odt resources directory
     * @param infos       the first element is the link to the jpeg image
     * @return the odt inserting a link to a jpeg image (which do not exists into the odt resources)
     * @throws FileNotFoundException if content xml file does not exist
     * @throws DocumentException    if some problems occur during xml parsing
     * @throws IOException          if some problems occur during odt zipping
     */
    private InputStream insertLink(String odtImageDir, String... infos)
            throws FileNotFoundException, DocumentException, IOException {
        File contentTemp = null;
        File content = null;
        FileReader contentReader = null;
        FileWriter contentWriter = null;
        XMLWriter writer = null;
        try {
            // information must be present
            Helper.checkNull(LOG, infos, INFOS_PREFIX_MESSAGE, true);
            if (infos.length < 1) {
                throw new IllegalArgumentException(JPEG_LINK_PREFIX_MESSAGE + " is not present in information.");
            }
            // jpeg link must be present into information later
            Helper.checkNull(LOG, infos[0], JPEG_LINK_PREFIX_MESSAGE, true);
            Helper.checkEmpty(LOG, infos[0], JPEG_LINK_PREFIX_MESSAGE, true);
            // content file inside the odf resource directory
            contentTemp = new File(odfResourcesPath + File.separator + CONTENT_IMAGE_TEMP_FILE_NAME);
            // content file inside the exploded odt
            content = new File(odtImageDir + File.separator + CONTENT_FILE_NAME);
            // parsing
            SAXReader xmlReader = new SAXReader(false);
            contentReader = new FileReader(contentTemp);
            Document doc = xmlReader.read(contentReader);
            // The template must contain a node whose xlink:href is exactly 'Pictures/image.jpg';
            // otherwise node is null and setText throws a NullPointerException.
            Node node = doc.selectSingleNode(XLINK_HREF_PICTURE_XPATH);
            node.setText(infos[0]);
            // writing
            contentWriter = new FileWriter(content);
            writer = new XMLWriter(contentWriter);
            writer.write(doc);
            // flushing the content before zipping the extracted directory
            writer.close();
            return Utils.zip(odtImageDir);
        } finally {
            if (contentReader != null) {
                contentReader.close();
            }
            if (contentWriter != null) {
                contentWriter.close();
                // restoring the template content into the exploded odt
                FileUtils.copyFile(contentTemp, content);
            }
            if (writer != null) {
                // double close is not a problem
                writer.close();
            }
        }
    }

    /**
     * Embeds the image inside the odt document.
     *
     * @param inputDocument the inputStream representing the jpeg file
     * @param odtImageDir   file system location of the odt resources directory
     * @return odt document with image embedded into it
     * @throws FileNotFoundException if jpeg image cannot be written into <em>Pictures</em> odt directory
     * @throws IOException          if some problems occur during odt zipping
     */
    private InputStream embedImage(InputStream inputDocument,
                                   String odtImageDir) throws FileNotFoundException, IOException {
        File fileImageOut = null;
        FileOutputStream imageOut = null;
        try {
            // copying image into the odf resource
            String imageOutPath = odtImageDir + File.separator + IMAGES_IN_ODT_PATH + File.separator + IMAGE_FILE_NAME;
            fileImageOut = new File(imageOutPath);
            imageOut = new FileOutputStream(imageOutPath);
            IOUtils.copy(inputDocument, imageOut);
            // zipping resources
            return Utils.zip(odtImageDir);
        } finally {
            if (imageOut != null) {
                // image file is freed, it can be cleaned
                imageOut.close();
            }
            // Deletion runs even when copying or zipping fails, so a partially written image never
            // persists.
            if (fileImageOut != null && fileImageOut.exists()) {
                // the image is still present, we must delete it
                FileUtils.forceDelete(fileImageOut);
            }
        }
    }

    /**
     * Returns the file system absolute path where the resources necessary for converting a odt document
     * into odf and vice versa are stored.
     *
     * @return the odfResourcesPath property
     */
    public String getOdfResourcesPath() {
        return odfResourcesPath;
    }

    /**
     * Sets the file system absolute path where the resources necessary for converting a odt document
     * into odf and vice versa are stored.
     *
     * @param odfResourcesPath the odfResourcesPath property to set
     */
    public void setOdfResourcesPath(String odfResourcesPath) {
        Helper.checkNull(LOG,
                odfResourcesPath,
                ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG,
                odfResourcesPath,
                ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
        this.odfResourcesPath = odfResourcesPath;
    }

}

package org.alnora.kernel.documentconverter.impl.converters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.URI;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.kernel.httpclient.HttpClientException;
import org.alnora.kernel.httpclient.XMHttpClient;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.odf.ODFImage;
import org.alnora.simpleimpl.odf.ODFToolkitException;
import org.alnora.simpleimpl.utils.Utils;

public class FromHtmlToXMediaConverter extends AbstractXMediaConverter {

    private static final Log LOG = LogFactory.getLog(FromHtmlToXMediaConverter.class);

    private static final String UTF_8_ENCODE_FORMAT = "UTF-8";

    private static final String PICTURES_WEB_DIRECTORY_NAME = "PicturesWeb";
    private static final String PICTURES_FILESYSTEM_DIRECTORY_NAME = "PicturesFS";

    private static final String HTTP_CLIENT_PREFIX_MESSAGE = "http client";

    private final XMHttpClient httpClient;

    public FromHtmlToXMediaConverter(DocumentConverterStrategy xmediaConverter, XMHttpClient httpClient) {
        super(xmediaConverter);
        Helper.checkNull(LOG, httpClient, HTTP_CLIENT_PREFIX_MESSAGE, true);
        this.httpClient = httpClient;
    }

    /**
     * Copies the pictures referenced by the odt document into the document itself.
     * The pictures are retrieved at the <em>infos[0]</em> location: when it starts with
     * <em>http</em> they are downloaded into the <em>PicturesWeb</em> directory, otherwise they
     * are copied from the file system into the <em>PicturesFS</em> directory.
     *
     * @param input      the odt document
     * @param outputMime the output mime
     * @param infoPict   here we can specify the location of the pictures (http or file system)
     * @return the converted document, or the input unchanged when no location is given
     * @throws ConversionException if some problems occur during conversion
     */
    @Override
    protected InputStream convertDocument(InputStream input, String outputMime, String... infoPict) throws ConversionException {
        Helper.checkNull(LOG, new Object[]{input, outputMime}, new String[]{INPUT_DOCUMENT_PREFIX_MESSAGE, OUTPUT_MIME_PREFIX_MESSAGE}, true);
        if (infoPict == null || infoPict.length < 1) {
            // nothing to do
            return input;
        }
        try {
            // The input stream can only be read once, so it is buffered in memory and replayed
            // twice: once for the ODF parser and once for the unzip into the temp directory.
            ByteArrayOutputStream odtOutputStream = new ByteArrayOutputStream();
            IOUtils.copy(input, odtOutputStream);

            InputStream forDocument = new ByteArrayInputStream(odtOutputStream.toByteArray());
            InputStream forUnzip = new ByteArrayInputStream(odtOutputStream.toByteArray());
            odtOutputStream.close();


            ODFDocument document = new ODFDocument(forDocument);
            forDocument.close();


            // The unzipped copy of the odt is the working area: downloaded or copied pictures go
            // beside it, content.xml is replaced, and the whole directory is zipped back as the
            // result.
            final File odtUnzippedTempDir = Utils.createTempDirectory();
            final String odtUnzippedTempDirPath = odtUnzippedTempDir.getAbsolutePath();
            Utils.unzip(forUnzip, odtUnzippedTempDirPath);
            forUnzip.close();

            ODFImage[] images = document.getImages();
            String[] pictureFileNames = new String[images.length];
            File picturesDirWeb = new File(odtUnzippedTempDirPath + File.separator + PICTURES_WEB_DIRECTORY_NAME);
            File picturesDirFs = new File(odtUnzippedTempDirPath + File.separator + PICTURES_FILESYSTEM_DIRECTORY_NAME);
            String picturesDirInsideOdt = null;
            // the manifest must list every picture copied into the package
            StringBuilder manifestEntries = new StringBuilder();
            // Only the first info value is used. A location starting with "http" is treated as a
            // web base; any other string is treated as a file system directory.
            if (infoPict[0].startsWith("http")) {
                // pictures will located in the web
                for (int i = 0; i < images.length; i++) {
                    String picturePath = images[i].getPicturePath();
                    try {
                        byte[] imageDownloaded = null;
                        // The picture path is escaped for the request but kept raw for the local
                        // file name, which is URL-encoded below so it is a single flat file name
                        // inside PicturesWeb.
                        String picturePathEscaped = new URI(picturePath, false).toString();
                        // when the request fails, retry without the leading "../", relative to the page
                        try {
                            imageDownloaded = httpClient.executeRequest(infoPict[0], picturePathEscaped).getBody();
                        } catch (HttpClientException e) {
                            // The second attempt runs only for paths starting with "../"; any other
                            // failure leaves this picture out, with its href as it was.
                            if (picturePathEscaped != null && picturePathEscaped.startsWith("../")) {
                                picturePathEscaped = picturePathEscaped.substring(3);
                                imageDownloaded = httpClient.executeRequest(infoPict[0], picturePathEscaped).getBody();
                            } else {
                                throw e;
                            }
                        }
                        // Example: "../img/a b.png" becomes "..%2Fimg%2Fa+b.png", so slashes
                        // cannot create subdirectories or escape PicturesWeb.
                        pictureFileNames[i] = URLEncoder.encode(picturePath, UTF_8_ENCODE_FORMAT);
                        if (!picturesDirWeb.exists()) {
                            picturesDirWeb.mkdir();
                        }
                        OutputStream fileOut = new FileOutputStream(picturesDirWeb.getAbsolutePath() + File.separator + pictureFileNames[i]);
                        IOUtils.write(imageDownloaded, fileOut);
                        fileOut.close();
                        // note that we embed a local path inside the file system
                        picturesDirInsideOdt = PICTURES_WEB_DIRECTORY_NAME;
                        // The href is only rewritten after the file is written, so an image whose
                        // download or write failed keeps its original href.
                        images[i].getDomElement().attribute("href")
                                .setText(picturesDirInsideOdt + "/" + pictureFileNames[i]);
                        manifestEntries.append(manifestEntry(picturesDirInsideOdt + "/" + pictureFileNames[i]));
                    } catch (UnsupportedEncodingException e) {
                        LOG.error("picturePath: " + picturePath);
                        LOG.error(e);
                        // we go on with another image
                    } catch (HttpClientException e) {
                        LOG.error("picturePath: " + picturePath);
                        LOG.error(e);
                        // we go on with another image
                    } catch (FileNotFoundException e) {
                        LOG.error("picturePath: " + picturePath);
                        LOG.error(e);
                        // we go on with another image
                    } catch (IOException e) {
                        LOG.error("picturePath: " + picturePath);
                        LOG.error(e);
                        // we go on with another image
                    }
                }
            } else {
                // pictures will located inside file system
                for (int i = 0; i < images.length; i++) {
                    // see the same code for the http as above
                    // note that we avoid going up 1 level for file system pictures
                    pictureFileNames[i] = images[i].getPicturePath().replace("../", "");
                    if (!picturesDirFs.exists()) {
                        picturesDirFs.mkdir();
                    }
                    try {
                        File picture = new File(infoPict[0] + File.separator + pictureFileNames[i]);
                        // This blocks copying anything outside the given directory, since the path
                        // is resolved canonically before the prefix test.
                        if (!isInsideDirectory(new File(infoPict[0] + File.separator), picture)) {
                            LOG.error("picturePath outside of the pictures location: " + images[i].getPicturePath());
                            // we go on with another image
                            continue;
                        }
                        FileUtils.copyFileToDirectory(picture, new File(picturesDirFs.getAbsolutePath()));
                        picturesDirInsideOdt = PICTURES_FILESYSTEM_DIRECTORY_NAME;
                        images[i].getDomElement().attribute("href")
                                .setText(picturesDirInsideOdt + "/" + picture.getName());
                        manifestEntries.append(manifestEntry(picturesDirInsideOdt + "/" + picture.getName()));
                    } catch (IOException e) {
                        LOG.error(e);
                        // we go on with another image
                    }
                }
            }
            File contentXmlFile = new File(odtUnzippedTempDirPath + File.separator + "content.xml");
            // The serialized document replaces the unzipped content.xml so the rewritten hrefs end
            // up in the zip. The temp directory is not deleted here.
            contentXmlFile.delete();
            FileUtils.writeStringToFile(contentXmlFile, document.getXmlContent(), UTF_8_ENCODE_FORMAT);
            File manifestFile = new File(odtUnzippedTempDirPath + File.separator + "META-INF" + File.separator + "manifest.xml");
            String manifest = FileUtils.readFileToString(manifestFile, UTF_8_ENCODE_FORMAT);
            FileUtils.writeStringToFile(manifestFile, manifest.replace("</manifest:manifest>", manifestEntries + "</manifest:manifest>"), UTF_8_ENCODE_FORMAT);

            return Utils.zip(odtUnzippedTempDirPath);
        } catch (IOException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } catch (ODFToolkitException e) {
            LOG.error(e);
            throw new ConversionException(e);
        }
    }

    private static String manifestEntry(String path) {
        return "<manifest:file-entry manifest:full-path=\"" + StringEscapeUtils.escapeXml(path) + "\" manifest:media-type=\"\"/>";
    }

    /**
     * The base path gets a trailing separator so that a sibling such as "/pics2" does not match
     * the base "/pics".
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}

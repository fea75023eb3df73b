/*
 * Packs an HTML page into a zip together with the images it references. The page is written into a
 * new temporary directory. When infos[1] gives an image directory or base URL, every BACKGROUND
 * value and then every IMG SRC value is replaced by the name of a local copy saved beside the
 * page; the copy is read from disk or fetched through the HTTP client. The directory is then
 * zipped and deleted, and an image that cannot be fetched or found keeps its original reference.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.kernel.httpclient.HttpClientException;
import org.alnora.kernel.httpclient.XMHttpClient;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Converter from HTML document to HTMLZ  document.
 *
 */
public class FromHtmlToHtmlZippedConverter implements DocumentConverterStrategy{

    /** The logger. */
    private static final Log LOG = LogFactory.getLog(FromHtmlToHtmlZippedConverter.class);

    /** The http client prefix message. */
    private static final String HTTP_CLIENT_PREFIX_MESSAGE = "http client";

    /** The xmedia http client. */
    private final XMHttpClient httpClient;

    /**
     * It instantiates a FromHtmlToHtmlZippedConverter.
     *
     * @param httpClient the XMHttpClient.
     *
     * @throws NullPointerException if <code>httpClient</code> is <code>null</code>
     */
    public FromHtmlToHtmlZippedConverter(final XMHttpClient httpClient){
        // The client is used only for images referenced over http.
        Helper.checkNull(LOG, httpClient, HTTP_CLIENT_PREFIX_MESSAGE, true);
        this.httpClient = httpClient;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream convertDocument(final InputStream inputDocument,
            final String inputMime, final String outputMime, final String ... infos)
    throws ConversionException{
        // Arguments and both mime strings are checked before the temp directory is made, so bad
        // input leaves nothing on disk.
        Helper.checkNull(LOG, new Object[]{inputDocument, inputMime, outputMime},
                new String[]{Messages.INPUT_DOCUMENT_PREFIX_MESSAGE,
                Messages.INPUT_MIME_PREFIX_MESSAGE,
                Messages.OUTPUT_MIME_PREFIX_MESSAGE}, true);
        Helper.checkEmpty(LOG, inputMime, Messages.INPUT_MIME_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG, outputMime, Messages.OUTPUT_MIME_PREFIX_MESSAGE, true);
        HelperConverters.checkMime(inputMime, MimeType.HTML.getFileExtension());
        HelperConverters.checkMime(outputMime, MimeType.HTMLZ.getFileExtension());
        LOG.info("running converter");
        File tempDirConverted = null;
        try{
            // A temp file is created only to reserve a unique name, then deleted and recreated as
            // a directory with that name.
            tempDirConverted = File.createTempFile("xmedia_" +
                    "html_", "");
            tempDirConverted.delete();
            tempDirConverted.mkdir();
            File tempFileConverted = null;
            // With infos[0] present, the page's file name comes from its hash, so the same
            // infos[0] gives the same name; otherwise, or if the hash algorithm is missing, a
            // random temp name is used.
            if ((infos != null) && (infos.length >= 1)){
                try{
                    tempFileConverted = new File(tempDirConverted,
                            "xmedia_" + Utils.getHash(infos[0])
                            + ".html");
                }catch (final NoSuchAlgorithmException e){
                    LOG.error(e, e);
                    tempFileConverted = File.createTempFile(
                            "xmedia_", ".html",
                            new File(tempDirConverted.getAbsolutePath()));
                }
            }else{
                tempFileConverted = File.createTempFile(
                        "xmedia_", ".html",
                        new File(tempDirConverted.getAbsolutePath()));
            }
            // The IOUtils.toString overload without a charset decodes with the platform default
            // charset.
            String html = IOUtils.toString(inputDocument);
            // the images are taken in only when their directory is given
            if ((infos != null) && (infos.length >= 2)){
                // Background images are replaced first, and the IMG pass then runs over the
                // already rewritten HTML.
                html = transformBackgroundImages(html, infos[1], tempDirConverted);
                html = transformIMGTags(html, infos[1], tempDirConverted);
            }
            Utils.writeFile(tempFileConverted, new StringReader(html));
            // The zip holds the page and every image saved into the same directory.
            return Utils.zip(tempDirConverted.getAbsolutePath());
        }catch (final IOException e){
            LOG.error(e, e);
            throw new ConversionException(e);
        }finally{
            // A failed delete is only logged, so the zipped result is still returned.
            if ((tempDirConverted != null) && !Utils.deleteDirectory(tempDirConverted.getAbsoluteFile())){
                LOG.warn("could not remove temp folder: " + tempDirConverted.getAbsolutePath());
            }
        }
    }

    /**
     * Compiled case-insensitive, so lower-case img and src match too; only double-quoted values
     * are found.
     */
    private String transformIMGTags(final String html, final String imageDirUrl,
            final File tempDirConverted)
    throws ConversionException{
        // other attributes may stand before SRC, within the tag
        return transformImages(html, imageDirUrl, tempDirConverted,
                "<IMG[^>]*\\sSRC=\"([^\"]*)\"");
    }

    /**
     * Only double-quoted values are found, and the pattern is not tied to a tag, so the attribute
     * matches in any element.
     */
    private String transformBackgroundImages(final String html, final String imageDirUrl,
            final File tempDirConverted)
    throws ConversionException{
        return transformImages(html, imageDirUrl, tempDirConverted,
                "BACKGROUND=\"([^\"]*)\"");
    }

    /**
     * Rebuilds the HTML from the text between matches plus each saved image's name; base marks
     * where the last replaced value ended. Example: for <img src="a.gif"> group 1 spans 10 to 15,
     * so the result is the first 10 characters, then the new image name, then the tail "> copied
     * after the loop.
     */
    private String transformImages(final String html, final String imageDirUrl,
            final File tempDirConverted, final String pattern)
    throws ConversionException{
        String transformedHtml = "";
        // matched on the HTML itself, so that the indexes found are the HTML's own
        final Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        final Matcher m = p.matcher(html);
        int base = 0;
        while (m.find()){
            final String imageRef = html.substring(m.start(1), m.end(1));
            final String imageId = saveImageInTempDir(imageRef, imageDirUrl,
                    tempDirConverted);
            transformedHtml += html.substring(base, m.start(1)) + imageId;
            base = m.end(1);
        }
        // Copies the tail after the last match; with no match base stays 0 and the whole HTML is
        // copied, while an empty HTML gives an empty result.
        if (base < html.length()){
            transformedHtml += html.substring(base);
        }
        return transformedHtml;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the appended separator stops
     * a sibling such as /img2 from passing as inside /img. Example: directory /data/img and file
     * /data/img/../etc/x resolve to /data/img/ and /data/etc/x, so the result is false.
     */
    private static boolean isInsideDirectory(final File directory, final File file)
    throws IOException{
        final String directoryPath = directory.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = directoryPath.endsWith(File.separator) ?
                directoryPath : directoryPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private String saveImageInTempDir(final String imageRef, final String imageDirUrl,
            final File tempDirConverted)
    throws ConversionException{
        // The remote branch is taken when the directory starts with lower-case http, or when the
        // reference starts with http in any case.
        if (imageDirUrl.startsWith("http") ||
                imageRef.toLowerCase().startsWith("http")){
            OutputStream fileOut = null;
            try{
                byte[] imageDownloaded = null;
                // The reference is escaped into URI form before it is requested.
                final String imageRefEscaped = new URI(imageRef, false).toString();
                try{
                    // With an http base, the request combines base and reference; otherwise the
                    // reference is itself the full URL.
                    if (imageDirUrl.startsWith("http")){
                        imageDownloaded = httpClient.executeRequest(imageDirUrl, imageRefEscaped).getBody();
                    }else{
                        imageDownloaded = this.httpClient.executeRequest(imageRefEscaped).getBody();
                    }
                }catch (final HttpClientException e){
                    LOG.warn("Could not get " + imageRef + " image: " + e.getMessage());
                    // On a failed download the original reference is returned, so the HTML keeps
                    // pointing at the remote image.
                    return imageRef;
                }
                // The last four characters count as an extension only if they start with a dot:
                // logo.png keeps .png, while photo.jpeg gets no extension. The name comes from a
                // hash of the reference, so repeated references map to one file, which is written
                // again each time.
                final String imageExtension = (imageRef.length() >= 4) ?
                        imageRef.substring(imageRef.length()-4) : "";
                final String imageId = (imageExtension.startsWith(".")) ?
                        "xmedia_" + Utils.getHash(imageRef) + imageExtension :
                            "xmedia_" + Utils.getHash(imageRef);
                        fileOut = new FileOutputStream(
                                tempDirConverted.getAbsolutePath() + File.separator + imageId);
                        IOUtils.write(imageDownloaded, fileOut);
                        return imageId;
            }catch (final URIException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }catch (final NullPointerException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }catch (final FileNotFoundException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }catch (final IOException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }catch (final NoSuchAlgorithmException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }finally{
                if (fileOut!=null){
                    try{
                        fileOut.close();
                    }catch (final IOException e){
                        LOG.error(e, e);
                    }
                }
            }
        }else{
            OutputStream fileOut = null;
            try{
                final File picture = new File(imageDirUrl + File.separator + imageRef);
                // An empty directory stands for the filesystem root, which is also where the
                // joined picture path then starts.
                final File imageDir = (imageDirUrl.length() == 0) ?
                        new File(File.separator) : new File(imageDirUrl);
                // A reference that resolves outside the image directory is left unchanged in the
                // HTML, and no file is copied for it.
                if (!isInsideDirectory(imageDir, picture)){
                    LOG.warn("Could not get " + imageRef + " image: not inside " + imageDirUrl);
                    return imageRef;
                }
                // Same naming rule as the remote branch, so a reference gets the same local name
                // either way.
                final String imageExtension = (imageRef.length() >= 4) ?
                        imageRef.substring(imageRef.length()-4) : "";
                final String imageId = (imageExtension.startsWith(".")) ?
                        "xmedia_" + Utils.getHash(imageRef) + imageExtension :
                            "xmedia_" + Utils.getHash(imageRef);
                        try{
                            final InputStream image = new FileInputStream(picture);
                            try{
                                fileOut = new FileOutputStream(
                                        tempDirConverted.getAbsolutePath() + File.separator + imageId);
                                IOUtils.copy(image, fileOut);
                            }finally{
                                IOUtils.closeQuietly(image);
                            }
                            return imageId;
                        }catch (final FileNotFoundException e){
                            LOG.warn("Could not get " + imageRef + " image: " + e.getMessage());
                            return imageRef;
                        }
            }catch (final NoSuchAlgorithmException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }catch (final IOException e){
                LOG.error(e, e);
                throw new ConversionException(e);
            }finally{
                // The output file is closed even on failure, and a failing close is only logged.
                if (fileOut!=null){
                    try{
                        fileOut.close();
                    }catch (final IOException e){
                        LOG.error(e, e);
                    }
                }
            }
        }
    }
}

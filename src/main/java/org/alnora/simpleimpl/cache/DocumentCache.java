/*
 * Stores an incoming document and its embedded resources in an XMCache and returns the cached copy
 * as a new stream. The shared format is fixed at construction and picks the route. For ODF, the
 * document is saved whole, reopened from the cache, and each embedded image is saved under a URI
 * built from the document URI and the image's XPath. For HTML, the incoming stream is read as a
 * zip: each .html or .htm entry goes through the HTMLTransformer and is saved under the document
 * URI, and every other file entry is saved under an image URI. A failure on a single image or
 * entry is logged and skipped.
 */
package org.alnora.simpleimpl.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.html.HTMLTransformer;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.odf.ODFImage;
import org.alnora.simpleimpl.odf.ODFToolkitException;
import org.alnora.simpleimpl.utils.HTMLUtils;
import org.alnora.simpleimpl.utils.ODFUtils;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Document cache.
 * Take care about format of incoming documents (ODF or HTML).
 */
public class DocumentCache {

    public static final Log LOG = LogFactory.getLog(DocumentCache.class);
    private XMCache cache;
    /**
     * The ODF default is replaced by the constructor argument in both constructors.
     */
    private XMSharedFormat sharedFormat = XMSharedFormat.ODF;
    /**
     * Stays null when the two-argument constructor is used, which is why that constructor refuses
     * HTML.
     */
    private HTMLTransformer htmlTransformer;

    public DocumentCache(XMCache cache, XMSharedFormat sharedFormat)
            throws XMException {
        // A null argument gives IllegalArgumentException before any field is set; HTML then fails
        // with XMException, because the HTML route needs a transformer.
        Helper.checkNull(LOG, cache, "Cache", true);
        Helper.checkNull(LOG, sharedFormat, "Shared Format", true);
        this.cache = cache;
        this.sharedFormat = sharedFormat;
        if (XMSharedFormat.HTML.equals(sharedFormat)) {
            throw new XMException(
                    "HTML as shared format: missing parameter HTML Transformer");
        }
    }

    public DocumentCache(XMCache cache, XMSharedFormat sharedFormat,
            HTMLTransformer htmlTransformer) {
        Helper.checkNull(LOG, cache, "Cache", true);
        Helper.checkNull(LOG, sharedFormat, "Shared Format", true);
        Helper.checkNull(LOG, htmlTransformer, "HTML Transformer", true);
        this.cache = cache;
        this.sharedFormat = sharedFormat;
        this.htmlTransformer = htmlTransformer;
        // ODF is still accepted with a transformer, which is kept but never called on the ODF
        // route.
        if (XMSharedFormat.ODF.equals(sharedFormat)) {
            LOG.warn("ODF as shared format: useless parameter HTML Transformer");
        }
    }

    public InputStream cacheDocument(URI document, InputStream documentIS,
            XMUser user)
            throws XMException {
        // document
        Helper.checkNull(LOG, document, "Document URI", true);
        Helper.checkNull(LOG, documentIS, "document Input Stream", true);
        Helper.checkNull(LOG, user, "User", true);

        // For a format other than ODF or HTML, neither branch runs and the incoming stream is
        // returned as given.
        if (XMSharedFormat.ODF.equals(sharedFormat)) {
            documentIS = cache(document, documentIS, user);
        }

        if (XMSharedFormat.HTML.equals(sharedFormat)) {
            documentIS = cacheAndTransform(document, documentIS, user);
        }
        return documentIS;
    }

    private InputStream cache(URI document, InputStream documentIS, XMUser user) throws XMException {
        // from zipped document
        try {
            // cache document
            LOG.debug("Caching document " + document);
            // save reads documentIS, so the images are taken from the copy read back from the
            // cache just below, not from the original stream.
            cache.save(document, documentIS, user);
            // cache images
            ODFDocument odfDocument = null;
            InputStream cachedDocument = null;
            try {
                cachedDocument = cache.get(document, user);
                odfDocument = new ODFDocument(cachedDocument);
                ODFImage[] images = odfDocument.getImages();
                for (int i = 0; i < images.length; i++) {
                    ODFImage image = images[i];
                    // Each image has its own try, so one image that fails is logged and the rest
                    // are still cached.
                    try {
                        InputStream imageIS = image.getPicture();
                        // The image URI is derived from the document URI and the image's XPath
                        // within the document.
                        URI imageUri = ODFUtils.getOdfElementUri(document,
                                image
                                .getXPath());
                        LOG.debug("Caching image " + imageUri);
                        cache.save(imageUri, imageIS, user);
                    } catch (ODFToolkitException e) {
                        LOG.warn("Cannot cache image "
                                + image.getXPath()
                                + " of document "
                                + document + " : " + e.getMessage());
                    } catch (XMException e) {
                        LOG.warn("Cannot cache image "
                                + image.getXPath()
                                + " of document "
                                + document + " : " + e.getMessage());
                    }
                }
            } catch (ODFToolkitException e) {
                // If the cached copy cannot be opened as ODF, the images are skipped, but the
                // document stays cached and is still returned.
                LOG.warn("Cannot cache images of document "
                        + document
                        + " : "
                        + e.getMessage());
            } finally {
                // Runs on every path, so the parsed document is cleaned and the read stream is
                // closed, and a close failure is ignored. Because this stream is closed, the
                // caller gets a second, fresh stream from the cache.
                if (odfDocument != null) {
                    odfDocument.clean();
                }
                if (cachedDocument != null) {
                    try {
                        cachedDocument.close();
                    } catch (IOException e) {
                    }
                }
            }
            // cache return
            return cache.get(document, user);
        } catch (XMException e) {
            LOG.warn("Cannot cache document " + document + " : " + e.getMessage());
            // The original stream may already be consumed by save: the failure goes to the caller.
            throw e;
        }
    }

    private InputStream cacheAndTransform(URI document, InputStream documentIS,
            XMUser user)
            throws XMException {
        // get files into ZIP document
        ZipFile zipFile = null;
        File zippedFile = null;
        try {
            // ZipFile reads from a file on disk, so the whole stream is first copied to a
            // temporary file.
            zippedFile = File.createTempFile("xmedia_", ".zip");
            Utils.writeFile(zippedFile, documentIS);
            zipFile = new ZipFile(zippedFile);
            Enumeration zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();

                // Directory entries hold no data and are skipped.
                if (!zipEntry.isDirectory()) {
                    InputStream zipEntryIS = zipFile.getInputStream(zipEntry);

                    InputStream resource = null;
                    URI resourseUri = null;

                    try {
                        // The suffix test is case-sensitive, so an entry named "INDEX.HTML" takes
                        // the image branch.
                        if (zipEntry.getName().endsWith(".html")
                                || zipEntry.getName().endsWith(".htm")) {
                            // html file
                            resourseUri = document;
                            // Every HTML entry is saved under the same document URI. With FSCache
                            // the first one saved stays, because FSCache does not overwrite an
                            // existing file.
                            resource = htmlTransformer.transform(zipEntryIS,
                                    document);
                        } else {
                            // other file (image)
                            resourseUri = HTMLUtils.getImageUri(document,
                                    zipEntry.getName());
                            resource = zipEntryIS;
                        }
                        // cache
                        LOG.debug("Caching resource " + resourseUri);
                        // Errors here affect only this entry, and the loop goes on with the next
                        // one.
                        cache.save(resourseUri, resource, user);
                    } catch (InvalidUserException e) {
                        LOG.warn("Cannot cache resource " + resourseUri
                                + " of document " + document + " : " + e.getMessage());
                    } catch (XMException e) {
                        LOG.warn("Cannot cache resource " + resourseUri
                                + " of document " + document + " : " + e.getMessage());
                    }
                }
            }
            // Returns the transformed HTML from the cache. If the zip held no HTML entry, nothing
            // was stored under the document URI, and FSCache then returns null.
            return cache.get(document, user);
        } catch (IOException e) {
            // IO failures abort the whole call and come back wrapped in XMException. Examples are
            // a stream that is not a zip, or an entry whose stream cannot be opened.
            LOG.error(e, e);
            throw new XMException(e);
        } catch (XMException e) {
            LOG.error(e, e);
            throw new XMException(e);
        } finally {
            // Closing the ZipFile also closes the entry streams it handed out, and the temporary
            // file is deleted whatever the outcome.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
            if (zippedFile != null) {
                zippedFile.delete();
            }
        }
    }
}

package org.alnora.simpleimpl.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.HTMLUtils;
import org.alnora.simpleimpl.utils.ODFUtils;
import org.alnora.simpleimpl.utils.Utils;

public class FSCache implements XMCache {

    private static final Log LOG = LogFactory.getLog(FSCache.class);
    private String cacheFolder;
    private XMSharedFormat sharedFormat = XMSharedFormat.ODF;
    private XMUserHandler userHandler;

    /**
     * Image or document is chosen from the URI's form alone, never from the content of the stream.
     */
    public void save(URI resourceUri, InputStream resource, XMUser user)
            throws InvalidUserException, XMException {
        // parameters
        Helper.checkNull(LOG, resourceUri, "Resource URI", true);
        Helper.checkNull(LOG, resource, "Resource", true);
        Helper.checkNull(LOG, user, "User", true);
        // user
        Helper.invalidUser(LOG, user, userHandler);
        // resource kind
        if (isImage(resourceUri)) {
            saveImage(resourceUri, resource);
        } else {
            saveDocument(resourceUri, resource);
        }
    }

    public InputStream get(URI resourceUri, XMUser user)
            throws InvalidUserException, XMException {
        // parameters
        Helper.checkNull(LOG, resourceUri, "Resource URI", true);
        Helper.checkNull(LOG, user, "User", true);
        // user
        Helper.invalidUser(LOG, user, userHandler);
        // resource kind
        if (isImage(resourceUri)) {
            return getImage(resourceUri);
        } else {
            return getDocument(resourceUri);
        }
    }

    public void clean(XMUser user) throws InvalidUserException, XMException {
        // parameters
        Helper.checkNull(LOG, user, "User", true);
        // user
        Helper.invalidUser(LOG, user, userHandler);
        // action
        File cache = new File(cacheFolder);
        // Removes the whole folder, which all users and documents share, and then recreates it
        // empty so that later single-level mkdir calls still work.
        if (cache.exists()) {
            Utils.deleteDirectory(cache);
        }
        cache.mkdirs();
    }

    private boolean isImage(URI resourceUri) throws XMException {
        // Any format other than HTML, null included, falls through to the ODF rules.
        if (XMSharedFormat.HTML.equals(sharedFormat)) {
            return HTMLUtils.isImageUri(resourceUri);
        }
        return ODFUtils.isOdfElementUri(resourceUri);
    }

    /**
     * Maps an image URI to the URI of the document it belongs to, so the image lands in that
     * document's directory.
     */
    private String getDocumentUri(URI resourceUri) throws XMException {
        if (XMSharedFormat.HTML.equals(sharedFormat)) {
            return HTMLUtils.getDocumentUri(resourceUri).toString();
        }
        return ODFUtils.getDocumentUri(resourceUri).toString();
    }

    private void saveImage(URI resourceUri, InputStream resource)
            throws InvalidUserException, XMException {
        // The directory is named from the owning document's URI, so it is the same directory
        // saveDocument uses for that document.
        try {
            // document directory
            File documentCacheDir = new File(cacheFolder, Utils.getHash(getDocumentUri(resourceUri)));
            if (!documentCacheDir.exists()) {
                LOG.debug("Creating cache directory " + documentCacheDir.getAbsolutePath()
                        + " for document " + getDocumentUri(resourceUri));
                // mkdir creates a single level and relies on cacheFolder already existing, which
                // setCacheFolder and clean arrange.
                documentCacheDir.mkdir();
            }
            // images directory
            File imageCacheDir = new File(documentCacheDir, "images");
            if (!imageCacheDir.exists()) {
                LOG.debug("Creating cache directory " + imageCacheDir.getAbsolutePath()
                        + " for image " + resourceUri);
                imageCacheDir.mkdir();
            }
            // image file
            File imageCacheFile = new File(imageCacheDir, Utils.getHash(resourceUri.toString()));
            // Write-once: if the file exists, the new stream is left unread and the old bytes
            // stay.
            if (!imageCacheFile.exists()) {
                LOG.debug("Creating cache file " + imageCacheFile.getAbsolutePath()
                        + " for image " + resourceUri);
                Utils.writeFile(imageCacheFile, resource);
            } else {
                LOG.debug("Image " + resourceUri + " already cached");
            }
        } catch (NoSuchAlgorithmException e) {
            // Hashing and file errors become XMException carrying the resource URI in the message.
            LOG.error(e, e);
            throw new XMException("Error caching resource " + resourceUri, e);
        } catch (IOException e) {
            LOG.error(e, e);
            throw new XMException("Error caching resource " + resourceUri, e);
        }
    }

    private void saveDocument(URI resourceUri, InputStream resource)
            throws InvalidUserException, XMException {
        // The directory and the file inside it take the same name, so a document at URI u is
        // stored at cacheFolder/H/H with H = getHash(u).
        try {
            // document directory
            File documentCacheDir = new File(cacheFolder, Utils.getHash(resourceUri.toString()));
            if (!documentCacheDir.exists()) {
                LOG.debug("Creating cache directory " + documentCacheDir.getAbsolutePath()
                        + " for document " + resourceUri);
                documentCacheDir.mkdir();
            }
            // document file
            File documentCacheFile = new File(documentCacheDir, Utils.getHash(resourceUri.toString()));
            if (!documentCacheFile.exists()) {
                LOG.debug("Creating cache file " + documentCacheFile.getAbsolutePath()
                        + " for document " + resourceUri);
                Utils.writeFile(documentCacheFile, resource);
            } else {
                LOG.debug("Document " + resourceUri + " already cached");
            }
        } catch (NoSuchAlgorithmException e) {
            LOG.error(e, e);
            throw new XMException("Error caching resource " + resourceUri, e);
        } catch (IOException e) {
            LOG.error(e, e);
            throw new XMException("Error caching resource " + resourceUri, e);
        }
    }

    private InputStream getImage(URI resourceUri) throws XMException {
        // This path must match the layout saveImage writes; changing one without the other makes
        // cached images unreachable.
        try {
            // file
            String imageCacheFilePath = cacheFolder + File.separator
                    + Utils.getHash(getDocumentUri(resourceUri)) + File.separator
                    + "images" + File.separator
                    + Utils.getHash(resourceUri.toString());
            File imageCacheFile = new File(imageCacheFilePath);
            // retrieving
            if (!imageCacheFile.exists()) {
                // A missing file gives null rather than an exception, so callers must test for it.
                return null;
            }
            LOG.debug("Getting cache file " + imageCacheFile.getAbsolutePath());
            return new FileInputStream(imageCacheFile);
        } catch (NoSuchAlgorithmException e) {
            LOG.error(e, e);
            throw new XMException("Error getting cached resource " + resourceUri, e);
        } catch (XMException e) {
            // An XMException from getDocumentUri is wrapped a second time here.
            LOG.error(e, e);
            throw new XMException("Error getting cached resource " + resourceUri, e);
        } catch (FileNotFoundException e) {
            LOG.error(e, e);
            throw new XMException("Error getting cached resource " + resourceUri, e);
        }
    }

    private InputStream getDocument(URI resourceUri) throws XMException {
        try {
            // file
            String documentCacheFilePath = cacheFolder + File.separator
                    + Utils.getHash(resourceUri.toString()) + File.separator
                    + Utils.getHash(resourceUri.toString());
            File documentCacheFile = new File(documentCacheFilePath);
            // retrieving
            if (!documentCacheFile.exists()) {
                return null;
            }
            LOG.debug("Getting cache file " + documentCacheFile.getAbsolutePath());
            return new FileInputStream(documentCacheFile);
        } catch (NoSuchAlgorithmException e) {
            LOG.error(e, e);
            throw new XMException("Error getting cached resource " + resourceUri, e);
        } catch (FileNotFoundException e) {
            LOG.error(e, e);
            throw new XMException("Error getting cached resource " + resourceUri, e);
        }
    }

    /*
     * Getters & Setters
     */
    public XMUserHandler getUserHandler() {
        return userHandler;
    }

    public void setUserHandler(XMUserHandler userHandler) {
        // Every save, get and clean passes this handler to Helper.invalidUser to check the user.
        this.userHandler = userHandler;
    }

    public XMSharedFormat getSharedFormat() {
        return sharedFormat;
    }

    public void setSharedFormat(XMSharedFormat sharedFormat) {
        this.sharedFormat = sharedFormat;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
        // The folder and any missing parents are created at once, so the single-level mkdir calls
        // in the save methods can succeed.
        File cache = new File(cacheFolder);
        if (!cache.exists()) {
            cache.mkdirs();
        }
    }
}

package org.alnora.simpleimpl.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File, zip, hash and URI helpers shared by sources, converters and caches.
 */
public class Utils {
    private static final Log LOG = LogFactory.getLog(Utils.class);

    private static final String UTF_8 = "UTF-8";

    /**
     * Unchecked: a string that is not a valid URI throws IllegalArgumentException.
     */
    public static URI toURI(String uri) {
        return URI.create(uri);
    }

    /**
     * The MD5 digest of the UTF-8 bytes of the value as 32 lowercase hex digits, so equal values
     * give equal names that are safe as file names.
     */
    public static String getHash(String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash;
        try {
            hash = digest.digest(value.getBytes(UTF_8));
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // High nibble first, each masked to 0..15 so the byte's sign does not matter. For
            // example, byte 0xAB (-85) gives "ab".
            hex.append(Character.forDigit((hash[i] >> 4) & 0xf, 16));
            hex.append(Character.forDigit(hash[i] & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Zips the files below the directory, recursively, with entry names relative to it and "/" as
     * separator. The archive is built in memory before returning, so the directory may be deleted
     * right after.
     */
    public static InputStream zip(String directory) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(bytes);
        try {
            // The empty prefix keeps the top directory's own name out of the entry names.
            zip(new File(directory), "", zipOut);
        } finally {
            // Closing writes the zip's central directory, so the bytes are complete only after
            // this point.
            zipOut.close();
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static void zip(File directory, String prefix, ZipOutputStream zipOut) throws IOException {
        File[] files = directory.listFiles();
        // listFiles returns null for a non-directory or on an I/O error. Both become an
        // IOException.
        if (files == null) {
            throw new IOException("not a readable directory: " + directory.getAbsolutePath());
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Directories get no entry of their own, so an empty sub directory is left out of
                // the archive.
                zip(file, name + "/", zipOut);
            } else {
                zipOut.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(file);
                try {
                    IOUtils.copy(in, zipOut);
                } finally {
                    in.close();
                }
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Extracts every entry of the zip stream below the directory, creating sub directories as
     * needed. The stream is read to its end but not closed.
     */
    public static void unzip(InputStream zip, String directory) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(zip);
        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null) {
            File target = new File(directory, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                // An archive need not contain entries for the parent directories, so they are
                // created here.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // Copies only the current entry, because the zip stream reports end of data at
                    // the end of each entry.
                    IOUtils.copy(zipIn, out);
                } finally {
                    out.close();
                }
            }
            zipIn.closeEntry();
        }
    }

    /**
     * A new empty directory in the system temp folder; the caller deletes it.
     */
    public static File createTempDirectory() throws IOException {
        // createTempFile reserves a unique name. That file is then replaced by a directory with
        // the same name.
        File directory = File.createTempFile("xmedia_", "");
        // If either step fails, an IOException is thrown instead of returning a path that is not a
        // directory.
        if (!directory.delete() || !directory.mkdir()) {
            throw new IOException("could not create temp directory " + directory.getAbsolutePath());
        }
        return directory;
    }

    /**
     * Deletes the directory with all its content; false when it could not be deleted.
     */
    public static boolean deleteDirectory(File directory) {
        try {
            // Failures are logged and reported through the result, not thrown.
            FileUtils.deleteDirectory(directory);
            return true;
        } catch (IOException e) {
            LOG.warn(e);
            return false;
        }
    }

    /**
     * Copies the stream into the file, replacing its content; the stream is not closed.
     */
    public static void writeFile(File file, InputStream content) throws IOException {
        // FileOutputStream creates a missing file and truncates an existing one. It does not
        // create missing parent directories.
        OutputStream out = new FileOutputStream(file);
        try {
            IOUtils.copy(content, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the characters into the file as UTF-8, replacing its content; the reader is not
     * closed.
     */
    public static void writeFile(File file, Reader content) throws IOException {
        // The encoding is fixed to UTF-8, independent of the platform default.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF_8);
        try {
            IOUtils.copy(content, out);
        } finally {
            out.close();
        }
    }

    /**
     * URL encoding (application/x-www-form-urlencoded) in UTF-8, for query string values.
     */
    public static String encode(String value) {
        try {
            // A space becomes "+", not "%20". For example, "a b" gives "a+b", which suits query
            // strings but not path segments.
            return URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static File getFile(String path) {
        return new File(path);
    }

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     */
    public static void createDirectory(String path) {
        File directory = new File(path);
        // A path held by a plain file also fails here. The failure is logged, not thrown.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOG.error("could not create directory " + directory.getAbsolutePath());
        }
    }
}

package org.alnora.uris;

/**
 * Mints new, unique URIs, returned as strings.
 */
public interface XMURIFactory {

    /**
     * A new URI in the factory's own namespace.
     */
    String getUri();

    /**
     * The namespace followed by a new unique local part that holds no '/', '?' or '#', so the
     * namespace decides how the local part attaches (e.g. after "#").
     */
    String getUriWithNamespace(String namespace);
}

package org.alnora.kernel.handlers;

import java.net.URI;

//TODO rename to URIFactory
public interface XMURIFactory {

    /**
     * Constructs a URI object from a string.
     *
     * @param uri
     * @return
     */
    URI createURI(String uri);
}

package org.alnora.uris.impl;

import java.util.UUID;

import org.alnora.uris.XMURIFactory;

/**
 * Needs no configuration and shares no state: local parts are random UUIDs, so URIs stay unique
 * across instances and restarts.
 */
public class XMURIFactoryInsulated implements XMURIFactory {

    private static final String DEFAULT_NAMESPACE = "urn:uuid:";

    public String getUri() {
        return getUriWithNamespace(DEFAULT_NAMESPACE);
    }

    public String getUriWithNamespace(String namespace) {
        // A UUID's string form holds only hex digits and hyphens, so the local part never contains
        // '/', '?' or '#'.
        return namespace + UUID.randomUUID().toString();
    }
}

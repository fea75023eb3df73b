package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;

/**
 * Local interface declaring no checked exceptions, so dereference failures can reach callers only
 * as unchecked exceptions.
 */
public interface XMURIDereferencer {

    /**
     * Dereferences a URI (searches it using the URI dereferencer capabilities of the kernel)
     *
     * @param uri
     * @return
     */
    public XMRDFModel dereference(URI uri, XMUser user);

    /**
     * Dereferences a URI (searches it using the URI dereferencer capabilities of the kernel)
     *
     * @param templateURI
     * @param kernelURI
     * @return Data in the form of an XMRDFModel
     */
    public XMRDFModel dereference(URI kernelURI, URI templateURI, XMUser user);
}

package org.alnora.kernel.dto;

import java.io.Serializable;
import java.net.URI;

/**
 * Class XMPermission
 * Simple class which allows to retrieve the URI of a myPermission for the sake of retreiving back the actual set of myPermission
 * Normally, the kernel gets in this very format and has to decide which permission to get against which document
 * http://[somedomain]/permissions/read
 * http://[somedomain]/permissions/write
 * http://[somedomain]/permissions/groups/create
 * http://[somedomain]/permissions/delete
 * http://[somedomain]/permissions/documents/create
 * http://[somedomain]/permissions/starttask
 * http://[somedomain]/permissions/domains/create
 * http://[somedomain]/permissions/crawl
 * http://[somedomain]/permissions/accesscontrol/set
 * etc
 */
public interface XMPermission extends Serializable {
    /**
     * Implementations identify a permission only by this URI, so two permissions with the same URI
     * are indistinguishable to callers.
     */
    URI getURI ();
}

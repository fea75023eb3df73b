/*
 * A concrete search-and-index box created by the Hibernate-backed handler; it only passes metadata
 * and handler to its parent.
 */
package org.alnora.kernel.box.sai.impl;

import org.alnora.kernel.box.sai.XMSaiBox;
import org.alnora.kernel.box.sai.XMSaiBoxMetadata;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;

public class HibernateSaiBox extends XMSaiBox {

    protected HibernateSaiBox(XMSaiBoxMetadata metadata,
            XMSearchAndIndexHandler saiHandler) {
        super(metadata, saiHandler);
    }

}

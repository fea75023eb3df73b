/*
 * Persists search-and-index box metadata through a Hibernate template keyed by the box URI string.
 * It builds boxes from that metadata plus the shared search-and-index handler. Both delete and get
 * go through getMetadata, so an unknown URI raises BoxNotFoundException in either case.
 */
package org.alnora.kernel.box.sai.impl;

import java.net.URI;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.alnora.kernel.box.BoxNotFoundException;
import org.alnora.kernel.box.sai.XMSaiBox;
import org.alnora.kernel.box.sai.XMSaiBoxHandler;
import org.alnora.kernel.box.sai.XMSaiBoxMetadata;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;

public class HibernateSaiBoxHandler implements XMSaiBoxHandler {
    /**
     * Together with URI_PATH_HANDLER this forms the namespace that SaiBoxUriGenerator uses for new
     * box identifiers.
     */
    protected final static String AUTHORITY = "http://www.x-media-project.org";
    
    protected final static String URI_PATH_HANDLER = "/box/types/sai";
    
    private HibernateTemplate hibernateTemplate;
    
    private XMSearchAndIndexHandler saiHandler;
    
    public HibernateSaiBoxHandler(SessionFactory sessionFactory, XMSearchAndIndexHandler saiHandler) {
        this.hibernateTemplate = new HibernateTemplate(sessionFactory);
        this.saiHandler = saiHandler;
    }
    
    public void delete(URI boxUri) throws BoxNotFoundException {
        this.hibernateTemplate.delete(getMetadata(boxUri));
    }

    public XMSaiBoxMetadata getMetadata(URI boxUri) throws BoxNotFoundException {
        // The lookup key is the URI's string form, matching the string identifier the generator
        // returns.
        XMSaiBoxMetadata metadata = (XMSaiBoxMetadata) this.hibernateTemplate.get(XMSaiBoxMetadata.class,
            boxUri.toString());
        if (metadata == null) {
            throw new BoxNotFoundException(boxUri);
        }
        return metadata;
    }

    public URI save(XMSaiBoxMetadata metadata) {
        // The URI is read after saveOrUpdate, so it reflects whatever identifier the save leaves
        // in the metadata.
        this.hibernateTemplate.saveOrUpdate(metadata);
        return metadata.getUri();
    }

    public XMSaiBox get(URI boxUri) throws BoxNotFoundException {
        return new HibernateSaiBox(getMetadata(boxUri), this.saiHandler);
    }

    /**
     * This is the same path that is embedded in generated box identifiers.
     */
    public String getUriPathHandle() {
        return URI_PATH_HANDLER;
    }

}

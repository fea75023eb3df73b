/*
 * A Hibernate identifier generator that gives each new box a URI from the URI factory. The URI is
 * namespaced under the handler's authority and sai path, ending in '#'.
 */
package org.alnora.kernel.box.sai.impl;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.alnora.uris.XMURIFactory;
import org.alnora.uris.impl.XMURIFactoryInsulated;

public class SaiBoxUriGenerator implements IdentifierGenerator{
    private XMURIFactory uriFactory = new XMURIFactoryInsulated();

    public Serializable generate(SessionImplementor session, Object object) throws HibernateException {
        // The URI is returned as a string, matching the string key the handler uses for lookups.
        return uriFactory.getUriWithNamespace(HibernateSaiBoxHandler.AUTHORITY + 
                HibernateSaiBoxHandler.URI_PATH_HANDLER + "#").toString();
    }

}

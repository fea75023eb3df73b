/*
 * Declares what an indexer offers a given user: creating and removing an index named by a URI,
 * adding, updating or deleting a resource's content in it, and searching either without naming an
 * index or within one. Every operation except getQueryLanguage and getUri may reject the user with
 * InvalidUserException.
 */
package org.alnora.kernel.indexers;

import java.net.URI;

import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;

public interface XMIndexer {
    URI createNewIndex(XMUser user) throws InvalidUserException, IndexerException;

    void removeIndex(URI indexUri, XMUser user) throws InvalidUserException, IndexerException;

    void addOrUpdateResourceToIndex(URI indexUri, URI resource, String content,
                                    XMUser user) throws InvalidUserException, IndexerException;

    void deleteResourceFromIndex(URI indexUri, URI resource,
                                 XMUser user) throws InvalidUserException, IndexerException;

    String search(String query, XMUser user) throws IndexerException, InvalidUserException;

    String search(URI indexUri, String query, XMUser user) throws IndexerException, InvalidUserException;

    URI getQueryLanguage(XMUser user);

    URI getUri(XMUser user);
}

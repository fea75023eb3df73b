/*
 * The property of a statement, a node named by the URI that getUri returns.
 */
package org.alnora.oms.model.api;

public interface IProperty extends IResource {

    String getUri();
}

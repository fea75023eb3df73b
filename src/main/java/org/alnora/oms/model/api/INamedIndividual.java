/*
 * An individual named by a URI, which getUri returns.
 */
package org.alnora.oms.model.api;

public interface INamedIndividual extends IIndividual {

    String getUri();
}

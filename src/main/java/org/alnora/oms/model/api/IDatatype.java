package org.alnora.oms.model.api;

/**
 * A literal datatype; toString() and getLabel() both give its URI.
 */
public interface IDatatype {

    /**
     * The datatype URI; the Sesame literals report xsd:string when none is set.
     */
    String getLabel();
}

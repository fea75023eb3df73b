/*
 * XMException subtype that marshal throws for any failure while storing ontology metadata,
 * wrapping the original exception as its cause.
 */
package org.alnora.kernel.ontologies;

import org.alnora.kernel.XMException;

public class XMOntologyMetadataMarshallingException extends XMException {
    private static final long serialVersionUID = 8046378823901702967L;

    public XMOntologyMetadataMarshallingException(Exception cause) {
	super(cause);
    }

    public XMOntologyMetadataMarshallingException(String string) {
	super(string);
    }

}

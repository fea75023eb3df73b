/*
 * XMException subtype for unmarshalling failures, given a message when metadata is missing or
 * ambiguous, or a cause such as a malformed URI or URL.
 */
package org.alnora.kernel.ontologies;

import org.alnora.kernel.XMException;

public class XMOntologyMetadataUnmarshallingException extends XMException {
    private static final long serialVersionUID = -1601860854515692579L;

	public XMOntologyMetadataUnmarshallingException(final Exception cause) {
		super(cause);
	}

	public XMOntologyMetadataUnmarshallingException(final String string) {
		super(string);
	}
}

package org.alnora.kernel.sources;

import java.net.URI;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;

/**
 * Converts, for each supported source type, an internal, generic source 
 * description (RDF model) extracted from a shared document into the 
 * corresponding XMSourceImpl instance.
 */
public interface XMSourceCreator {

	/**
	 * Type URI of the source kind this creator builds, used to pick it for a description.
	 */
	URI getXMSourceType();
	/**
	 * Builds the source from its RDF description; any failure surfaces as a plain Exception.
	 */
	XMSource newSource(XMRDFModel model, XMUser user) throws Exception;
}

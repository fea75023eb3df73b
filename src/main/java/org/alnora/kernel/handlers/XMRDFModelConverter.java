package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.dto.XMRDFModel;

/**
 * Local interface whose only checked failure is RDFModelConverterException; the target model is
 * named by URI.
 */
public interface XMRDFModelConverter {

    /**
     * Converts the RDF model passed in the originModel parameter into a target RDF model identified by the targetUri parameter.
     *
     * @param originModel
     * @param targetUri a URI identifying target model
     * @return a converted RDFModel
     */
    public XMRDFModel convert(XMRDFModel originModel, URI targetUri) throws RDFModelConverterException;
}

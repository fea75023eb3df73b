/*
 * Converts an XMRDFModel into another RDF serialization. SemUtils first parses the input into an
 * rdf2go Model, then writes that Model back out in the requested language. Any rdf2go or I/O
 * failure is logged and rethrown as RDFModelConverterException, with the cause kept.
 */
package org.alnora.simpleimpl.handlers;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.rdf2go.exception.ModelRuntimeException;
import org.ontoware.rdf2go.model.Model;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.handlers.RDFModelConverterException;
import org.alnora.kernel.handlers.XMRDFModelConverter;
import org.alnora.simpleimpl.utils.SemUtils;

public class XMRDFModelConverterImpl 
    implements XMRDFModelConverter{

    private static final Log LOG = LogFactory.getLog(XMRDFModelConverterImpl.class);

    public XMRDFModelConverterImpl() {
            
    }

    public XMRDFModel convert(XMRDFModel model, 
                              URI rdfSerializationLang) 
        throws RDFModelConverterException {

        // A null model is returned as null, without conversion and without error, so callers must
        // allow a null result.
        if (model == null )
            return model;

        // The message is built before the try so that both catch blocks log and throw the same
        // text.
        String exceptionMessage = "cannot convert model " + model.toString() + "to "
            + rdfSerializationLang.toString();

        XMRDFModel targetModel = null;
        try {
            // The conversion takes two steps: parse into an rdf2go Model, then serialize it again,
            // so the target language needs no direct mapping from the source language.
            Model m1 = SemUtils.getRdf2GoModel(model);
            targetModel = SemUtils.getXMRDFModel(m1, rdfSerializationLang);
            LOG.debug("convered model: " + targetModel);
        } catch (ModelRuntimeException e) {
            LOG.error(exceptionMessage, e);
            throw new RDFModelConverterException(exceptionMessage, e);
        } catch (IOException e) {
            LOG.error(exceptionMessage, e);
            throw new RDFModelConverterException(exceptionMessage, e);
        }

        return targetModel;
    }


}

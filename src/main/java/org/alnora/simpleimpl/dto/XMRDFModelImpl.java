/*
 * Exposes XMRDFModel's two constructors here, passing the serialization language URI and
 * serialized model text to the superclass unchanged.
 */
package org.alnora.simpleimpl.dto;

import java.net.URI;

import org.alnora.kernel.dto.XMRDFModel;

public class XMRDFModelImpl extends XMRDFModel {
    
    public XMRDFModelImpl(URI serializationLanguage, String modelSerialization) {
            super(serializationLanguage, modelSerialization);
    }

    public XMRDFModelImpl() {
    
    }
    
}

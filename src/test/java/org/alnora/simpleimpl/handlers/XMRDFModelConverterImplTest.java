/*
 * Converts a two-statement RDF/XML fixture to Turtle, then to TriX, then back to RDF/XML with the
 * context's converter. Each intermediate serialization is checked for a marker, and the final one
 * is parsed to show that both statements survived the round trip unchanged.
 */
package org.alnora.simpleimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.handlers.XMRDFModelConverter;
import org.alnora.oms.sesame.OmsFixture;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.SemUtils;
import org.junit.Test;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class XMRDFModelConverterImplTest {
    /**
     * Prefix for serialization language URIs; rdf_xml and trix are built from it, while the Turtle
     * and RDF/XML targets come from InfrastructureOntologySupport.
     */
    private static final String LANGUAGES = "http://www.x-media-project/rdf/serialization/languages/";

    @Test
    public void convertsBetweenRdfXmlTurtleAndTrix() throws Exception {
        XMRDFModelConverter converter = KernelContext.bean("rdfModelConverter");
        XMRDFModel model = new XMRDFModel(new URI(LANGUAGES + "rdf_xml"), OmsFixture.RDF_XML);

        XMRDFModel turtle = converter.convert(model, InfrastructureOntologySupport.SER_TURTLE.asJavaURI());
        assertTrue(turtle.getModelSerialization().contains("\"Alpha\""));
        XMRDFModel trix = converter.convert(turtle, new URI(LANGUAGES + "trix"));
        assertTrue(trix.getModelSerialization().contains("<TriX"));
        XMRDFModel rdfXml = converter.convert(trix, InfrastructureOntologySupport.SER_RDF.asJavaURI());

        Model back = SemUtils.getRdf2GoModel(rdfXml);
        // The fixture holds two statements, so this count shows that none were lost or added over
        // the three conversions.
        assertEquals(2, back.size());
        assertTrue(back.contains(new URIImpl(OmsFixture.EX + "a"), new URIImpl(OmsFixture.EX + "name"), "Alpha"));
        // The rdf2go model is opened by SemUtils and is released here.
        back.close();
    }
}

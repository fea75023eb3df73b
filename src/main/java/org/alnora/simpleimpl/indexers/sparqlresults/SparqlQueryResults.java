/*
 * Converts SPARQL query results XML to and from objects with JAXB. marshal writes this object, a
 * head plus a result list wrapped in a results element, to a writer. The static unmarshal reads
 * one back from a reader through a StAX stream reader that has DTD support and external entities
 * turned off. toString goes through marshal, so its text matches what marshal writes.
 */
package org.alnora.simpleimpl.indexers.sparqlresults;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Class to generate and read SPARQL query XML results.
 */

@XmlRootElement(namespace = "http://www.w3.org/2005/sparql-results#")
public class SparqlQueryResults {

    /**
     * The indexer's serializer leaves this null, and JAXB writes no element for a null field.
     */
    @XmlElement public Head head;
    @XmlElementWrapper(name = "results")
    @XmlElement(name = "result")
    public List<Result> results;

    public static SparqlQueryResults unmarshal(Reader reader) throws JAXBException {
        // A new JAXBContext is built on every call, so nothing is cached between calls.
        JAXBContext context = JAXBContext.newInstance(SparqlQueryResults.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // read without DTDs and external entities
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlReader;
        try {
            xmlReader = inputFactory.createXMLStreamReader(reader);
        } catch (XMLStreamException e) {
            // Failures to create the stream reader are wrapped, so callers only ever handle
            // JAXBException.
            throw new JAXBException(e);
        }
        return (SparqlQueryResults) unmarshaller.unmarshal(xmlReader);
    }

    public void marshal(Writer writer) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(SparqlQueryResults.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.marshal(this, writer);
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        try {
            marshal(sw);
        } catch (JAXBException e) {
            // toString cannot throw checked exceptions, so marshalling failures surface as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }

        return sw.toString();
    }

}

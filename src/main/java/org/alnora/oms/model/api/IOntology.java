package org.alnora.oms.model.api;

import java.io.Reader;
import java.io.Writer;

/**
 * One repository, as handed out by an IKbConnection. The create methods only build nodes; they
 * do not touch the repository.
 */
public interface IOntology {

    String getUri();

    /**
     * Nodes built here compare by value, so they match equal nodes built by any other ontology.
     */
    INamedIndividual createNamedIndividual(String uri);

    /**
     * A blank node with the given label.
     */
    IIndividual createIndividual(String label);

    IProperty createProperty(String uri);

    /**
     * A language tag wins over the datatype; a null or empty datatype, or xsd:string, gives a
     * plain literal. Null and empty language mean none.
     */
    ILiteral createLiteral(String value, String datatype, String language);

    ILiteral createStringLiteral(String value, String language);

    /**
     * Adds the statements read from the reader. The language is a serialization language URI of
     * either vocabulary (InfrastructureOntologySupport.SER_* or the x-media-project ones).
     */
    void importOntology(String languageUri, String baseUri, Reader reader) throws OntologyImportException;

    /**
     * An unknown serialization language or a store failure ends in OntologyExportException.
     */
    void export(String languageUri, Writer writer) throws OntologyExportException;
}

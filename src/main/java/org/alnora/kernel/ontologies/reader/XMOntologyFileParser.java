package org.alnora.kernel.ontologies.reader;

import java.io.Reader;

import org.alnora.oms.model.api.IOntology;

/**
 * Interface of components of the {@link org.alnora.oms.api.impl.OMSImpl} that read files
 * that represent ontologies.
 * NOTE: The file unpacking are responsibility of the client code.
 */
public interface XMOntologyFileParser {

    /**
     * Reads an ontology file. The ontology is first stored into the specified <code>targetRepository</code>.
     * @param targetRepository the ontology repository to store the ontologies in.
     * @param fileName the name of the file to be read.
     * @param fileReader the reader to access the data in the file.
     * @throws XMOntologyUnsupportedFormatException when the file contains a format that this
     * instance of Ontology File Reader is not able to read.
     * @throws XMOntologyReadException when an error occurs while reading the supplied file.
     */
    void parseFile(String fileName, Reader fileReader, IOntology targetRepository) throws XMOntologyUnsupportedFormatException, XMOntologyReadException;
}

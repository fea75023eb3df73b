package org.alnora.kernel.ontologies.reader;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.oms.model.api.IOntology;

/**
 * Interface of all components of the {@link org.alnora.oms.api.impl.OMSImpl}
 * that read ontologies file and put loading information in a supplied {@link java.util.Hashtable}.
 */
public interface XMOntologyReader {

    /**
     * Reads an ontology file. The ontology is first stored into an ontology
     * repository.
     * @param fileToRead the file to be read
     * @param ontologyIndex the index to hold loaded ontologies, stored by ontology metadata.
     * @return the list of failures
     */
    List<XMOntologyReadException> read(File fileToRead, Hashtable<XMOntologyMetadata,IOntology> ontologyIndex);
}

package org.alnora.kernel.ontologies.reader.impl;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyReader;
import org.alnora.oms.model.api.IOntology;

/**
 * Reads ontology files and directories of files by delegating the call to one to a chain of readers.
 */
public class GenericOntologyReader
    extends XMOntologyReaderChain implements XMOntologyReader {

    /**
     * Reads the ontology specified in <code>fileToRead</code> by invoking the next reader in the chain (if any).
     * @param fileToRead the ontology file or directory to read.
     * @param ontologyIndex the index to hold loaded ontologies. The index is a hashtable, which stores ontologies by their metadata.
     * @return the list of failures.
     */
    public List<XMOntologyReadException> read(File fileToRead, Hashtable<XMOntologyMetadata,IOntology> ontologyIndex) {
        // Reads nothing itself. As the chain head it lets the folder reader send each entry back
        // through every reader, so nested folders and archives are recognised.
        return invokeNext(fileToRead, ontologyIndex);
    }
}

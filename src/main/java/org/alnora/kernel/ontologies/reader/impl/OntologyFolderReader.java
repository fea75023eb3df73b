package org.alnora.kernel.ontologies.reader.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyReader;
import org.alnora.oms.model.api.IOntology;
import org.alnora.simpleimpl.Helper;

/**
 * This class reads ontologies specified by a directory. Its job is to forward each
 * entry of the directory to the generic ontology reader. Files that are not
 * directories are passed on to the next reader in the chain.
 */
public class OntologyFolderReader
    extends XMOntologyReaderChain implements XMOntologyReader {

    private final static Log LOG = LogFactory.getLog(OntologyFolderReader.class);

    /**
     * A generic ontologies reader.
     * The entry point of the chain of responsibility to read the ontologies to.
     */
    private GenericOntologyReader genericReader;


    /**
     * Reads an ontology directory by forwarding each of its entries to the generic reader.
     * @param folder the directory that contains the ontologies to read.
     * @param ontologyIndex the index to hold the ontologies read, stored by their metadata.
     * @return the list of failures.
     */
    private synchronized List<XMOntologyReadException> readFolder(File folder, Hashtable<XMOntologyMetadata,IOntology> ontologyIndex) {

        // readFolder is synchronized on this reader, so folder reads through one instance run one
        // at a time.
        Helper.checkNull(LOG, new Object[] {
            folder,
            ontologyIndex
        }, new String[] {
            "directory",
            "ontologyIndex"
        }, true);
        // genericReader must be set before any directory is read.
        Helper.checkNull(LOG, new Object[] {this.genericReader}, new String[] {"genericReader"}, false);

        List<XMOntologyReadException> failures = new ArrayList<XMOntologyReadException>();
        if (folder.isDirectory()) {

            LOG.info("Scanning folder '" + folder + "' for ontologies...");
            // listFiles returns null on an I/O error. The folder then contributes no entries and
            // no failures.
            File[] files = folder.listFiles();

            if (files != null) {
                for (File file: files) {
                    // Each entry restarts at the chain head, so subfolders recurse and files reach
                    // the archive or file readers. A failing entry does not stop the remaining
                    // ones.
                    List<XMOntologyReadException> delegateFailures = this.genericReader.read(file, ontologyIndex);
                    failures.addAll(delegateFailures);
                }
            }
            LOG.debug("Scanning folder '" + folder + "' for ontologies: done.");
        } else {
            failures = invokeNext(folder, ontologyIndex);
        }

        return failures;
    }


    public List<XMOntologyReadException> read(File ontologyFile, Hashtable<XMOntologyMetadata,IOntology> ontologyIndex) {
        List<XMOntologyReadException> failures;
        // Only directories are handled here. Everything else goes to the next reader.
        if (ontologyFile.isDirectory())
            failures = readFolder(ontologyFile, ontologyIndex);
        else
            failures = invokeNext(ontologyFile, ontologyIndex);
        return failures;
    }

    /**
     * Sets the generic reader to send directory elements to for processing in bulk.
     *
     * @param genericReader the generic reader.
     */
    public void setGenericReader(GenericOntologyReader genericReader) {
        this.genericReader = genericReader;
    }
}

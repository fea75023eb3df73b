/*
 * Base for ontology readers linked through ChainItem: each reader adds what it reads to a shared
 * index keyed by metadata and passes the same file and index on to its successor. Failures flow
 * back up the chain as a list.
 */
package org.alnora.kernel.ontologies.reader.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.alnora.kernel.ontologies.XMOntologyMetadata;
import org.alnora.kernel.ontologies.reader.XMOntologyReadException;
import org.alnora.kernel.ontologies.reader.XMOntologyReader;
import org.alnora.oms.model.api.IOntology;
import org.alnora.simpleimpl.utils.ChainItem;

/**
 * Base class for components which form an ontology reader chain.
 * These components have to implement XMOntologyReader interface and
 * add appropriate ontologies to the index.
 *
 */
public abstract class XMOntologyReaderChain extends ChainItem<XMOntologyReader> {

    protected List<XMOntologyReadException> invokeNext(File ontologyFile,
             Hashtable<XMOntologyMetadata,IOntology> ontologyIndex) {

        XMOntologyReader next = getNext();
        List<XMOntologyReadException> failures;

        if (next != null) {
            failures = next.read(ontologyFile, ontologyIndex);
        } else {
            // At the end of the chain a fresh, modifiable list is returned, so each caller can add
            // its own failures to it.
            failures = new ArrayList<XMOntologyReadException>();
        }
        return failures;
    }

    protected void addToIndex(XMOntologyMetadata metadata, IOntology ontology,
        Hashtable<XMOntologyMetadata,IOntology> ontologyIndex)
                throws XMOntologyReadException {

        // Relies on XMOntologyMetadata equality; a repeat throws and leaves the existing entry in
        // place.
        if (ontologyIndex.containsKey(metadata)) {

            throw new XMOntologyReadException("Duplicated ontology '" +
                    metadata.getUri() + "'.");
        }
        ontologyIndex.put(metadata, ontology);
    }
}

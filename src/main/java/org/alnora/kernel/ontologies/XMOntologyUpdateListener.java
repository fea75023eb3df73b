package org.alnora.kernel.ontologies;

import org.alnora.kernel.ontologies.impl.OntologyUpdateNotification;

/**
 * A listener to be called when an ontology gets updated.
 */
public interface XMOntologyUpdateListener {
    
    /**
     * Callback method called on an ontology update.
     * 
     * @param notification a notification object that describes the event that occurred
     */
    public void onOntologyUpdate(final OntologyUpdateNotification notification);
}

package org.alnora.oms.metaknow;

import java.util.Date;

import org.alnora.oms.model.api.INamedIndividual;

/**
 * Who stated a statement (agent), how sure (confidence), when (date) and from what (source).
 */
public interface IProvenance {

    INamedIndividual getAgent();

    /**
     * How sure the agent is; this interface enforces no range.
     */
    double getConfidence();

    Date getDate();

    INamedIndividual getSource();
}

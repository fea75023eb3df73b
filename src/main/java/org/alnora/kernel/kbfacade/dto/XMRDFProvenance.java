/*
 * Holds a statement's provenance as plain bean properties, with agent and source reduced to their
 * URI strings. It can be filled from an IProvenance in one step or through the setters, and it
 * keeps no link to the provenance it was built from.
 */
package org.alnora.kernel.kbfacade.dto;

import java.util.Date;

import org.alnora.oms.metaknow.IProvenance;

/**
 * Bean copy of a statement's provenance: the agent and source as URIs.
 */
public class XMRDFProvenance {
    private String agent;
    private double confidence;
    private Date date;
    private String source;

    public XMRDFProvenance() {
    }

    /**
     * Reads all four values once, so later changes to the provenance are not seen; a null agent or
     * source makes its getUri call throw NullPointerException.
     */
    public XMRDFProvenance(IProvenance provenance) {
        agent = provenance.getAgent().getUri();
        confidence = provenance.getConfidence();
        date = provenance.getDate();
        source = provenance.getSource().getUri();
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

package org.alnora.oms.persistence.dao;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.alnora.oms.metaknow.IProvenance;
import org.alnora.oms.metaknow.ProvenanceUnknownException;
import org.alnora.oms.model.api.IIndividual;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IProperty;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.IResource;

/**
 * Statements of the session's ontology. Nodes may come from any ontology. Methods whose
 * includeInferred flag is absent leave inferred statements out. Store failures are thrown as
 * the unchecked DatasourceException.
 */
public interface IPropertyMemberAxiomDao {

    /**
     * The same as findAll(false, false).
     */
    List<IPropertyMember> findAll();

    /**
     * Returns a list, while the find-by methods return sets; both flags false equals findAll().
     */
    List<IPropertyMember> findAll(boolean includeInferred, boolean includeBookkeeping);

    Set<IPropertyMember> findBySourceIndividual(IIndividual source);

    /**
     * With includeInferred true, inferred statements come back with a null URI.
     */
    Set<IPropertyMember> findBySourceIndividual(IIndividual source, boolean includeInferred);

    /**
     * The parameter is an IIndividual, so statements with a literal target cannot be found this
     * way.
     */
    Set<IPropertyMember> findByTargetIndividual(IIndividual target);

    /**
     * The statement with this URI, or null.
     */
    IPropertyMember findByUri(String uri);

    /**
     * The matching statement, or null.
     */
    IPropertyMember find(IIndividual source, IProperty property, IResource target);

    /**
     * An inferred match has a null URI, so it cannot be looked up again with findByUri.
     */
    IPropertyMember find(IIndividual source, IProperty property, IResource target, boolean includeInferred);

    /**
     * Adds the statement unless present; either way returns it with its URI.
     */
    IPropertyMember insert(IIndividual source, IProperty property, IResource target) throws BOInsertionException;

    /**
     * As insert, also recording the provenance for the statement.
     */
    IPropertyMember insert(IIndividual source, IProperty property, IResource target, IProvenance provenance) throws BOInsertionException;

    /**
     * Takes the statement as found or inserted; equality with others ignores its URI.
     */
    void delete(IPropertyMember statement) throws BODeletionException;

    /**
     * Deletes every statement of the set; null members are skipped.
     */
    void delete(Set<IPropertyMember> statements) throws BODeletionException;

    void delete(IIndividual source, IProperty property, IResource target) throws BODeletionException;

    /**
     * @throws ProvenanceUnknownException when no provenance is recorded for the statement.
     */
    Set<IProvenance> getProvenances(IPropertyMember statement) throws ProvenanceUnknownException;

    /**
     * Builds a provenance to pass to insert; nothing is stored yet.
     */
    IProvenance createProvenance(INamedIndividual agent, double confidence, Date date, INamedIndividual source);
}

package org.alnora.kernel.ontologies.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.alnora.oms.model.api.IDatatype;
import org.alnora.oms.model.api.IIndividual;
import org.alnora.oms.model.api.ILiteral;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.IResource;
import org.alnora.oms.persistence.dao.BOInsertionException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;

/**
 * Utility to copy a list of statements between two ontologies.
 * When copy is done, creating reifications for each statement copied.
 */
public class OntologyCopier {

    /**
     * Named individuals are recreated in the target under the same URI. All other individuals are
     * created from their label alone.
     */
    private static IIndividual buildIndividual(IIndividual foreignIndividual, IOntology ontology) {
        IIndividual individual = null;
        if (foreignIndividual instanceof INamedIndividual) {
            individual = ontology.createNamedIndividual(((INamedIndividual)foreignIndividual).getUri());
        } else {
            individual = ontology.createIndividual(foreignIndividual.getLabel());
        }
        return individual;
    }

    /**
     * Returns the first datatype the set's iterator yields, or null when the set is null or empty.
     * With several datatypes, the one picked depends on the set's iteration order.
     */
    private static IDatatype getDataType(ILiteral literal) {
        IDatatype literalDatatype = null;
        Set<IDatatype> datatypes = literal.getDatatypes();
        if (datatypes!=null && datatypes.size()>0) {
            Iterator<IDatatype> iterator = datatypes.iterator();
            if (iterator.hasNext()) {
                literalDatatype = iterator.next();
            }
        }
        return literalDatatype;
    }

    /**
     * Returns null for a resource that is neither an individual nor a literal. Literals are
     * rebuilt from value, datatype string and language.
     */
    private static IResource buildResource(IResource foreignResource, IOntology ontology) {
        IResource resource = null;
        if (foreignResource instanceof IIndividual) {
            resource = buildIndividual((IIndividual) foreignResource, ontology);
        } else if (foreignResource instanceof ILiteral){
            ILiteral foreignLiteral = (ILiteral)foreignResource;
            IDatatype datatype = getDataType(foreignLiteral);
            resource = ontology.createLiteral(foreignLiteral.getValue(),
                                              datatype == null ? null : datatype.toString(),
                                              foreignLiteral.getLanguage());
        }
        return resource;
    }

    /**
     * Copies each statement in <code>sourceStatements</code> from their source
     * ontology into the ontology represented by <code>targetOntology</code>.
     * @param sourceStatements the statements to copy.
     * @param targetDao a dao to the destination OMS.
     * @param targetOntology the ontology to copy to.
     * @return the urls of the reifications of the copied statements.
     * @throws BOInsertionException if statements cannot be inserted.
     */
    public static List<URI> copy(List<IPropertyMember> sourceStatements,
                                 IPropertyMemberAxiomDao targetDao,
                                 IOntology targetOntology) throws BOInsertionException {

        // Holds one URI per copied statement, in the order of sourceStatements. Each statement's
        // source must be an IIndividual, or the cast below throws.
        List<URI> reifications = new ArrayList<URI>();
        for (IPropertyMember sourceStatement: sourceStatements) {
            try {
                IPropertyMember targetStatement =
                    targetDao.insert(buildIndividual((IIndividual)sourceStatement.getSource(), targetOntology),
                                   targetOntology.createProperty(sourceStatement.getProperty().getUri()),
                                   buildResource(sourceStatement.getTarget(), targetOntology));
                reifications.add(new URI(targetStatement.getUri()));
            } catch (URISyntaxException e) {
                // Wrapped so that copy only declares BOInsertionException. Statements inserted
                // before the failing one stay in the target.
                throw new RuntimeException(e);
            }
        }
        return reifications;
    }
}

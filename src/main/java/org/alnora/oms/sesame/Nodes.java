/*
 * Adapts Sesame values to the model interfaces: wrap and literal turn Sesame values or strings
 * into nodes, and value turns a node back into the Sesame value it holds, ready for store calls.
 * Every node subclass wraps one Sesame Value and takes its equality, hash and string form from it,
 * so nodes made by different ontologies for the same URI are equal. Statements and query solutions
 * are built from these nodes, and statements compare by their three nodes alone.
 */
package org.alnora.oms.sesame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.alnora.oms.metaknow.IProvenance;
import org.alnora.oms.model.api.IDatatype;
import org.alnora.oms.model.api.IIndividual;
import org.alnora.oms.model.api.ILiteral;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IProperty;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.IResource;
import org.alnora.oms.query.ITuple;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;

/**
 * The values handed out by the Sesame implementation. A node wraps a Sesame value and compares
 * by it, so nodes made by one ontology can be used with any other.
 */
final class Nodes {
    /**
     * Shared factory for the literals and datatype URIs that literal builds.
     */
    static final ValueFactory VF = ValueFactoryImpl.getInstance();

    private Nodes() {
    }

    /**
     * Picks the node class by the value's kind: a URI becomes a named individual, a blank node an
     * individual, and anything else is treated as a Literal.
     */
    static IResource wrap(Value value) {
        if (value instanceof URI) {
            return new NamedIndividual((URI) value);
        } else if (value instanceof BNode) {
            return new Individual((BNode) value);
        }
        return new PlainLiteral((Literal) value);
    }

    /**
     * The node must be one of the Node classes here; any other IResource implementation makes the
     * cast throw ClassCastException.
     */
    static Value value(IResource node) {
        return ((Node) node).value;
    }

    /**
     * Examples: ("42", the XSD int URI, null) gives a typed literal; ("chat", the XSD int URI,
     * "fr") gives a French literal and drops the datatype; ("x", "", "") gives a plain literal.
     */
    static ILiteral literal(String value, String datatype, String language) {
        if (language != null && language.length() > 0) {
            return new PlainLiteral(VF.createLiteral(value, language));
        }
        // A value given xsd:string is built without a datatype, so it equals the plain literal of
        // the same text.
        if (datatype == null || datatype.length() == 0 || XMLSchema.STRING.stringValue().equals(datatype)) {
            return new PlainLiteral(VF.createLiteral(value));
        }
        return new PlainLiteral(VF.createLiteral(value, VF.createURI(datatype)));
    }

    abstract static class Node implements IResource {
        final Value value;

        Node(Value value) {
            this.value = value;
        }

        /**
         * Equal to any Node holding an equal Sesame value, whatever the subclass, so a
         * NamedIndividual and a Property for the same URI are equal.
         */
        public boolean equals(Object obj) {
            return obj instanceof Node && value.equals(((Node) obj).value);
        }

        /**
         * Hashes only the wrapped value, matching equals.
         */
        public int hashCode() {
            return value.hashCode();
        }

        public String toString() {
            return value.stringValue();
        }
    }

    /**
     * Takes any Resource so that it can serve as the base of NamedIndividual; getLabel then gives
     * the blank node id or the URI.
     */
    static class Individual extends Node implements IIndividual {
        Individual(Resource value) {
            super(value);
        }

        public String getLabel() {
            return value.stringValue();
        }
    }

    static class NamedIndividual extends Individual implements INamedIndividual {
        NamedIndividual(URI value) {
            super(value);
        }

        public String getUri() {
            return value.stringValue();
        }
    }

    static class Property extends Node implements IProperty {
        Property(URI value) {
            super(value);
        }

        public String getUri() {
            return value.stringValue();
        }
    }

    static class Datatype extends Node implements IDatatype {
        Datatype(URI value) {
            super(value);
        }

        public String getLabel() {
            return value.stringValue();
        }
    }

    /**
     * Wraps every literal, whether plain, language-tagged or typed.
     */
    static class PlainLiteral extends Node implements ILiteral {
        PlainLiteral(Literal value) {
            super(value);
        }

        public String getValue() {
            return value.stringValue();
        }

        public String getLanguage() {
            return ((Literal) value).getLanguage();
        }

        public Set<IDatatype> getDatatypes() {
            URI datatype = ((Literal) value).getDatatype();
            return Collections.<IDatatype>singleton(new Datatype(datatype == null ? XMLSchema.STRING : datatype));
        }
    }

    static class PropertyMember implements IPropertyMember {
        private final String uri;
        private final IResource source;
        private final IProperty property;
        private final IResource target;

        /**
         * The predicate becomes a Property instead of going through wrap, which would make a
         * NamedIndividual; uri may be null for an inferred statement.
         */
        PropertyMember(Statement statement, String uri) {
            this.uri = uri;
            source = wrap(statement.getSubject());
            property = new Property(statement.getPredicate());
            target = wrap(statement.getObject());
        }

        public String getUri() {
            return uri;
        }

        public IResource getSource() {
            return source;
        }

        public IProperty getProperty() {
            return property;
        }

        public IResource getTarget() {
            return target;
        }

        /**
         * Compares with any IPropertyMember by source, property and target only, so a statement
         * with a URI equals the same triple found without one.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof IPropertyMember)) {
                return false;
            }
            IPropertyMember other = (IPropertyMember) obj;
            return source.equals(other.getSource()) && property.equals(other.getProperty()) && target.equals(other.getTarget());
        }

        /**
         * Combines the three node hashes with factor 31 and leaves the URI out, matching equals.
         */
        public int hashCode() {
            return (source.hashCode() * 31 + property.hashCode()) * 31 + target.hashCode();
        }

        public String toString() {
            // A null URI shows as "<null>".
            return "<" + uri + "> (" + source + ", " + property + ", " + target + ")";
        }
    }

    static class Provenance implements IProvenance {
        private final INamedIndividual agent;
        private final double confidence;
        private final Date date;
        private final INamedIndividual source;

        Provenance(INamedIndividual agent, double confidence, Date date, INamedIndividual source) {
            this.agent = agent;
            this.confidence = confidence;
            this.date = date;
            this.source = source;
        }

        public INamedIndividual getAgent() {
            return agent;
        }

        public double getConfidence() {
            return confidence;
        }

        public Date getDate() {
            return date;
        }

        public INamedIndividual getSource() {
            return source;
        }
    }

    /**
     * The bound variables of one solution, in the order of the query's binding names.
     */
    static class Tuple implements ITuple {
        private final List<String> labels = new ArrayList<String>();
        private final List<IResource> elements = new ArrayList<IResource>();

        /**
         * Walks the names in query order and keeps only the bound ones, so positions shift: with
         * names [s, p, o] and o unbound, the arity is 2 and index 1 is p.
         */
        Tuple(List<String> bindingNames, BindingSet bindings) {
            for (String name : bindingNames) {
                Value value = bindings.getValue(name);
                if (value != null) {
                    labels.add(name);
                    elements.add(wrap(value));
                }
            }
        }

        public int getArity() {
            return labels.size();
        }

        /**
         * The index must be below getArity; otherwise the list throws IndexOutOfBoundsException.
         */
        public String getLabelAt(int index) {
            return labels.get(index);
        }

        public Object getElementAt(int index) {
            return elements.get(index);
        }
    }
}

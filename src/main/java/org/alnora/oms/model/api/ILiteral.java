package org.alnora.oms.model.api;

import java.util.Set;

public interface ILiteral extends IResource {

    /**
     * The lexical form alone; language and datatype come from the other methods.
     */
    String getValue();

    /**
     * The language tag, or null when the literal has none.
     */
    String getLanguage();

    /**
     * Never empty: a literal without a datatype reports xsd:string.
     */
    Set<IDatatype> getDatatypes();
}

package org.alnora.oms.query;

/**
 * One solution of a query: its bound variables only.
 */
public interface ITuple {

    /**
     * Counts bound variables only, so it may be below the number of selected variables.
     */
    int getArity();

    /**
     * The variable name, without '?'.
     */
    String getLabelAt(int index);

    /**
     * The bound node; toString() gives its plain lexical value.
     */
    Object getElementAt(int index);
}

package org.alnora.oms.persistence;

/**
 * Unchecked: a failure of the underlying store while reading or writing statements.
 */
public class DatasourceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a message and the store's own failure.
     */
    public DatasourceException(String message, Throwable cause) {
        super(message, cause);
    }
}

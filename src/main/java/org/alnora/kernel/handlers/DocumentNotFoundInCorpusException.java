package org.alnora.kernel.handlers;

/**
 * Class DocumentNotFoundInCorpusException
 * Exception used when a document cannot be found in a given corpus.
 */
public class DocumentNotFoundInCorpusException extends CorporaException {

	/**
	 * Changing this id breaks reading exceptions serialized with the current value.
	 */
	private static final long serialVersionUID = -3079685189902032401L;

	/**
     * Constructs an instance with no exception specified.
     */
    public DocumentNotFoundInCorpusException() {
        // A subtype of CorporaException, unlike DocumentNotFoundException, which extends
        // XMException directly.
        super();
    }

    /**
     * Constructs an instance with the specified exception.
     * @param message the exception to be associated.
     */
    public DocumentNotFoundInCorpusException(String message) {
        super(message);
    }

    /**
     * Constructs an instance with the specified exception caught.
     * @param cause the exception to be associated.
     */
    public DocumentNotFoundInCorpusException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an instance with the specified exception and caught.
     * @param message the exception to be associated.
     * @param cause the exception to be associated.
     */
    public DocumentNotFoundInCorpusException(String message, Throwable cause) {
        super(message, cause);
    }
}

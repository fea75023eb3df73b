package org.alnora.kernel.handlers;

/**
 * Class DocumentAlreadyExistsInCorpusException
 * Exception used when a document is already part of a given corpus.
 */
public class DocumentAlreadyExistsInCorpusException extends CorporaException {

	/**
	 * Changing this id breaks reading exceptions serialized with the current value.
	 */
	private static final long serialVersionUID = 6192174231746455111L;

	/**
     * Constructs an instance with no exception specified.
     */
    public DocumentAlreadyExistsInCorpusException() {
        // A subtype of CorporaException, so callers can handle it specifically or together with
        // other corpora errors.
        super();
    }

    /**
     * Constructs an instance with the specified exception.
     * @param message the exception to be associated.
     */
    public DocumentAlreadyExistsInCorpusException(String message) {
        super(message);
    }

    /**
     * Constructs an instance with the specified exception caught.
     * @param cause the exception to be associated.
     */
    public DocumentAlreadyExistsInCorpusException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an instance with the specified exception and caught.
     * @param message the exception to be associated.
     * @param cause the exception to be associated.
     */
    public DocumentAlreadyExistsInCorpusException(String message, Throwable cause) {
        super(message, cause);
    }
}

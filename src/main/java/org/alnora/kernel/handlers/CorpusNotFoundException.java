package org.alnora.kernel.handlers;

/**
 * Class CorpusNotFoundException
 * Exception used when the handler cannot find a given corpus.
 */
public class CorpusNotFoundException extends CorporaException {

	/**
	 * Changing this id breaks reading exceptions serialized with the current value.
	 */
	private static final long serialVersionUID = 271402011221338277L;

	/**
     * Constructs an instance with no exception specified.
     */
    public CorpusNotFoundException() {
        // A subtype of CorporaException, so a catch of CorporaException placed first also catches
        // this exception.
        super();
    }

    /**
     * Constructs an instance with the specified exception.
     * @param message the exception to be associated.
     */
    public CorpusNotFoundException(String message) {
        super(message);
    }

    /**
     * Constructs an instance with the specified exception caught.
     * @param cause the exception to be associated.
     */
    public CorpusNotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an instance with the specified exception and caught.
     * @param message the exception to be associated.
     * @param cause the exception to be associated.
     */
    public CorpusNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

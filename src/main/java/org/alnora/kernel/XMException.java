package org.alnora.kernel;

/**
 * The X-Media kernel exception.
 */
public class XMException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 4892226506611027572L;

    /**
     * Constructs a new exception with <code>null</code> as its detail message
     */
    public XMException() {
        super();
    }

    /**
     * Constructs a new exception with the specified detail message
     * and <code>null</code> as its cause.
     *
     * @param s the detail message.
     */
    public XMException(String s) {
        super(s);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message
     * that is usually of <code>(cause==null ? null : cause.toString())</code>.
     *
     * @param throwable The cause of the exception.
     */
    public XMException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param s         the detail message.
     * @param throwable the cause of the exception.
     */
    public XMException(String s, Throwable throwable) {
        super(s, throwable);
    }

}

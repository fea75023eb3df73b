package org.alnora.kernel.documentconverter.impl;

import org.alnora.kernel.XMException;

/**
 * Failure while converting a document from one mime type to another.
 */
public class ConversionException extends XMException {

	/**
	 * Extends XMException like the other kernel failures; the subclass marks a missing mime type
	 * pair.
	 */
	private static final long serialVersionUID = 3741603982383516983L;

	/**
	 * Message form for failures found directly; the Throwable form keeps the underlying failure as
	 * its cause.
	 */
	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(Throwable cause) {
		super(cause);
	}
}

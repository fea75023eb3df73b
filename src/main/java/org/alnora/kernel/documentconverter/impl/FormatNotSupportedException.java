package org.alnora.kernel.documentconverter.impl;

/**
 * No conversion strategy exists for the requested pair of mime types.
 */
public class FormatNotSupportedException extends ConversionException {

	private static final long serialVersionUID = 545363681616962640L;

	/**
	 * A subclass, so callers catching ConversionException also catch an unsupported pair.
	 */
	public FormatNotSupportedException(String message) {
		super(message);
	}
}

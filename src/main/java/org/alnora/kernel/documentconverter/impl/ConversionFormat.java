package org.alnora.kernel.documentconverter.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.simpleimpl.Helper;

/**
 * The ConversionFormat binds an input mime with an output mime.
 * The data type used for mime type is String.
 *
 */
public class ConversionFormat {

	private static final String OUTPUT_MIME_PREFIX_MESSAGE = "Output mime";

	private static final String INPUT_MIME_PREFIX_MESSAGE = "Input mime";

	private static final Log LOG = LogFactory.getLog(ConversionFormat.class);

	private String inputMime;
	private String outputMime;

	/**
	 * Default constructor.
	 */
	public ConversionFormat() {
	}

	/**
	 * Constructor.
	 *
	 * @param inputMime the input mime type <b>cannot be empty</b>.
	 * @param outputMime the output mime type <b>cannot be empty</b>.
	 */
	public ConversionFormat(String inputMime, String outputMime) {
		// Only emptiness is checked, so null can still be passed; the converter relies on null
		// keys for fallback lookups.
		Helper.checkEmpty(LOG, inputMime, INPUT_MIME_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, outputMime, OUTPUT_MIME_PREFIX_MESSAGE, true);
		this.inputMime = inputMime;
		this.outputMime = outputMime;
	}

	/**
	 * Getter.
	 *
	 * @return the input mime.
	 */
	public String getInputMime() {
		return inputMime;
	}

	/**
	 * Setter.
	 *
	 * @param inputMime the input mime <b>cannot be empty</b>.
	 */
	public void setInputMime(String inputMime) {
		Helper.checkEmpty(LOG, inputMime, INPUT_MIME_PREFIX_MESSAGE, true);
		this.inputMime = inputMime;
	}

	/**
	 * Getter.
	 *
	 * @return the output mime.
	 */
	public String getOutputMime() {
		return outputMime;
	}

	/**
	 * Setter.
	 *
	 * @param outputMime the output mime <b>cannot be empty</b>.
	 */
	public void setOutputMime(String outputMime) {
		Helper.checkEmpty(LOG, outputMime, OUTPUT_MIME_PREFIX_MESSAGE, true);
		this.outputMime = outputMime;
	}

	/**
	 * Null fields are equal only to null, so wildcard keys match only entries registered with
	 * null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ConversionFormat) {
			ConversionFormat other = (ConversionFormat) obj;
			boolean inputBoo = inputMime == null ? other.inputMime == null : inputMime.equals(other.inputMime);
			boolean outputBoo = outputMime == null ? other.outputMime == null : outputMime.equals(other.outputMime);
			return inputBoo && outputBoo;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// String.valueOf turns null into "null" so wildcard keys still hash. Because the product
		// is symmetric, (a,b) and (b,a) collide, but equals still tells them apart.
		return String.valueOf(inputMime).hashCode() * String.valueOf(outputMime).hashCode();
	}

	@Override
	public String toString() {
		return inputMime + " " + outputMime;
	}
}

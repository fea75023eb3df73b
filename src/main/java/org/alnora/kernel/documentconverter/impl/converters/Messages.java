package org.alnora.kernel.documentconverter.impl.converters;

/**
 * These are the messages that are common among all the converters.
 */
public class Messages
{

	/**
	 * Label prefixes shared by the converters' null and empty checks.
	 */
	static final String OUTPUT_MIME_PREFIX_MESSAGE = "Output mime";
	static final String INPUT_MIME_PREFIX_MESSAGE = "Input mime";
	static final String INPUT_DOCUMENT_PREFIX_MESSAGE = "Input document";
}

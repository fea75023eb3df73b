package org.alnora.kernel.documentconverter.impl.converters;

import org.alnora.kernel.documentconverter.MimeType;

/**
 * The helper for all converters.
 */
public class HelperConverters
{
	/**
	 * Compares two mimes. 
	 *
	 * @param mime mime to compare.
	 * @param extensionExpected expected extension for mime.
	 * @throws IllegalArgumentException if mime is not expected.
	 */
	static void checkMime(String mime, String extensionExpected)
	{
		// Maps an extension to its mime type, e.g. "pdf" to the PDF mime; the comparison is exact
		// and case-sensitive.
		String mimeExpected = MimeType.getMimeTypeFromFileExtension(extensionExpected);
		// Calling equals on the expected value means a null mime throws IllegalArgumentException
		// instead of NullPointerException.
		if (!mimeExpected.equals(mime))
		{
			throw new IllegalArgumentException("Input mime is not correct. It is " + mime + " and must be " + mimeExpected);
		}
	}
}

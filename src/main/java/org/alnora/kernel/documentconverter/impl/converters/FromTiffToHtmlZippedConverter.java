package org.alnora.kernel.documentconverter.impl.converters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;

/**
 * Converts image in TIFF format to HTML zipped. 
 */
public class FromTiffToHtmlZippedConverter extends FromImageToHtmlZippedConverter
{
	private static final Log LOG = LogFactory.getLog(FromTiffToHtmlZippedConverter.class);

	/**
	 * Instantiates a new instance.
	 */
	protected FromTiffToHtmlZippedConverter()
	{
		// Sets the extension field of the base class so it handles TIFF input.
		imageFileExtension = MimeType.TIFF.getFileExtension();
	}

	@Override
	protected Log getLogger()
	{
		return LOG;
	}
}

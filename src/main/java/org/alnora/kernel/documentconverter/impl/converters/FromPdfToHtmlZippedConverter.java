/*
 * Converts a PDF stream into a zip of its HTML rendering. It gives a wrapped PDF-to-HTML strategy
 * a fresh temporary directory to write into, then zips that directory. The directory path goes to
 * the delegate as its first info string, and the caller's first info string, if any, goes as the
 * second. The HTML stream the delegate returns is only closed here and never read. The returned
 * zip holds whatever files the delegate left in the directory, and the directory is removed
 * afterwards.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Converts pdf to html zipped.
 */
public class FromPdfToHtmlZippedConverter implements DocumentConverterStrategy
{
	private static final Log LOG = LogFactory.getLog(FromPdfToHtmlZippedConverter.class);

	private final String pdfToHtmlConverterPrefixMessage = "From pdf to html converter";

	/**
	 * Does the actual PDF-to-HTML work; the constructor passes it to Helper.checkNull before
	 * storing it.
	 */
	private final DocumentConverterStrategy fromPdfToHtmlConverter;

	/**
	 * Instantiates a new from pdf to html zipped converter.
	 *
	 * @param pdfToHtmlConverter the pdf to html converter
	 */
	protected FromPdfToHtmlZippedConverter(DocumentConverterStrategy pdfToHtmlConverter)
    {
		Helper.checkNull(LOG, pdfToHtmlConverter, pdfToHtmlConverterPrefixMessage, true);
		this.fromPdfToHtmlConverter = pdfToHtmlConverter;
	}

	public InputStream convertDocument(InputStream inputDocument, final String inputMime, final String outputMime, String... infos) throws ConversionException
	{
		Helper.checkNull(LOG, new Object[] { inputDocument, inputMime, outputMime }, new String[] { Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE, Messages.OUTPUT_MIME_PREFIX_MESSAGE }, true);
		Helper.checkEmpty(LOG, inputMime, Messages.INPUT_MIME_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, outputMime, Messages.OUTPUT_MIME_PREFIX_MESSAGE, true);

		// Each mime must equal the mime mapped from the expected extension, or checkMime throws
		// IllegalArgumentException.
		HelperConverters.checkMime(inputMime, MimeType.PDF.getFileExtension());
		HelperConverters.checkMime(outputMime, MimeType.HTMLZ.getFileExtension());

		File tempDirConverted = null;
		InputStream html = null;
		try
		{
			// createTempFile only reserves a unique name; the file is deleted and the name reused
			// as a directory.
			tempDirConverted = File.createTempFile("xmedia_html_", "");
			tempDirConverted.delete();
			tempDirConverted.mkdir();
			
			String[] converterInfos;
			// With no caller infos the delegate gets one string; otherwise it gets two, and any
			// caller strings after infos[0] are dropped.
			if (infos == null || infos.length < 1 ){
				converterInfos = new String[] {tempDirConverted.getAbsolutePath()};
			} else {
				converterInfos = new String[] {tempDirConverted.getAbsolutePath(), infos[0]};
			}
			
			html = fromPdfToHtmlConverter.convertDocument(inputDocument, inputMime, MimeType.HTML.getMimeType(), converterInfos);
			// The zip is built only after the delegate has returned, so it covers every file the
			// delegate wrote.
			return Utils.zip(tempDirConverted.getAbsolutePath());
		}
		catch (IOException e)
		{
			LOG.error(e, e);
			throw new ConversionException(e);
		}
		finally
		{
			// A failure to close the HTML stream is thrown as a ConversionException, which
			// replaces the zip that was about to be returned.
			if (html != null)
			{
				try
				{
					html.close();
				}
				catch (IOException e)
				{
					LOG.error(e);
					throw new ConversionException(e);
				}
			}
			// A directory that cannot be deleted is only logged as a warning; the conversion
			// result still stands.
			if (tempDirConverted != null && !Utils.deleteDirectory(tempDirConverted.getAbsoluteFile()))
			{
				LOG.warn("could not remove temp folder: " + tempDirConverted.getAbsolutePath());
			}
		}
	}
}

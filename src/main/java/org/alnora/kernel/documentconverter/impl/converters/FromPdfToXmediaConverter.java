/*
 * Turns a PDF into an ODT by chaining two strategies: PDF to HTML, then that HTML stream to ODT.
 * Both steps receive the JVM temporary directory as their only info string, so they share one
 * images directory. The intermediate HTML stream is closed in finally, after the ODT stream has
 * been obtained.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;

/**
 * Converts pdf to xmedia(odt) document.
 */
public class FromPdfToXmediaConverter implements DocumentConverterStrategy
{
	private static final Log LOG = LogFactory.getLog(FromPdfToXmediaConverter.class);

	private final DocumentConverterStrategy fromPdfToHtmlConverter;
	
	private final DocumentConverterStrategy fromHtmlToXmediaConverter;
	

	/**
	 * Instantiates a new from pdf to xmedia converter.
	 *
	 * @param pdfToHtmlConverter the pdf to html converter
	 * @param htmlToXmediaConverter the html to xmedia(odt) converter
	 */
	public FromPdfToXmediaConverter(DocumentConverterStrategy pdfToHtmlConverter, DocumentConverterStrategy htmlToXmediaConverter)
	{
		Helper.checkNull(LOG, 
						new Object[] { pdfToHtmlConverter, htmlToXmediaConverter }, 
						new String[] { "From pdf to html converter", "From html to xmedia(odt) converter" }, 
						true);
		
		fromHtmlToXmediaConverter = htmlToXmediaConverter;
		fromPdfToHtmlConverter = pdfToHtmlConverter;
	}

	public InputStream convertDocument(InputStream inputDocument, final String inputMime, final String outputMime, String... infos) throws ConversionException
	{
		// The mimes are not null-checked here; checkMime throws IllegalArgumentException for any
		// value that differs from the expected one.
		HelperConverters.checkMime(inputMime, "pdf");
		HelperConverters.checkMime(outputMime, "odt");

		InputStream html = null;
		try
		{
			LOG.info("Conversion starts.");
			String imagesDirectory = System.getProperty("java.io.tmpdir");
			html = fromPdfToHtmlConverter.convertDocument(inputDocument, inputMime, MimeType.HTML.getMimeType(), imagesDirectory);
			InputStream odt = fromHtmlToXmediaConverter.convertDocument(html, MimeType.HTML.getMimeType(), MimeType.ODT.getMimeType(), imagesDirectory);
			LOG.info("Conversion ends.");
			return odt;
		}
		catch (ConversionException e){
			throw e;
		}
		catch (Exception e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}
		finally
		{
			// If closing the intermediate HTML fails, the ConversionException thrown here replaces
			// the ODT result.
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
		}
	}
}

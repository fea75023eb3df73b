/*
 * Produces a zip holding the HTML rendering of any document whose mime is known to JODConverter's
 * default format registry. It writes the input to a temporary file that carries that format's
 * extension, converts it into an .html file inside a fresh temporary directory, and zips the
 * directory. Input that is already HTML is returned unchanged and is not zipped. The temporary
 * file and directory are removed in finally whether the conversion works or not.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Converts to zipped HTML document.
 */
public class ToHtmlZippedConverter implements DocumentConverterStrategy
{
	private static final Log LOG = LogFactory.getLog(ToHtmlZippedConverter.class);

	private final String documentConverterPrefixMessage = "OO Document converter";

	private final DocumentConverter documentConverter;

	/**
	 * Instantiates a new zipped html converter.
	 *
	 * @param documentConverter the OO document converter
	 */
	protected ToHtmlZippedConverter(DocumentConverter documentConverter)
	{
		Helper.checkNull(LOG, documentConverter, documentConverterPrefixMessage, true);
		this.documentConverter = documentConverter;
	}

	public InputStream convertDocument(InputStream inputDocument, String inputMime, String outputMime, String... infos) throws ConversionException
	{
		Helper.checkNull(LOG, new Object[] { inputDocument, inputMime, outputMime }, new String[] { Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE, Messages.OUTPUT_MIME_PREFIX_MESSAGE }, true);
		Helper.checkEmpty(LOG, inputMime, Messages.INPUT_MIME_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, outputMime, Messages.OUTPUT_MIME_PREFIX_MESSAGE, true);

		// Only the output mime is checked against a fixed value; the input mime is checked below
		// by looking it up in the registry.
		HelperConverters.checkMime(outputMime, MimeType.HTMLZ.getFileExtension());

		if (!MimeType.HTML.getMimeType().equals(inputMime))
		{
			File tempFileToConvert = null;
			File tempDirConverted = null;
			try
			{
				// A new default registry is built on each call, and the extension it reports is
				// given to the temporary input file handed to the converter.
				DocumentFormat format = new DefaultDocumentFormatRegistry().getFormatByMimeType(inputMime);
				if (format == null)
				{
					throw new ConversionException("no format for the input mime " + inputMime);
				}
				String fileExtension = format.getFileExtension();
				tempFileToConvert = File.createTempFile("xmedia_", "." + fileExtension);
				Utils.writeFile(tempFileToConvert, inputDocument);
				// The reserved temporary file name is deleted and recreated as a directory, so the
				// HTML output and any files written beside it end up in one folder.
				tempDirConverted = File.createTempFile("xmedia_html_", "");
				tempDirConverted.delete();
				tempDirConverted.mkdir();
				File tempFileConverted = null;
				if (infos != null && infos.length >= 1){
					try {
						// Hashing infos[0] gives a file name that depends only on that string, so
						// the same info always yields the same HTML entry name in the zip. If the
						// hash algorithm is unavailable, a random temporary name is used instead.
						tempFileConverted = new File(tempDirConverted, "xmedia_" + Utils.getHash(infos[0]) + ".html");
					} catch (NoSuchAlgorithmException e) {
						LOG.error(e,e);
						tempFileConverted = File.createTempFile("xmedia_", ".html", new File(tempDirConverted.getAbsolutePath()));
					}
				} else {
					tempFileConverted = File.createTempFile("xmedia_", ".html", new File(tempDirConverted.getAbsolutePath()));
				}
				documentConverter.convert(tempFileToConvert, tempFileConverted);
				return Utils.zip(tempDirConverted.getAbsolutePath());
			}
			catch (IOException e)
			{
				LOG.error(e, e);
				throw new ConversionException(e);
			}
			finally
			{
				// the temp files go whether the conversion worked or not
				if (tempFileToConvert != null && !tempFileToConvert.delete())
				{
					LOG.warn("could not remove temp file: " + tempFileToConvert.getAbsolutePath());
				}
				if (tempDirConverted != null && !Utils.deleteDirectory(tempDirConverted.getAbsoluteFile()))
				{
					LOG.warn("could not remove temp folder: " + tempDirConverted.getAbsolutePath());
				}
			}
		}
		// HTML input comes back as the same stream, unzipped, even though the output mime asked
		// for zipped HTML.
		return inputDocument;
	}
}

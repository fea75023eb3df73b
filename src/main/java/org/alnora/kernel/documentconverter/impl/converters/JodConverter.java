/*
 * Converts between any two formats known to a JODConverter format registry. It looks up both mime
 * types in the registry and runs the injected converter from stream to stream. The whole output is
 * buffered in memory and returned as a byte-array stream. The OpenOffice connection is optional
 * and is held only so that disconnect can close it, while the registry and the converter are both
 * null-checked in the constructor.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.DocumentFormatRegistry;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;

/**
 * Converts documents through Jod.
 */
public class JodConverter implements DocumentConverterStrategy
{
	private static final Log LOG = LogFactory.getLog(JodConverter.class);

	private static final String INPUT_MIME_PREFIX_MESSAGE = "Input mime";
	private static final String OUTPUT_MIME_PREFIX_MESSAGE = "Output mime";
	private static final String DOCUMENT_FORMAT_REGISTRY_PREFIX_MESSAGE = "document format registry";
	private static final String DOCUMENT_CONVERTER_PREFIX_MESSAGE = "Document converter";
	
	private final DocumentFormatRegistry documentFormatRegistry;
	private final DocumentConverter documentConverter;
	private final OpenOfficeConnection ooConnection;

	public JodConverter(DocumentFormatRegistry documentFormatRegistry, OpenOfficeConnection ooConnection, DocumentConverter documentConverter)
	{
		// The connection is not checked, so it may be null; disconnect allows for that.
		Helper.checkNull(LOG, documentFormatRegistry, DOCUMENT_FORMAT_REGISTRY_PREFIX_MESSAGE, true);
		
		Helper.checkNull(LOG, documentConverter, DOCUMENT_CONVERTER_PREFIX_MESSAGE, true);

		this.documentFormatRegistry = documentFormatRegistry;
		this.documentConverter = documentConverter;
		this.ooConnection = ooConnection;
	}

	public InputStream convertDocument(InputStream inputDocument, final String inputMime, final String outputMime, String... infos) throws ConversionException
	{
		Helper.checkNull(LOG, 
				new Object[] { inputDocument, inputMime, outputMime }, 
				new String[] { Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, INPUT_MIME_PREFIX_MESSAGE, OUTPUT_MIME_PREFIX_MESSAGE }, 
				true);
		
		Helper.checkEmpty(LOG, inputMime, INPUT_MIME_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, outputMime, OUTPUT_MIME_PREFIX_MESSAGE, true);
		
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DocumentFormat inputFormat = getDocumentFormat(inputMime);
			DocumentFormat outputFormat = getDocumentFormat(outputMime);
			// Both formats are looked up before either is checked, and an unknown mime on either
			// side stops the call before any conversion starts.
			if (inputFormat == null)
				throw new ConversionException(" conversion not supported : input mime " + inputMime);
			if (outputFormat == null)
				throw new ConversionException(" conversion not supported : output mime " + outputMime);
			
			// The input stream is read by the converter but is not closed by this method.
			documentConverter.convert(inputDocument, inputFormat, byteArrayOutputStream, outputFormat);
	        InputStream result = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	        // Closing a ByteArrayOutputStream has no effect, and its bytes were already copied by
	        // toByteArray.
	        byteArrayOutputStream.close();
	        return result;
		}
		catch (IOException e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}
		catch (Exception e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}

	}

	/**
	 * Looks up the document format registered for a mime type.
	 *
	 * @param mime the mime type
	 * @return the document format, or null if none is registered
	 */
	private DocumentFormat getDocumentFormat(String mime)
	{
		return documentFormatRegistry.getFormatByMimeType(mime);
	}

	/**
	 * Does nothing when no connection was given; a NullPointerException from disconnect is logged
	 * at debug level and not rethrown.
	 */
	public void disconnect(){
		if (ooConnection != null){
			try {
				ooConnection.disconnect();
			} catch (NullPointerException e){
				LOG.debug(e);
			}
		}
	}
}

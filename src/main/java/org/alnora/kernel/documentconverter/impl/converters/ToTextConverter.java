/*
 * Extracts the text content of an ODF document and returns it as UTF-8 bytes. It extends
 * AbstractXMediaConverter, whose constructor receives the xmedia converter strategy. This class
 * only implements the three-argument convertDocument, which parses its input as an ODF document.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.odf.ODFToolkitException;

/**
 * Converts to plain text.
 */
public class ToTextConverter extends AbstractXMediaConverter
{

	private static final Log LOG = LogFactory.getLog(ToTextConverter.class);

	public ToTextConverter(DocumentConverterStrategy xmediaConverter)
	{
		super(xmediaConverter);
	}

	@Override
	protected InputStream convertDocument(InputStream input, String outputMime, String... infos) throws ConversionException
	{

		// Any output mime other than the text mime is rejected with IllegalArgumentException
		// before the input is read.
		if (!MimeType.TEXT.getMimeType().equals(outputMime)){
			throw new IllegalArgumentException("Output mime type must Text mime type, it is " + outputMime);
		}
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try
		{
			// UTF-8, whatever the JVM's default charset
			IOUtils.write(new ODFDocument(input).getTextContent().getBytes("UTF-8"), byteArrayOutputStream);
			InputStream result = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			// Closing the byte-array buffer has no effect; the result already holds a copy of its
			// bytes.
			byteArrayOutputStream.close();
			return result;
		}
		catch (IOException e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}
		catch (ODFToolkitException e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}

	}

}

package org.alnora.kernel.documentconverter.impl;

import java.io.InputStream;

/**
 * Defines the strategy of document conversion.
 * 
 */
public interface DocumentConverterStrategy {
	
	/**
	 * Converts the document to a different document format
	 * 
	 * @param inputStream the inputsStream with the document to be converted
	 * @param inputMime the document source mime type
	 * @param outputMime the document target mime type
	 * @param option optional parameters required by the service
	 * @return the document in the targer format
	 * @throws ConversionException 
	 */
	public InputStream convertDocument(InputStream inputStream, String inputMime, String outputMime, String... option) throws ConversionException;
	
}

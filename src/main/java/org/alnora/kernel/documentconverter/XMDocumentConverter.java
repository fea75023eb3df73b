package org.alnora.kernel.documentconverter;

import java.io.InputStream;

import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;

/**
 * Converter are able to read document type.
 * To understand the document type requested the API used a couple of
 * mime type. For the input mime type you should use HTTP Content-Type to get this info.
 * One of the simple way to do that, relies on the file extension for reading the document type.
 * For the output mime type you can use a standard mime type or you can use the MimeType API
 * to generate that.
 *
 */
public interface XMDocumentConverter {

	/**
	 * Converts document from given InputStream (source) with given inputMime (source mime) tp outputMime (target mime).
	 * If mime type are equal the inputStream is only copied. No real conversion is performed.
	 * <p>
	 * The optional String [options] id used to store String content (task specific) required by the services.
	 *
	 * @param inputStream the document source.
	 * @param inputMime the document source mime.
	 * @param outputMime the document target mime.
	 * @param user the user.
	 * @param options String content.
	 * @return the converted document to InputStream.
	 * @throws ConversionException
	 * @throws InvalidUserException
	 * @see MimeType
	 */
	public InputStream convertDocumentToInputStream(InputStream inputStream, String inputMime, String outputMime, XMUser user,
			String... options) throws ConversionException, InvalidUserException;

	/**
	 * Same as <i>convertDocumentToInputStream(java.io.InputStream, String, String, org.alnora.kernel.dto.XMUser)</i>
	 *
	 * @param inputStream the document source.
	 * @param inputMime the document source mime.
	 * @param outputMime the document target mime.
	 * @param user user
	 * @param options String content
	 * @return the bytes of converted document.
	 * @throws ConversionException
	 * @throws InvalidUserException
	 * @see MimeType
	 */
	byte[] convertDocumentToBytes(InputStream inputStream, String inputMime, String outputMime, XMUser user,
			String... options) throws ConversionException, InvalidUserException;

}

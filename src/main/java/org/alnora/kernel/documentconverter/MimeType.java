package org.alnora.kernel.documentconverter;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.DocumentFormatRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.MIMEUtils;

/**
 * List of supported mime type for conversion.
 *
 */
public enum MimeType {

	/**
	 * Each constant holds only a file extension; its MIME string is looked up again whenever it is
	 * asked for.
	 */
	HTML("html"), ODT("odt"), ODP("odp"), ODS("ods"), TEXT("txt"), DOC("doc"), JPEG("jpg"), PDF("pdf"), PPT("ppt"), XLS("xls"), CSV("csv"), ZMOD("zmod"), TIFF("tif"), GIF("gif"), PNG("png"), HTMLZ("html.zip");

	private static final Log LOG = LogFactory.getLog(MimeType.class);

	private final String fileExtension;

	private static final String MIME_PREFIX_MESSAGE = "mime";

	/**
	 * Constructor.
	 *
	 * @param fileExtension the file extension.
	 */
	MimeType(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * Return the mime type for the given file extension.
	 *
	 * @return the mime type.
	 */
	public String getMimeType() {
		return getMimeTypeFromFileExtension(fileExtension);
	}

	/**
	 * Return the file extension of MimeType.
	 *
	 * @return file extension of MimeType.
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Return the mime type for the given file extension.
	 *
	 * @param fileExtension the file extension
	 * @return the mime type
	 */
	public static String getMimeTypeFromFileExtension(String fileExtension) {
		// The dummy name "a." gives the extension-based MIME lookup a full file name to work on.
		String mimetype = MIMEUtils.inferMimetype("a." + fileExtension);
		if (mimetype != null) {
			return mimetype;
		}

		// if all failed, we fall back to the jodconverter method
		DocumentFormatRegistry documentFormatRegistry = new DefaultDocumentFormatRegistry();
		DocumentFormat formatByFileExtension = documentFormatRegistry.getFormatByFileExtension(fileExtension);
		if (formatByFileExtension == null) {
			// Returns null when neither lookup knows the extension.
			return null;
		}
		return formatByFileExtension.getMimeType();
	}

	/**
	 * @param mime mime
	 * @return true if the mime is a supported type else false.
	 */
	public static boolean isSupportedMime(String mime) {
		// Null and empty values are rejected before the loop, which calls mime.equalsIgnoreCase.
		Helper.checkNull(LOG, mime, MIME_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, mime, MIME_PREFIX_MESSAGE, true);

		// Matching ignores case, and constants whose MIME lookup returns null never match.
		for (MimeType mimeType : values()) {
			if (mime.equalsIgnoreCase(mimeType.getMimeType())) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Fixes the image type to JPEG for the shared image-to-zipped-HTML conversion and logs under its
 * own class.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;

public class FromJpegToHtmlZippedConverter extends FromImageToHtmlZippedConverter {

    private static final Log LOG = LogFactory.getLog(FromJpegToHtmlZippedConverter.class);

    /**
     * Sets the extension before any convertDocument call can check mimes.
     */
    protected FromJpegToHtmlZippedConverter() {
        imageFileExtension = MimeType.JPEG.getFileExtension();
    }

    @Override
    protected Log getLogger() {
        return LOG;
    }
}

/*
 * Sets up the parent's image-to-zipped-HTML conversion for GIF images by giving it the GIF file
 * extension and this class's logger.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;

/**
 * Converter from Gif document to HtmlZippedDocument.
 *
 */
public class FromGifToHtmlZippedConverter extends FromImageToHtmlZippedConverter{

    /** The logger. */
    private static final Log LOG = LogFactory.getLog(FromGifToHtmlZippedConverter.class);

    /**
     * It instantiates a FromGifToHtmlZippedConverter.
     */
    protected FromGifToHtmlZippedConverter(){
        // Set in the constructor, so the value is in place before any inherited method can read
        // it.
        super.imageFileExtension = MimeType.GIF.getFileExtension();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Log getLogger(){
        return LOG;
    }
}
